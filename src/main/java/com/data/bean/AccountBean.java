package com.data.bean;

/**
 * An account, read from its session hash in group1_db0 (AccountCache.genKey).
 */
public class AccountBean
{
	public int id;
	public String nick;
	public String portrait;
}
