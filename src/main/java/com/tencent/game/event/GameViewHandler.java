/*
 * Applies text-edit and web-view requests, sent as Bundle messages keyed by "msg_type", through
 * the activity's view manager. Form and widget ids pick the edit, and unknown types are ignored.
 */
package com.tencent.game.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class GameViewHandler extends Handler
{
  final GameView view;

  GameViewHandler(GameView view)
  {
    this.view = view;
  }

  public void handleMessage(Message msg)
  {
    Bundle data = msg.getData();
    int msgType = data.getInt("msg_type");
    // formID and widgetID are declared in case 2 but stay in scope for the later cases, which
    // assign them before use.
    switch (msgType)
    {
    case 2:
      int formID = data.getInt("msg_formID");
      int widgetID = data.getInt("msg_widgetID");
      ((QQXL)this.view.context).getViewManager().removeEdit(formID, widgetID);
      break;
    case 0:
      String text = data.getString("msg_curtext");
      formID = data.getInt("msg_formID");
      widgetID = data.getInt("msg_widgetID");
      ((QQXL)this.view.context).getViewManager().setEditText(formID, widgetID, text);

      break;
    case 3:
      formID = data.getInt("msg_formID");
      ((QQXL)this.view.context).getViewManager().showEdits(formID);
      break;
    case 4:
      formID = data.getInt("msg_formID");
      ((QQXL)this.view.context).getViewManager().hideEdits(formID);
      break;
    case 1:
      int inputType = data.getInt("msg_inputtype");
      int maxLength = data.getInt("msg_maxlength");
      formID = data.getInt("msg_formID");
      widgetID = data.getInt("msg_widgetID");
      int posX = data.getInt("msg_posX");
      int posY = data.getInt("msg_posY");
      int width = data.getInt("msg_width");
      int height = data.getInt("msg_height");
      // The request carries buffer coordinates, which become screen pixels as value times scale
      // plus offset: posX 100 with scale 2 and offsetX 40 gives 240, while width and height are
      // only scaled.
      posX = (int)(posX * GameView.scale);
      posX += GameView.offsetX;
      posY = (int)(posY * GameView.scale);
      posY += GameView.offsetY;
      width = (int)(width * GameView.scale);
      height = (int)(height * GameView.scale);
      ((QQXL)this.view.context).getViewManager().addEdit(formID, widgetID, posX, posY, width, height, inputType, maxLength);
      break;
    case 5:
      ((QQXL)this.view.context).getViewManager().showAllEdits();
      break;
    case 6:
      ((QQXL)this.view.context).getViewManager().hideAllEdits();
      break;
    case 9:
      String url = data.getString("msg_url");
      ((QQXL)this.view.context).openWebView(url);
    }
  }
}
