package com.tencent.game.event;

/**
 * The characters the number keys type. Game key codes 6 to 15 index it from 0 (key code - 6),
 * and the Android digit keys map to those codes in GLLib.initCodeMaps.
 */
class KeyTable {
    static final char[] keyCodes = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
}
