package com.tencent.game.event;

/**
 * Declares no fields or methods, so it carries no state or behavior.
 */
public class CommonKey {

}
