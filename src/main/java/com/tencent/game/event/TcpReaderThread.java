/*
 * Background reader that copies bytes from the TCP object's input stream into its ring buffer
 * recvBuf, at most 255 at a time, advancing recvTail under tcp.readLock. It loops while running is
 * true and closes the stream when the loop ends. A read error, end of stream or a missing buffer
 * clears running.
 */
package com.tencent.game.event;

import java.io.IOException;

class TcpReaderThread extends Thread
{
  private byte[] readBuffer = new byte[255];
  boolean running;
  /**
   * Consecutive failures of available(); a success resets it.
   */
  private int errorCount = 0;
  final TCP tcp;

  public TcpReaderThread(TCP tcp)
  {
    this.tcp = tcp;
  }

  public void closeSocket()
  {
    try
    {
      if (this.tcp.input != null)
      {
        this.tcp.input.close();
      }
    }
    catch (Exception e)
    {
    }
    this.tcp.input = null;
    this.tcp.recvBuf = null;

    this.readBuffer = null;
  }

  private int availableBytes() throws IOException
  {
    int result = 0;
    try
    {
      if (this.tcp.input != null)
      {
        result = this.tcp.input.available();
        this.errorCount = 0;
      }
    }
    catch (Throwable t)
    {
      this.errorCount += 1; 
    } finally {
      // too many failures in a row count as a broken connection
      if (this.errorCount > 20)
      {
        this.errorCount = 0;
        throw new IOException();
      }
    }

    return result;
  }

  private void readChunk()
  {
    if (this.tcp.input == null)
    {
      this.running = false;
      return;
    }

    int readLength = 255;
    try
    {
      int availBytes = 0;
      while (this.running)
      {
        availBytes = availableBytes();
        // Busy-waits, yielding, until data arrives or running is cleared.
        if (availBytes != 0)
        {
          break;
        }
        Thread.yield();
      }
      readLength = GLLib.minInt(availBytes, 255);
    }
    catch (Exception e)
    {
      this.running = false;
    }

    int bytesRead = -2;
    try
    {
      bytesRead = this.tcp.input.read(this.readBuffer, 0, readLength);
    }
    catch (Exception e)
    {
      this.running = false;
    }

    if (bytesRead < 0)
    {
      this.running = false;
      return;
    }

    synchronized (this.tcp.readLock)
    {
      if (this.tcp.recvBuf == null) {
        this.running = false;
        return;
      }

      int usedBytes = this.tcp.recvAvailable();
      // Growing takes the larger of 120% and the exact need plus one: length 1000, 900 used and
      // 200 read give max(1200, 1101) = 1200. A buffer over 10240 shrinks back to 10240 once the
      // data fits.
      if (bytesRead + usedBytes >= this.tcp.recvBuf.length)
      {
        this.tcp.resizeRecvBuf(GLLib.maxInt(this.tcp.recvBuf.length * 120 / 100, usedBytes + bytesRead + 1));
      }
      else if ((usedBytes + bytesRead < 10240) && (this.tcp.recvBuf.length > 10240))
      {
        this.tcp.resizeRecvBuf(10240);
      }

      if (GLLib.copyRing(this.readBuffer, 0, this.tcp.recvBuf, this.tcp.recvTail, bytesRead))
      {
        this.tcp.recvTail += bytesRead;
        this.tcp.recvTail %= this.tcp.recvBuf.length;
      }
      else
      {
        this.running = false;
      }
    }
  }

  public void start()
  {
    // running is set before the thread starts so run() does not exit on its first check.
    this.running = true;
    super.start();
  }

  public void run()
  {
    while (this.running)
    {
      readChunk();
      Thread.yield();
    }
    closeSocket();
  }
}
