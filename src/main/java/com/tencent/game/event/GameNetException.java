package com.tencent.game.event;

/**
 * Unchecked exception for network errors. The message is optional.
 */
class GameNetException extends RuntimeException
{
  GameNetException(String paramString)
  {
    super(paramString);
  }

  GameNetException()
  {
  }
}
