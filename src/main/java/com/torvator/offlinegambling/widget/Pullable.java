/*
 * Declares up and down pull checks and pull operations that return a float.
 */
package com.torvator.offlinegambling.widget;

public interface Pullable {
	public boolean canPullDown();

	public boolean canPullUp();

	public float pullDown(float distance);

	public float pullUp(float distance);
}
