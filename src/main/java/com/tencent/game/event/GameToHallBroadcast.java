/*
 * Declares an empty type with no fields or methods.
 */
package com.tencent.game.event;

public class GameToHallBroadcast {
}
