package com.tencent.game.event;

/**
 * Empty interface with no members. CFont does not reference it.
 */
public interface CFont$IRECT
{
}
