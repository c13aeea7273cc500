/*
 * Routes the login SDK's three result callbacks to CGame by their ret code. Code 2 fetches the
 * captcha picture for the account and shows it, 0 passes the account and signature info to
 * onLoginSuccess, -1000 shows text 1729 as a message, and any other code goes to onLoginError.
 */
package com.tencent.game.event;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.tools.ErrMsg;

class LoginListener extends WtloginListener
{
  LoginListener(QQXL qqxl)
  {
    this.qqxl = qqxl;
  }

  public void OnGetStWithPasswd(String account, long appId, int sigMap, long subAppId, String password, WUserSigInfo sigInfo, int ret, ErrMsg errMsg)
  {
	  if (ret == 2)
  {
	  CGame.showCaptcha(QQXL.wtloginHelper.GetPictureData(account));
  }
	  else if (ret == 0)
  {
	  CGame.onLoginSuccess(account, sigInfo);
  }
	  else if (ret == -1000)
  {
	  CGame.showMessage(null, CGame.getText(1729), CGame.getSoftKey(8), CGame.getSoftKey(8));
  }
	  else
  {
	  CGame.onLoginError(ret, errMsg);
  }
  }

  public void OnGetStWithoutPasswd(String account, long appId, long dstAppId, int sigMap, long subAppId, WUserSigInfo sigInfo, int ret, ErrMsg errMsg)
  {
	  // This callback has no captcha branch, so ret 2 here goes to onLoginError.
	  if (ret == 0)
  {
	  CGame.onLoginSuccess(account, sigInfo);
  }
	  else if (ret == -1000)
  {
    // Only this callback picks the soft key by state: 6 while in game, otherwise 8.
    if (CGame.inGame)
    {
      CGame.showMessage(null, CGame.getText(1729), CGame.getSoftKey(6), CGame.getSoftKey(6));
    }
	  else
    {
      CGame.showMessage(null, CGame.getText(1729), CGame.getSoftKey(8), CGame.getSoftKey(8));
    }
  }
	  else
  {
	  CGame.onLoginError(ret, errMsg);
  }
  }

  public void OnCheckPictureAndGetSt(String account, byte[] answer, WUserSigInfo sigInfo, int ret, ErrMsg errMsg)
  {
	  if (ret == 2)
  {
	  CGame.showCaptcha(QQXL.wtloginHelper.GetPictureData(account));
	  // A captcha from the picture check also switches the game to the captcha state.
	  CGame.setState(CGame.STATE_CAPTCHA);
  }
	  else if (ret == 0)
  {
	  CGame.onLoginSuccess(account, sigInfo);
  }
	  else if (ret == -1000)
  {
	  CGame.showMessage(null, CGame.getText(1729), CGame.getSoftKey(8), CGame.getSoftKey(8));
  }
	  else
  {
	  CGame.onLoginError(ret, errMsg);
  }
  }

  final QQXL qqxl;
}
