package com.tencent.game.event;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.tools.ErrMsg;

/**
 * Passes wtlogin results to CGame. Code 0 means success and 2 shows a captcha; -1000 shows a fixed
 * message, and any other code goes to the error handler.
 */
class LoginListener extends WtloginListener
{
  LoginListener(QQXL qQXL)
  {
    this.qqxl = qQXL;
  }

  public void OnGetStWithPasswd(String paramString1, long paramLong1, int paramInt1, long paramLong2, String paramString2, WUserSigInfo paramWUserSigInfo, int paramInt2, ErrMsg paramErrMsg)
  {
	  if (paramInt2 == 2)
  {
	  CGame.showCaptcha(QQXL.wtloginHelper.GetPictureData(paramString1));
  }
	  else if (paramInt2 == 0)
  {
	  CGame.onLoginSuccess(paramString1, paramWUserSigInfo);
  }
	  else if (paramInt2 == -1000)
  {
	  CGame.showMessage(null, CGame.getText(1729), CGame.getSoftKey(8), CGame.getSoftKey(8));
  }
	  else
  {
	  CGame.onLoginError(paramInt2, paramErrMsg);
  }
  }

  public void OnGetStWithoutPasswd(String paramString, long paramLong1, long paramLong2, int paramInt, long paramLong3, WUserSigInfo paramWUserSigInfo, int paramInt1, ErrMsg paramErrMsg)
  {
	  if (paramInt1 == 0)
  {
	  CGame.onLoginSuccess(paramString, paramWUserSigInfo);
  }
	  else if (paramInt1 == -1000)
  {
    // During play the -1000 message uses soft key 6 instead of 8.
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
	  CGame.onLoginError(paramInt1, paramErrMsg);
  }
  }

  public void OnCheckPictureAndGetSt(String paramString, byte[] paramArrayOfByte, WUserSigInfo paramWUserSigInfo, int paramInt, ErrMsg paramErrMsg)
  {
	  if (paramInt == 2)
  {
	  CGame.showCaptcha(QQXL.wtloginHelper.GetPictureData(paramString));
	  // A captcha from the picture check also switches the game to state 2191.
	  CGame.setState(2191);
  }
	  else if (paramInt == 0)
  {
	  CGame.onLoginSuccess(paramString, paramWUserSigInfo);
  }
	  else if (paramInt == -1000)
  {
	  CGame.showMessage(null, CGame.getText(1729), CGame.getSoftKey(8), CGame.getSoftKey(8));
  }
	  else
  {
	  CGame.onLoginError(paramInt, paramErrMsg);
  }
  }

  final QQXL qqxl;
}
