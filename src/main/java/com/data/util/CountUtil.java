package com.data.util;

import com.taurus.core.util.DateUtils;

import redis.clients.jedis.Jedis;

/**
 * Counters in group1_db9. A counter key holds the running total; key:d&lt;dayStart&gt; holds the
 * day's part, dayStart being DateUtils.getBeginDay() (Unix seconds of that day's 00:00).
 */
public class CountUtil
{
	/** Adds value to today's counter of key and to its running total. */
	public static void countLogByDay( String key, int value, Jedis jedis9 )
	{
		jedis9.incrBy( key + ":d" + DateUtils.getBeginDay(), value );
		jedis9.incrBy( key, value );
	}

	/** Today's counter of key, 0 when missing. */
	public static int getCountLogByDay( String key, Jedis jedis9 )
	{
		String value = jedis9.get( key + ":d" + DateUtils.getBeginDay() );
		if( value == null || value.isEmpty() ) return 0;
		return Integer.parseInt( value );
	}

	/** The counter at the full key, or defaultValue when missing. */
	public static long getCountLog( String key, long defaultValue, Jedis jedis9 )
	{
		String value = jedis9.get( key );
		if( value == null || value.isEmpty() ) return defaultValue;
		return Long.parseLong( value );
	}
}
