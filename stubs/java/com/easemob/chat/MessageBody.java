// Stand-in for the Easemob chat SDK's MessageBody, written from the app's callers: the content of
// an EMMessage (the subclasses), sent to the chat server as the JSON of its fields.
package com.easemob.chat;

public abstract class MessageBody {
}
