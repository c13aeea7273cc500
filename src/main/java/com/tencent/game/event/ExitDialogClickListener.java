package com.tencent.game.event;

import android.content.DialogInterface;

class ExitDialogClickListener
  implements DialogInterface.OnClickListener
{
  final GameView view;

  ExitDialogClickListener(GameView paramGameView)
  {
    this.view = paramGameView;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // When the check box is shown and ticked, a web page opens instead; otherwise the activity
    // finishes.
    if ((this.view.shouldShowCheckBox()) && (this.view.noAskCheckBox.isChecked()))
    {
      ((QQXL)this.view.context).openUrl("http://games.example/s?aid=index&g_f=386");
    }
    else
      ((QQXL)this.view.context).finish();
	  }
}
