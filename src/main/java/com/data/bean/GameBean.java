package com.data.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * A game's settings, read from the hash game:&lt;gameId&gt; in group1_db1.
 */
public class GameBean
{
	public int id;
	public int maxPlayers;
	/** field pay&lt;opt&gt;_&lt;players&gt; to its value, e.g. "pay1_4" */
	public Map<String, Integer> pay = new HashMap<String, Integer>();
	/** N of field opt&lt;N&gt; to its value */
	public Map<Integer, Integer> opt = new HashMap<Integer, Integer>();
}
