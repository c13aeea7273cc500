package com.tencent.game.event;

/**
 * Checked exception for game load errors. The message is optional.
 */
class GameLoadException extends Exception
{
  GameLoadException(String paramString)
  {
    super(paramString);
  }

  GameLoadException()
  {
  }
}
