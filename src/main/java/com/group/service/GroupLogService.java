package com.group.service;

import com.data.util.CountUtil;
import com.taurus.core.entity.ITObject;

import redis.clients.jedis.Jedis;

/**
 * Member statistics from the CountUtil counters in group1_db9.
 */
public class GroupLogService
{
	/**
	 * Puts the member's statistics into obj: "total_round", the rounds played in the group
	 * (counter g<gid>:round:m<uid>). With begintime and endtime 0 it is the all-time total
	 * (the kick log: type 1, total, forLog); otherwise the sum of the day counters
	 * from begintime up to endtime (the member lists: the last 30 days).
	 */
	public static void getMemberData( Jedis jedis9, int uid, ITObject obj, int groupId, int type,
	                                  int begintime, int endtime, boolean total, boolean forLog )
	{
		String key = String.format( "g%s:round:m%s", groupId, uid );
		long round = 0;
		if( begintime == 0 && endtime == 0 )
		{
			round = CountUtil.getCountLog( key, 0, jedis9 );
		}
		else
		{
			for( int day = begintime; day < endtime; day += 86400 )
			{
				round += CountUtil.getCountLog( key + ":d" + day, 0, jedis9 );
			}
		}
		obj.putInt( "total_round", (int) round );
	}
}
