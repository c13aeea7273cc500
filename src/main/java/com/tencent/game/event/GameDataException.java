package com.tencent.game.event;

/**
 * Checked exception for game data errors. The message is optional.
 */
class GameDataException extends Exception
{
  GameDataException(String paramString)
  {
    super(paramString);
  }

  GameDataException()
  {
  }
}
