package com.group.service;

import com.data.bean.GameBean;
import com.data.cache.GroupCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.redis.Redis;

import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Room checks over the room index of a group (group1_db11) and the room hashes "room:<id>"
 * (group1_db0). A room is live while its hash exists and its status is not "3" (destroyed).
 */
public class GroupRoomService
{
	/**
	 * Whether uid is among the players of a live room of the group.
	 */
	public static boolean checkRoom( int groupId, int uid )
	{
		Jedis jedis11 = Redis.use( "group1_db11" ).getJedis();
		Jedis jedis0 = Redis.use( "group1_db0" ).getJedis();
		try {
			Set<String> rooms = jedis11.zrange( GroupCache.genRoomsKey( groupId ), 0, -1 );
			for( String room : rooms )
			{
				List<String> room_list = jedis0.hmget( room, "status", "players" );
				String status = room_list.get( 0 );
				if( status == null || status.equals( "3" ) || room_list.get( 1 ) == null )
				{
					continue;
				}
				ITArray players = TArray.newFromJsonData( room_list.get( 1 ) );
				for( int i = 0; i < players.size(); i++ )
				{
					if( players.getInt( i ) == uid )
					{
						return true;
					}
				}
			}
			return false;
		} finally {
			jedis0.close();
			jedis11.close();
		}
	}

	/**
	 * Whether the room hash (the index member "room:<id>") still exists and is not destroyed.
	 */
	public static boolean checkRoom( String room, Jedis jedis0 )
	{
		return jedis0.exists( room ) && !"3".equals( jedis0.hget( room, "status" ) );
	}

	/**
	 * Whether the room is a robot room that no real player has joined: a robot room starts with
	 * its robot alone in "players", and a second player is a real one (as updateRobotRoom reads it).
	 */
	public static boolean checkFakeRoom( String room, Jedis jedis0 )
	{
		List<String> room_list = jedis0.hmget( room, "robot", "players" );
		if( !"1".equals( room_list.get( 0 ) ) )
		{
			return false;
		}
		return room_list.get( 1 ) == null || TArray.newFromJsonData( room_list.get( 1 ) ).size() < 2;
	}

	/**
	 * The first live server of the game, as GroupService.getSvr picks a group server: the members
	 * of the game's sorted set "game_svr:<gameId>" in order, the first whose key exists; null if none.
	 */
	public static String _getSvr( Jedis jedis0, GameBean gb )
	{
		Set<String> svr_list = jedis0.zrange( "game_svr:" + gb.id, 0, -1 );
		for( String str : svr_list )
		{
			if( jedis0.exists( str ) )
			{
				return str;
			}
		}
		return null;
	}
}
