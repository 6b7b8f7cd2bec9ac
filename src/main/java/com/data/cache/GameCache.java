package com.data.cache;

import java.util.Map;

import com.data.bean.GameBean;
import com.taurus.core.plugin.redis.Redis;

/**
 * Game settings: the hash game:&lt;gameId&gt; in group1_db1, with fields maxPlayers,
 * pay&lt;opt&gt;_&lt;players&gt; and opt&lt;N&gt;.
 */
public class GameCache extends BaseCache
{
	/**
	 * The game's settings. A missing hash gives a bean with maxPlayers 0 and empty maps.
	 */
	public static GameBean getGame( int gameId )
	{
		Map<String, String> map = Redis.use( "group1_db1" ).hgetAll( "game:" + gameId );
		GameBean bean = new GameBean();
		bean.id = gameId;
		bean.maxPlayers = toInt( map, "maxPlayers" );
		for( Map.Entry<String, String> e : map.entrySet() )
		{
			String field = e.getKey();
			if( field.matches( "pay\\d+_\\d+" ) ) {
				bean.pay.put( field, Integer.parseInt( e.getValue() ) );
			} else if( field.matches( "opt\\d+" ) ) {
				bean.opt.put( Integer.parseInt( field.substring( 3 ) ), Integer.parseInt( e.getValue() ) );
			}
		}
		return bean;
	}
}
