/*
 * Declares an empty public class with no fields or methods.
 */
package com.tencent.game.event;

public class CommonKey {

}
