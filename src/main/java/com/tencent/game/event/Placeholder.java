package com.tencent.game.event;

/**
 * Has no fields or methods beyond the implicit default constructor.
 */
class Placeholder
{
}
