/*
 * Gives each new instance a sequential instanceId from a shared static counter, starting at 1.
 */
package com.tencent.game.event;

public class BitmapFont {
	public static int count = 0;
	private boolean active;
	private static int id;
	public int instanceId;

	static {
		count = 0;
		id = 0;
	}

	public BitmapFont() {
		active = false;
		id += 1;
		instanceId = id;
	}
}
