package com.tencent.game.event;

/**
 * Unchecked exception for game save errors. The message is optional.
 */
class GameSaveException extends RuntimeException
{
  GameSaveException(String message)
  {
    super(message);
  }

  GameSaveException()
  {
  }
}
