/*
 * Declares an empty public class with no state or behaviour.
 */
package com.torvator.offlinegambling.widget;

public class MultiplePullToRefresh {
}
