package com.data.cache;

/**
 * Member hashes in group1_db10.
 */
public class GroupMemberCache extends BaseCache
{
	/** g{&lt;groupId&gt;}:m&lt;uid&gt; */
	public static String genKey( int groupId, int uid )
	{
		return "g{" + groupId + "}:m" + uid;
	}
}
