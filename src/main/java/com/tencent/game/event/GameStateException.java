package com.tencent.game.event;

/**
 * Unchecked exception for game state errors. The message is optional.
 */
class GameStateException extends RuntimeException
{
  GameStateException(String message)
  {
    super(message);
  }

  GameStateException()
  {
  }
}
