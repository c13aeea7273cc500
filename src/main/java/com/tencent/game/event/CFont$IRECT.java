/*
 * Declares an empty interface that has no members and no supertypes.
 */
package com.tencent.game.event;

public interface CFont$IRECT
{
}
