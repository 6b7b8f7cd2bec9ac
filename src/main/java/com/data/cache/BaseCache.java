package com.data.cache;

import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Shared parts of the caches. Every cached hash carries a field cache_ver that is bumped on each
 * change, so outside readers can tell that it changed.
 */
public class BaseCache
{
	public static final String CACHE_VER = "cache_ver";

	/**
	 * Bumps the hash's cache_ver by 1. The Jedis must be connected to the hash's database.
	 */
	public static void updateCacheVer( Jedis jedis, String key )
	{
		jedis.hincrBy( key, CACHE_VER, 1 );
	}

	/** The field as an int, 0 when it is missing or empty. */
	static int toInt( Map<String, String> map, String field )
	{
		String value = map.get( field );
		if( value == null || value.isEmpty() ) return 0;
		return Integer.parseInt( value );
	}

	/** True when the hash exists and its field opt is "1" (the object is open). */
	static boolean isOpen( Map<String, String> map )
	{
		return "1".equals( map.get( "opt" ) );
	}
}
