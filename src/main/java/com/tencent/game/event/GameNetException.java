package com.tencent.game.event;

/**
 * Unchecked exception RecordStore throws when a store's table is missing or cannot be dropped.
 * The message is optional.
 */
class GameNetException extends RuntimeException
{
  GameNetException(String message)
  {
    super(message);
  }

  GameNetException()
  {
  }
}
