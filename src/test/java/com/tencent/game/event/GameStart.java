package com.tencent.game.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import standin.ConfigServer;
import standin.GameServer;

/**
 * The start: the host's part and no more. Starts the stand-in servers on loopback, launches QQXL
 * under Robolectric, gives GameView the surface a device would, feeds the steps of the script in
 * -Dscript (separated by ';') and writes the screen to target/screens/ after each step:
 *   tap X Y | press X Y | release X Y | drag X1 Y1 X2 Y2   (480x320 game coordinates)
 *   key CODE | back | ok | cancel | type TEXT | wait MS
 *   restart (close the app and start it again on the same data) | alarm (fire the alarm that is due)
 * It plays the rest of the device too: an activity the app starts (the web page) comes up over the
 * game, and its page loads from the address the app gave by the next step; -Dwechat=true puts the
 * WeChat package on the device; -Dpage=URL points the game's activity page elsewhere (by default
 * the config stand-in serves it). At the end it writes what the game-server stand-in received to
 * target/screens/server.log, and what was shared through the WeChat stand-in to wechat.log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class GameStart {
    GameServer server;
    ActivityController<QQXL> controller;
    BitmapHolder surface;
    QQXL activity;
    GameView view;
    Bitmap screen;
    int shot;
    ActivityController<WebViewActivity> pageController;
    WebViewActivity page;
    /** The address the page is loading, until the next step; then the text that it showed. */
    String loading, pageText;

    /**
     * The device's clock, at the device's pace: a sleep waits for real, then moves the clock on by
     * as much (Robolectric's own sleep only moves the clock, so the render loop, which sleeps out
     * each frame, ran as fast as the machine draws). robolectric.properties gives it to every start.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class Clock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            advanceBy(Duration.ofMillis(millis));
        }
    }

    /** A surface whose canvas draws into the screen bitmap. */
    class BitmapHolder implements SurfaceHolder {
        boolean destroyed;
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Canvas lockCanvas() { return lockCanvas(null); }
        public Canvas lockCanvas(Rect dirty) {
            synchronized (GameStart.this) {
                return destroyed ? null : new Canvas(screen);
            }
        }
        public void unlockCanvasAndPost(Canvas canvas) {}
        public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
        public Surface getSurface() { return null; }
    }

    /** Launches the app and gives its view a surface; the render loop then runs. */
    public void start() throws Exception {
        if (server == null)
            server = new GameServer();
        ConfigServer config = new ConfigServer(0, server.port());
        ConfigFetcher.setUrl(config.url());
        CGame.pageUrl = System.getProperty("page", config.pageUrl());
        if (Boolean.getBoolean("wechat"))
            installWeChat();
        controller = Robolectric.buildActivity(QQXL.class).setup();
        activity = controller.get();
        view = activity.getGameView();
        idle(100);
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Field holder = GameRenderThread.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(view.getGameLoop(), surface = new BitmapHolder());
        view.surfaceCreated((SurfaceHolder) null);
    }

    /** Closes the app: the activity ends, and its render loop with it. */
    public void stop() {
        controller.pause().stop().destroy();
        synchronized (this) {
            surface.destroyed = true;
        }
    }

    /**
     * Closes the app and starts it again on the same data (records, the login's files). The JVM
     * lives on, so what a new process would not hold is dropped by hand: the shared game, its
     * fonts, the connection, the login and the options in memory.
     */
    public void restart() throws Exception {
        stop();
        page = null; // the page's activity goes with the app
        loading = null;
        idle(300);
        if (CGame.tcp != null)
            CGame.tcp.shutdown();
        CGame.tcp = null;
        GameView.game = null;
        CGame.fonts = null;
        CGame.account = "";
        CGame.sigInfo = null;
        CGame.options = -1;
        start();
    }

    /** Puts the WeChat package on the device. */
    static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /**
     * As the device does when the app starts its web page: the game pauses and its surface goes,
     * the page's activity comes up and its web view starts loading (the load ends at the next step).
     */
    void openPage() {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(WebViewActivity.class.getName()))
            return;
        shadowOf(activity).getNextStartedActivity();
        controller.pause();
        synchronized (this) {
            surface.destroyed = true;
        }
        pageController = Robolectric.buildActivity(WebViewActivity.class, next).setup();
        controller.stop();
        page = pageController.get();
        pageText = "";
        loading = shadowOf(webView()).getLastLoadedUrl();
        if (loading != null)
            shadowOf(webView()).getWebViewClient().onPageStarted(webView(), loading, null);
    }

    WebView webView() {
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The web view's load ends: the page's text (its HTML without the tags) is what it shows. */
    void finishPage() {
        String url = loading;
        loading = null;
        try (InputStream in = new URL(url).openStream()) {
            pageText = new String(in.readAllBytes(), "UTF-8").replaceAll("(?s)<head>.*</head>", "")
                    .replaceAll("<[^>]*>", "\n").replaceAll("\n+", "\n").trim();
        } catch (Exception e) {
            pageText = e.toString();
        }
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
    }

    /** The page has ended (Back): the game comes back with its surface. */
    void closePage() {
        pageController.pause().stop().destroy();
        page = null;
        synchronized (this) {
            surface.destroyed = false;
        }
        controller.restart().resume();
    }

    /** Runs the main looper for the given time while the render loop goes on. */
    void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (page == null && activity != null)
                openPage();
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds and the game has drawn it, as a user waits for a screen. */
    public boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            idle(50);
        }
        frames(3);
        return true;
    }

    /** Idles until the render loop has run n more frames. */
    void frames(int n) {
        if (page != null)
            return; // the game's surface is gone: it draws no frames
        int target = GLLib.frameCount + n;
        long end = System.currentTimeMillis() + 5000;
        while (GLLib.frameCount < target && System.currentTimeMillis() < end)
            idle(20);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                x * GameView.scale + GameView.offsetX, y * GameView.scale + GameView.offsetY, 0);
        if (page != null)
            page.dispatchTouchEvent(event);
        else
            view.onTouchEvent(event);
        event.recycle();
    }

    void key(int code) {
        if (page != null) { // the page has the keys
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            if (page.isFinishing())
                closePage();
            return;
        }
        if (code == KeyEvent.KEYCODE_BACK) {
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            return;
        }
        view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(2);
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The native edit that takes typed text: the focused one, else the last one added. */
    EditText edit() {
        RelativeLayout layout = (RelativeLayout) view.getParent();
        EditText found = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof EditText && child.getVisibility() == View.VISIBLE && (found == null || child.hasFocus()))
                found = (EditText) child;
        }
        return found;
    }

    /** Runs one step of the script. */
    public void step(String step) {
        if (loading != null)
            finishPage();
        String[] w = step.trim().split("\\s+", 2);
        String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
        switch (w[0]) {
        case "tap":
            touch(MotionEvent.ACTION_DOWN, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
            frames(2);
            touch(MotionEvent.ACTION_UP, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
            break;
        case "press":
            touch(MotionEvent.ACTION_DOWN, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
            break;
        case "release":
            touch(MotionEvent.ACTION_UP, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
            break;
        case "drag": {
            int x1 = Integer.parseInt(a[0]), y1 = Integer.parseInt(a[1]);
            int x2 = Integer.parseInt(a[2]), y2 = Integer.parseInt(a[3]);
            touch(MotionEvent.ACTION_DOWN, x1, y1);
            for (int i = 1; i <= 5; i++) {
                idle(70);
                touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
            }
            idle(70);
            touch(MotionEvent.ACTION_UP, x2, y2);
            break;
        }
        case "key":
            key(Integer.parseInt(a[0]));
            break;
        case "back":
            key(KeyEvent.KEYCODE_BACK);
            break;
        case "ok":
        case "cancel": {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing())
                ((AlertDialog) dialog).getButton(w[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            break;
        }
        case "type": {
            EditText edit = edit();
            if (edit != null)
                edit.getText().append(w.length > 1 ? w[1] : "");
            break;
        }
        case "wait":
            idle(Long.parseLong(a[0]));
            break;
        case "restart":
            try {
                restart();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            break;
        case "alarm": {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            if (alarms.peekNextScheduledAlarm() != null)
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            break;
        }
        default:
            throw new IllegalArgumentException("unknown step: " + step);
        }
        frames(3);
        idle(100);
    }

    /** The screen as a user sees it: the game's surface, the native edits and an open dialog. */
    public Bitmap capture() {
        Bitmap out;
        synchronized (this) {
            out = screen.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(out);
        RelativeLayout layout = (RelativeLayout) view.getParent();
        if (page != null) { // the web view, which Robolectric does not draw: the page's text
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setTextSize(32);
            paint.setAntiAlias(true);
            String[] lines = pageText.split("\n");
            for (int i = 0; i < lines.length; i++)
                canvas.drawText(lines[i], 24, 56 + 48 * i, paint);
        }
        for (int i = 0; page == null && i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child != view && child.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(child.getLeft(), child.getTop());
                child.draw(canvas);
                canvas.restore();
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(out.getWidth() * 2 / 3, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(out.getHeight(), View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            canvas.save();
            canvas.translate((out.getWidth() - decor.getWidth()) / 2, (out.getHeight() - decor.getHeight()) / 2);
            decor.draw(canvas);
            canvas.restore();
        }
        return out;
    }

    void save(File dir) throws Exception {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%03d.png", shot++)))) {
            capture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void play() throws Exception {
        File dir = new File("target/screens");
        File[] old = dir.listFiles();
        if (old != null)
            for (File f : old)
                f.delete();
        start();
        idle(1000);
        save(dir);
        String script = System.getProperty("script", "wait 2000");
        try {
            for (String step : script.split(";")) {
                if (step.trim().isEmpty())
                    continue;
                step(step);
                save(dir);
            }
        } finally {
            Files.write(new File(dir, "server.log").toPath(), server.received());
            SendMessageToWX.Req shared = (SendMessageToWX.Req) WXAPIFactory.lastReq;
            if (shared != null)
                Files.write(new File(dir, "wechat.log").toPath(), java.util.Arrays.asList("scene " + shared.scene,
                        "title " + shared.message.title, "description " + shared.message.description,
                        "url " + shared.message.mediaObject.webpageUrl));
        }
    }
}
