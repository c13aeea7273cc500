package com.tencent.game.event;

/**
 * Checked exception for game state errors. The message is optional.
 */
class GameStateException extends Exception
{
  GameStateException(String paramString)
  {
    super(paramString);
  }

  GameStateException()
  {
  }
}
