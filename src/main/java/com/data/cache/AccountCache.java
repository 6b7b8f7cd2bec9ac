package com.data.cache;

import java.util.Map;

import com.data.bean.AccountBean;
import com.taurus.core.plugin.redis.Redis;

/**
 * Account session hashes in group1_db0.
 */
public class AccountCache extends BaseCache
{
	/** session:&lt;uid&gt; */
	public static String genKey( int uid )
	{
		return "session:" + uid;
	}

	/**
	 * The account of uid from its session hash, or null when the hash is missing or has no id.
	 */
	public static AccountBean getAccount( int uid )
	{
		Map<String, String> map = Redis.use( "group1_db0" ).hgetAll( genKey( uid ) );
		String id = map.get( "id" );
		if( id == null || id.isEmpty() ) return null;
		AccountBean bean = new AccountBean();
		bean.id = Integer.parseInt( id );
		bean.nick = map.get( "nick" );
		bean.portrait = map.get( "portrait" );
		return bean;
	}
}
