package com.tencent.game.event;

/**
 * Checked exception for game save errors. The message is optional.
 */
class GameSaveException extends Exception
{
  GameSaveException(String paramString)
  {
    super(paramString);
  }

  GameSaveException()
  {
  }
}
