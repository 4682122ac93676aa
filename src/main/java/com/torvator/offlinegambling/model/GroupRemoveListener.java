package com.torvator.offlinegambling.model;

import com.easemob.chat.GroupChangeListener;

/**
 * 群组变化监听: 子类处理被移出群组(onUserRemoved)和群组解散(onGroupDestroy)
 */
public abstract class GroupRemoveListener implements GroupChangeListener {
}
