package com.tencent.game.event;

/**
 * Has no fields or methods; only the type itself exists.
 */
public class GameToHallBroadcast {
}
