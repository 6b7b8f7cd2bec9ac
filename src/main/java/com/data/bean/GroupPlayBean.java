package com.data.bean;

/**
 * A play (game setting) of a group, read from its hash in group1_db11 (GroupCache.genPlayKey).
 */
public class GroupPlayBean
{
	public String name;
	public int gameId;
	/** JSON */
	public String config;
	/** JSON, the hash field hpData */
	public String hpConfig;
	/** maxPlayers of the config JSON */
	public int maxPlayers;
	public int hpOnOff;
	public int hp_times;
	public int reward;
	public int rewardType;
	public int rewardValueType;
	public int xipai_reward;
	public int xipai_rewardType;
	public int xipai_rewardValueType;
	public int anchou_reward;
	public int anchou_rewardType;
	public int anchou_rewardValueType;
}
