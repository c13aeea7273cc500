/*
 * Declares an empty class with no fields, methods or behavior of its own.
 */
package com.tencent.game.event;

class NullMarker
{
}
