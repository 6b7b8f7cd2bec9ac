package com.data.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import redis.clients.jedis.Jedis;

/**
 * The member tree of a group and the database writes.
 */
public class Utility
{
	/**
	 * The chain of parents of member id, walked up through the parentId of the member hashes
	 * (the Jedis must be on group1_db10), nearest first; with includeSelf, id comes first. Null
	 * when id is no member (hash missing or opt not 1).
	 */
	public static List<Integer> getMemberParents( Jedis jedis10, int groupId, int id, boolean includeSelf )
	{
		List<String> values = jedis10.hmget( GroupMemberCache.genKey( groupId, id ), "opt", "parentId" );
		if( !"1".equals( values.get( 0 ) ) ) return null;
		List<Integer> list = new ArrayList<Integer>();
		if( includeSelf ) list.add( id );
		Set<Integer> seen = new HashSet<Integer>();
		seen.add( id );
		int parentId = toInt( values.get( 1 ) );
		// seen stops a cycle in the parent links
		while( parentId > 0 && seen.add( parentId ) ) {
			list.add( parentId );
			parentId = toInt( jedis10.hget( GroupMemberCache.genKey( groupId, parentId ), "parentId" ) );
		}
		return list;
	}

	/**
	 * The parents of member uid (uid not included), on a connection of its own. Null when uid is no
	 * member.
	 */
	public static List<Integer> getMemberParents( int groupId, int uid )
	{
		Jedis jedis10 = Redis.use( "group1_db10" ).getJedis();
		try {
			return getMemberParents( jedis10, groupId, uid, false );
		} finally {
			jedis10.close();
		}
	}

	/**
	 * The partners (partnerLev &gt; 0) below member id at any depth, walked down group_member's
	 * parentId; with includeSelf, id comes first. Never null.
	 */
	public static List<Integer> getChildParentList( int groupId, int id, boolean includeSelf ) throws Exception
	{
		List<Integer> list = new ArrayList<Integer>();
		if( includeSelf ) list.add( id );
		Set<Integer> seen = new HashSet<Integer>();
		seen.add( id );
		List<Integer> level = new ArrayList<Integer>();
		level.add( id );
		while( !level.isEmpty() ) {
			List<Integer> next = new ArrayList<Integer>();
			for( Integer parent : level ) {
				ITArray rows = DataBase.use().executeQueryByTArray(
						"SELECT uid FROM group_member WHERE groupId = ? AND parentId = ? AND partnerLev > 0", groupId, parent );
				for( int i = 0; i < rows.size(); i++ ) {
					int uid = rows.getTObject( i ).getInt( "uid" );
					if( seen.add( uid ) ) {
						list.add( uid );
						next.add( uid );
					}
				}
			}
			level = next;
		}
		return list;
	}

	/**
	 * getChildParentList as a comma list for an SQL IN list, e.g. "5,7,9". Never empty when
	 * includeSelf.
	 */
	public static String getChildParentSql( int groupId, int id, boolean includeSelf ) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for( Integer uid : getChildParentList( groupId, id, includeSelf ) ) {
			if( sb.length() > 0 ) sb.append( ',' );
			sb.append( uid );
		}
		return sb.toString();
	}

	/**
	 * Runs a write on the database at once: type 1 a statement (INSERT/UPDATE), type 2 a stored
	 * procedure call "{call ...}".
	 */
	public static void evtdb( int groupId, int type, String sql ) throws Exception
	{
		if( type == 2 ) {
			DataBase.use().executeCall( sql );
		} else {
			DataBase.use().executeUpdate( sql );
		}
	}

	private static int toInt( String value )
	{
		if( value == null || value.isEmpty() ) return 0;
		return Integer.parseInt( value );
	}
}
