package com.tencent.game.event;

/**
 * Unchecked exception for game data errors. The message is optional.
 */
class GameDataException extends RuntimeException
{
  GameDataException(String message)
  {
    super(message);
  }

  GameDataException()
  {
  }
}
