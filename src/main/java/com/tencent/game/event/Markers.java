/*
 * Holds a one-character separator string built from a control character.
 */
package com.tencent.game.event;

interface Markers {
    String separator = String.valueOf('\u0019');
}
