// Stand-in for the wtlogin SDK's listener: the answers to WtloginHelper's requests.
package oicq.wlogin_sdk.request;

import oicq.wlogin_sdk.tools.ErrMsg;

public class WtloginListener {
    public void OnGetStWithPasswd(String account, long appId, int sigMap, long subAppId, String password,
            WUserSigInfo sigInfo, int ret, ErrMsg errMsg) {
    }

    public void OnGetStWithoutPasswd(String account, long appId, long dstAppId, int sigMap, long subAppId,
            WUserSigInfo sigInfo, int ret, ErrMsg errMsg) {
    }

    public void OnCheckPictureAndGetSt(String account, byte[] answer, WUserSigInfo sigInfo, int ret, ErrMsg errMsg) {
    }
}
