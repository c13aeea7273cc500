package com.tencent.game.event;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import oicq.wlogin_sdk.request.WtloginHelper;

/** What a user does on the login and captcha screens, as steps of the start. */
class Steps {
    static final String LETTERS = "qwertyuiopasdfghjklzxcvbnm";

    /**
     * Types into the account box (after what it holds), the password (lower-case letters) on the
     * soft keyboard, then taps login.
     */
    static void logIn(GameStart game, String account, String password) {
        waitFor(game, () -> game.edit() != null);
        game.step("tap 285 90");
        game.step("type " + account);
        game.step("tap 285 134");
        for (char c : password.toCharArray()) {
            int i = LETTERS.indexOf(c);
            game.step(i < 10 ? "tap " + (24 + 48 * i) + " 174" : i < 19 ? "tap " + (24 + 48 * (i - 10)) + " 215" : "tap " + (48 + 48 * (i - 19)) + " 256");
        }
        game.step("tap 432 256");
        Object request = CGame.sigInfo; // each login request makes a new one
        press(game, "tap 240 187", () -> CGame.sigInfo != request);
    }

    /** Taps a button; a tap that only gave it the focus is followed by a second one. */
    static void press(GameStart game, String tap, BooleanSupplier pressed) {
        game.step(tap);
        if (!pressed.getAsBoolean())
            game.step(tap);
    }

    /** Digits on the captcha's soft keyboard, then its OK button. */
    static void answer(GameStart game, String digits) {
        game.step("tap 255 140");
        for (char c : digits.toCharArray()) {
            int d = c - '0';
            game.step(d == 0 ? "tap 240 297" : "tap " + (83 + 156 * ((d - 1) % 3)) + " " + (174 + 41 * ((d - 1) / 3)));
        }
        game.step("tap 83 297");
        CForm form = CGame.findFormById(CGame.FORM_CAPTCHA); // an answer closes it
        press(game, "tap 240 189", () -> CGame.findFormById(CGame.FORM_CAPTCHA) != form);
    }

    /** The digits the captcha picture shows. */
    @SuppressWarnings("unchecked")
    static String captcha(String account) {
        try {
            Field f = WtloginHelper.class.getDeclaredField("captchas");
            f.setAccessible(true);
            return ((Map<String, String>) f.get(QQXL.wtloginHelper)).get(account);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean waitFor(GameStart game, BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            game.idle(100);
        return done.getAsBoolean();
    }

    // ------------------------------------------------------------------ social (issue 13)

    /** Opens a screen from the game menu (the main screen's 菜单 key unless it is open): its button at x,y. */
    static CForm openScreen(GameStart game, int x, int y, int form) {
        if (CGame.findFormById(4) == null)
            press(game, "tap 440 305", () -> CGame.findFormById(4) != null);
        press(game, "tap " + x + " " + y, () -> CGame.findFormById(form) != null);
        return CGame.findFormById(form);
    }

    /** Taps what the running guide frames (anywhere when it frames nothing) until it ends. */
    static void followGuide(GameStart game) {
        for (int i = 0; i < 20 && CGame.currentCinematic != null; i++) {
            int[] a = CCinematic.area;
            game.step(a == null ? "tap 240 160" : "tap " + (a[0] + a[2] / 2) + " " + (a[1] + a[3] / 2));
        }
    }

    // ---------------------------------------------------------------- the character and the items (J22-J29)

    /** Opens screen n of the game menu (0 角色, 1 背包, 2 技能, 3 坐骑, 4 宠物) and returns it. */
    static CForm openScreen(GameStart game, int n) {
        return openScreen(game, 130 + 110 * (n % 3), 69 + 44 * (n / 3), 20 + n);
    }

    /** Taps the center of a rect. */
    static void tap(GameStart game, int[] r) {
        game.step("tap " + (r[0] + r[2] / 2) + " " + (r[1] + r[3] / 2));
    }

    /** Taps cell i of a grid until a menu opens over it (a tap moves the cursor, one on it opens the menu); returns the menu. */
    static CMenu openItemMenu(GameStart game, CForm form, int grid, int i) {
        CGrid g = (CGrid) form.getWidgetById(grid);
        for (int k = 0; k < 3 && !(CGame.topForm().getMenu() instanceof CMenu); k++)
            tap(game, g.getBoundsArray(i));
        return (CMenu) CGame.topForm().getMenu();
    }

    /** Taps item i of the open menu (its index in the menu template); false when it is not enabled. */
    static boolean choose(GameStart game, int i) {
        int[] r = ((CMenu) CGame.topForm().getMenu()).getBoundsArray(i);
        if (r != null)
            tap(game, r);
        return r != null;
    }

    /** Whether the screen's colour at a point of the game's 480x320 is near argb (the map is drawn in RGB 565). */
    static boolean colorAt(GameStart game, int argb, int x, int y) {
        int p = game.screen.getPixel((int) (x * GameView.scale + GameView.offsetX), (int) (y * GameView.scale + GameView.offsetY));
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((p >> shift & 0xFF) - (argb >> shift & 0xFF)) > 8)
                return false;
        return true;
    }

    /** A first login: password, then the captcha's answer; returns when in game. */
    static void enterGame(GameStart game, String account) {
        waitFor(game, () -> CGame.gameState == CGame.STATE_LOGIN);
        logIn(game, account, "abc");
        waitFor(game, () -> CGame.gameState == CGame.STATE_CAPTCHA);
        answer(game, captcha(account));
        // the login's records follow its answer: in game once the player stands on the map and
        // the main screen is open
        game.await(() -> CGame.gameState == CGame.STATE_IN_GAME && Unit.player != null && Unit.player.posX != 0
                && CGame.findFormById(CGame.FORM_MAIN) != null);
    }

    // ------------------------------------------------------------------ the world (J17-J21)

    /** Taps the map and idles until the player stands still, asking the check as he walks. */
    static boolean walk(GameStart game, int x, int y, Runnable whileWalking) {
        game.touch(android.view.MotionEvent.ACTION_DOWN, x, y);
        game.frames(2);
        game.touch(android.view.MotionEvent.ACTION_UP, x, y);
        game.frames(2);
        for (int i = 0; i < 2000 && Unit.player.unitState != 0; i++) {
            whileWalking.run();
            game.idle(5);
        }
        return Unit.player.unitState == 0;
    }

    /** A field of what the game-server stand-in keeps of an account. */
    static int account(GameStart game, String name, String field) {
        try {
            Field accounts = standin.GameServer.class.getDeclaredField("accounts");
            accounts.setAccessible(true);
            Object a = ((Map<?, ?>) accounts.get(game.server)).get(name);
            Field f = a.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a unit of the map where it is drawn (a little above its feet). */
    static void tapUnit(GameStart game, Unit u) {
        game.step("tap " + ((u.posX >> 8) - CGame.cameraX) + " " + ((u.posY >> 8) - CGame.cameraY - 10));
    }

    /** Walks the player (tapping his way) onto a point of this map, in steps the screen can show. */
    static void walkTo(GameStart game, int x, int y) {
        int map = CGame.currentMapId;
        for (int i = 0; i < 8 && CGame.currentMapId == map && (Math.abs((Unit.player.posX >> 8) - x) > 8 || Math.abs((Unit.player.posY >> 8) - y) > 8); i++) {
            int sx = Math.max(8, Math.min(472, x - CGame.cameraX)), sy = Math.max(8, Math.min(256, y - CGame.cameraY));
            walk(game, sx, sy, () -> {});
        }
    }
}
