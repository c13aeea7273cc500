/*
 * Abstract holder pairing a byte array with an int size.
 */
package com.tencent.game.event;

abstract class DataBlock
{
  public int size;
  public byte[] data;
}
