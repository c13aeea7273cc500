package com.tencent.game.event;

/**
 * Has no members beyond a no-argument constructor.
 */
public class WoKey {

	public WoKey() {
		// Noop
	}
}
