package com.data.bean;

/**
 * A group (club), read from its hash in group1_db11 (GroupCache.genKey).
 */
public class GroupBean
{
	public int id;
	public String name;
	public int owner;
	public int type;
	public int pay_type;
	/** member count */
	public int gms;
	/** bit flags: 1 a partner may kick, 2 members may exit */
	public int option;
	public int show_num;
	public int exit_opt;
	public int ban_apply;
	/** 1..4 */
	public int dissolve_opt;
	/** 1..4 */
	public int kick_opt;
	/** the group hash key */
	public String redis_key;
}
