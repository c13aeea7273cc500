/*
 * Exit dialog click handler: with the view's checkbox shown and ticked the activity opens a web
 * page, otherwise the activity finishes.
 */
package com.tencent.game.event;

import android.content.DialogInterface;

class ExitDialogClickListener
  implements DialogInterface.OnClickListener
{
  final GameView view;

  ExitDialogClickListener(GameView view)
  {
    this.view = view;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    if ((this.view.shouldShowCheckBox()) && (this.view.noAskCheckBox.isChecked()))
    {
      ((QQXL)this.view.context).openUrl("http://games.example/s?aid=index&g_f=386");
    }
    else
      ((QQXL)this.view.context).finish();
	  }
}
