/*
 * Empty class with no members or behaviour.
 */
package com.tencent.game.event;

class Placeholder
{
}
