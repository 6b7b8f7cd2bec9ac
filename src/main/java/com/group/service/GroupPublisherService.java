/*
 * Builds a small TObject payload for each group event and publishes it as JSON on the
 * UpdateRobotRoomJob channel of group1_db11. Each public method fills in only its event's own
 * fields, and the shared private publish then adds "gid" and "cmd" and sends the message.
 */
package com.group.service;

import com.group.job.UpdateRobotRoomJob;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

/**
 * Group events, published as JSON on the mgr_group channel (group1_db11) in the form of
 * UpdateRobotRoomJob.updateRoomEvt: "gid", "cmd" and the event's own arguments.
 */
public class GroupPublisherService
{
	/**
	 * The "gid" and "cmd" fields are written into the caller's object last, so they replace any
	 * fields of the same names. Subscribers such as GroupTestBase.events pick messages by "gid".
	 */
	private static void publish( int groupId, String cmd, ITObject data )
	{
		// Group id 0 means no group, so nothing is published.
		if( groupId == 0 ) return;
		data.putInt( "gid", groupId );
		data.putUtfString( "cmd", cmd );
		// Redis pub/sub does not store messages, so an event published while nobody is subscribed
		// is lost.
		Redis.use( "group1_db11" ).publish( UpdateRobotRoomJob.CHANNEL_NAME, data.toJson() );
	}

	/**
	 * All three play events (add, del and update) share this payload, which carries only "pid".
	 */
	private static ITObject playData( int pid )
	{
		ITObject data = TObject.newInstance();
		data.putInt( "pid", pid );
		return data;
	}

	/**
	 * The room key is sent as "roomid", all lower case.
	 */
	private static ITObject roomData( String roomid )
	{
		ITObject data = TObject.newInstance();
		data.putUtfString( "roomid", roomid );
		return data;
	}

	public static void delGroupEvt( int groupId )
	{
		// The payload of del_group holds nothing beyond "gid" and "cmd".
		publish( groupId, "del_group", TObject.newInstance() );
	}

	public static void updateJoinsEvt( int groupId, int joins )
	{
		ITObject data = TObject.newInstance();
		data.putInt( "joins", joins );
		publish( groupId, "update_joins", data );
	}

	public static void updateMemberEvt( int groupId, int uid, int type, int value )
	{
		ITObject data = TObject.newInstance();
		data.putInt( "uid", uid );
		data.putInt( "type", type );
		data.putInt( "value", value );
		publish( groupId, "update_member", data );
	}

	public static void updateMailTipEvt( int groupId, int uid )
	{
		ITObject data = TObject.newInstance();
		data.putInt( "uid", uid );
		publish( groupId, "update_mail_tip", data );
	}

	/**
	 * showNum is sent as "show_num". GroupsTest reads "name" and "cmd" from this event.
	 */
	public static void updateGroupEvt( int groupId, String name, boolean ban, String notice, int option, int showNum )
	{
		ITObject data = TObject.newInstance();
		data.putUtfString( "name", name );
		data.putBoolean( "ban", ban );
		data.putUtfString( "notice", notice );
		data.putInt( "option", option );
		data.putInt( "show_num", showNum );
		publish( groupId, "update_group", data );
	}

	public static void addPlayEvt( int groupId, int pid )
	{
		publish( groupId, "add_play", playData( pid ) );
	}

	public static void delPlayEvt( int groupId, int pid )
	{
		publish( groupId, "del_play", playData( pid ) );
	}

	public static void updatePlayEvt( int groupId, int pid )
	{
		publish( groupId, "update_play", playData( pid ) );
	}

	public static void addRoomEvt( int groupId, String roomId )
	{
		publish( groupId, "add_room", roomData( roomId ) );
	}

	public static void delRoomEvt( int groupId, String roomId )
	{
		publish( groupId, "del_room", roomData( roomId ) );
	}
}
