// Stand-in for the crash-report SDK, which is not to be had here: it reports nothing and only
// keeps what the client hands it.
package com.tencent.feedback.eup;

import android.content.Context;

public class CrashReport {
    public static Context context;
    public static String userId;

    public static void initCrashReport(Context ctx) {
        context = ctx;
    }

    public static void setUserId(Context ctx, String id) {
        userId = id;
    }
}
