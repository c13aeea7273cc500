/*
 * Dialog cancel handler that makes the game view focusable again and clears its dialog-shown
 * state.
 */
package com.tencent.game.event;

import android.content.DialogInterface;

class GameViewCancelListener
  implements DialogInterface.OnCancelListener
{
  final GameView view;

  GameViewCancelListener(GameView view)
  {
    this.view = view;
  }

  public void onCancel(DialogInterface dialog)
  {
    this.view.setFocusable(true);
    this.view.setDialogShown(false);
  }
}
