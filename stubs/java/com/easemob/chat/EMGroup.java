// Stand-in for the Easemob chat SDK's EMGroup, written from the app's callers: a chat group of the
// chat server (one per table: its id is the table's groupId).
package com.easemob.chat;

public class EMGroup {
	String groupId;
}
