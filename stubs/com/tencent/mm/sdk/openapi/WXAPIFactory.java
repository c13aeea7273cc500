// Stand-in for the WeChat SDK: no WeChat app is reached. The API it makes keeps the registered app
// id and the last request sent, and tells whether the WeChat package is installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(final Context context, String appId, boolean check) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public boolean sendReq(BaseReq req) {
                lastReq = req;
                return registeredAppId != null;
            }
        };
    }

    public static String registeredAppId;
    public static BaseReq lastReq;
}
