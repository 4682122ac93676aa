/*
 * A User subtype that adds no fields or behavior of its own.
 */
package com.torvator.offlinegambling.model;

import com.torvator.offlinegambling.model.bean.User;

/**
 * 好友模型
 *
 */
public class Friend extends User {

    public Friend() {

    }
}
