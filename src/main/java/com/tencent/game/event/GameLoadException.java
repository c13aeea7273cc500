package com.tencent.game.event;

/**
 * Unchecked exception for game load errors. The message is optional.
 */
class GameLoadException extends RuntimeException
{
  GameLoadException(String message)
  {
    super(message);
  }

  GameLoadException()
  {
  }
}
