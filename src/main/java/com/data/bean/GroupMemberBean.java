package com.data.bean;

/**
 * A member of a group, read from its hash in group1_db10 (GroupMemberCache.genKey).
 */
public class GroupMemberBean
{
	/** 1 owner, 2 admin, 3 member */
	public int lev;
	/** 0 not a partner, n partner depth */
	public int partnerLev;
	public int parentId;
	/** bit flags: 1 del, 2 add, 4 hp, 8 ban, 16 ban deskmate */
	public int permission;
	public int queueid;
	public int seeid;
	public int score;
	public int last_time;
	public int join_time;
	public int top_time;
	public int ban;
	/** the member hash key */
	public String redis_key;
}
