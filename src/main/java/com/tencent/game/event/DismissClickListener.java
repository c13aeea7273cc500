/*
 * Dialog click handler that, for any button, makes the game view focusable again and clears its
 * dialog-shown state.
 */
package com.tencent.game.event;

import android.content.DialogInterface;

class DismissClickListener
  implements DialogInterface.OnClickListener
{
  final GameView view;

  DismissClickListener(GameView view)
  {
    this.view = view;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.view.setFocusable(true);
    this.view.setDialogShown(false);
  }
}
