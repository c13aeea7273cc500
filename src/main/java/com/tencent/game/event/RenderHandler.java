/*
 * Handles game-side messages by "msg_type": 8 runs CGame.handleUiEvent, and 7 puts the sent text
 * into the matching CTextBox as pending text; other types are ignored.
 */
package com.tencent.game.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class RenderHandler extends Handler
{
  final GameRenderThread renderThread;

  RenderHandler(GameRenderThread renderThread)
  {
    this.renderThread = renderThread;
  }

  public void handleMessage(Message msg)
  {
    Bundle data = msg.getData();
    int msgType = data.getInt("msg_type");
    switch (msgType)
    {
    case 8:
      CGame.handleUiEvent(); break;
    case 7:
      int formID = data.getInt("msg_formID");
      int widgetID = data.getInt("msg_widgetID");
      String text = data.getString("msg_curtext");
      // The cast throws ClassCastException if the widget is not a CTextBox; a missing widget is
      // skipped.
      CTextBox textBox = (CTextBox)CGame.findWidget(formID, widgetID);
      if (textBox != null) {
        textBox.setPendingText(text);
      }
    }
  }
}
