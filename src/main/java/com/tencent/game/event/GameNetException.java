package com.tencent.game.event;

/**
 * Checked exception for network errors. The message is optional.
 */
class GameNetException extends Exception
{
  GameNetException(String paramString)
  {
    super(paramString);
  }

  GameNetException()
  {
  }
}
