package com.tencent.game.event;

import android.content.DialogInterface;

class GameViewCancelListener
  implements DialogInterface.OnCancelListener
{
  final GameView view;

  GameViewCancelListener(GameView paramGameView)
  {
    this.view = paramGameView;
  }

  /**
   * Gives focus back to the view and clears its dialog flag.
   */
  public void onCancel(DialogInterface paramDialogInterface)
  {
    this.view.setFocusable(true);
    this.view.setDialogShown(false);
  }
}
