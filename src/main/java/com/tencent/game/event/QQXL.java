/*
 * Runs the game as a full-screen Activity. onCreate disables the keyguard, inflates the layout
 * holding the GameView, registers the wx API and starts a repeating alarm. It also sets up the
 * static login helper and a ViewManager and starts crash reporting. Lifecycle methods re-enable
 * the lock and sync the game surface on pause, and cancel the alarm and stop the render loop on
 * destroy. The remaining methods share a page, open web pages, check installed packages and set
 * the crash-report user id.
 */
package com.tencent.game.event;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tencent.feedback.eup.CrashReport;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.request.WtloginListener;

public class QQXL extends Activity implements IWXAPIEventHandler {

    GameView gameView;
    ViewManager viewManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The lock is disabled while the game is in front: onPause re-enables it, onResume
        // disables it again.
        keyguardLock = keyguardManager.newKeyguardLock("");
        keyguardLock.disableKeyguard();

        setContentView(R.layout.main);

        gameView = findViewById(R.id.GameView);
        registerWx();
        startAlarm();

        wtloginHelper = new WtloginHelper(getApplicationContext());
        wtloginHelper.SetListener(wtloginListener);

        RelativeLayout layout = findViewById(R.id.Layout);
        viewManager = new ViewManager(this, layout);

        CrashReport.initCrashReport(this);
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    public GameView getGameView() {
        return gameView;
    }

    @Override
    protected void onDestroy() {
        // The alarm is cancelled and the render loop ended before the process is killed. Killing
        // the process means static state such as the shared game and wtloginHelper starts fresh
        // on the next launch.
        cancelAlarm();
        gameView.getGameLoop().interrupt();
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        keyguardLock.reenableKeyguard();
        // Pausing syncs the game surface, as GameView does on losing focus.
        gameView.getGameLoop().syncSurface();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyguardLock.disableKeyguard();
        wtloginHelper.SetListener(wtloginListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back triggers an exit request; returning true consumes every key that reaches the
        // activity, so none gets default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gameView.requestExit();
            gameView.setFocusable(false);
        }
        return true;
    }

    public void openWebView(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("KEY_WEBVIEW_URL", url);
        startActivity(intent);
    }

    private String buildTransaction(final String type) {
        // Gives the type followed by the millisecond clock, or the clock alone for null, so
        // requests made in different milliseconds get different ids.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }

    public void shareToFriends() {
        shareWebpage(SendMessageToWX.Req.WXSceneSession);
    }

    public void shareToTimeline() {
        shareWebpage(SendMessageToWX.Req.WXSceneTimeline);
    }

    private void shareWebpage(int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://share.example/act/agile2.0/35001/index.html";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = CGame.getText(1622);
        msg.description = CGame.getText(1623);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    private void registerWx() {
        final String appID = "YOUR_WX_APP_ID";

        // wxApi is set only here, so sharing and isWxInstalled must run after onCreate.
        wxApi = WXAPIFactory.createWXAPI(this, appID, true);
        wxApi.registerApp(appID);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
    }

    public boolean isWxInstalled() {
        return wxApi.isWXAppInstalled();
    }

    public void startAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // The pending intent is kept so cancelAlarm can cancel the same broadcast.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // Fires first at once, then every 30000 ms of elapsed time, waking the device if it
        // sleeps.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                30 * 1000, alarmIntent);
    }

    public void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Request code 0 ties this to onActivityResult, which finishes the activity when that
        // request returns, whatever the result.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0)
            finish();
    }

    public boolean isPackageInstalled(String pkg) {
        // A missing package throws NameNotFoundException, which is logged and leaves the result
        // false.
        boolean installed = false;
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        if (pkgInfo != null)
            installed = true;
        return installed;
    }

    public void setUserId(long userId) {
        CrashReport.setUserId(this, String.valueOf(userId));
    }

    /**
     * Public and static, so other code reaches the login helper without this activity; a new one
     * is created in each onCreate, and onResume attaches this activity's listener again.
     */
    public static WtloginHelper wtloginHelper = null;
    WtloginListener wtloginListener = new LoginListener(this);

    KeyguardManager keyguardManager;
    /**
     * Kept so onPause and onResume toggle the same lock made in onCreate.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    private IWXAPI wxApi;
    private PendingIntent alarmIntent;

}
