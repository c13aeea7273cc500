/*
 * Holds no fields or behaviour; only a public no-argument constructor.
 */
package com.tencent.game.event;

public class WoKey {

	public WoKey() {
	}
}
