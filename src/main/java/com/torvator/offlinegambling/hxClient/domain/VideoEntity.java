/*
 * Mutable public fields for one video: title, ID, duration, size, path.
 */
package com.torvator.offlinegambling.hxClient.domain;

public class VideoEntity {
	public String title;
	public int ID;
	public int duration;
	public int size;
	public String filePath;
}
