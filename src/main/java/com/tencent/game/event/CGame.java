package com.tencent.game.event;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.Vector;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.tools.ErrMsg;

/**
 * The client's central class: main loop and state machine, input, drawing helpers, forms and
 * dialogs, login, the game-server session and the game state that the model and the widgets read.
 * States: 0 loading, 1 login screen, 2 waiting for wtlogin, 2191 captcha, 3 connecting, 7 in game.
 * Asset packs (GLLib pack format): "text" (block 0 string table), "form" (block i = form data i),
 * "menu" (block i = template data i), "table" (0 GameItem, 1 Skill, 2 SkillEntry, 3 TextEntry,
 * 4 EntityTable, 5 Codes, 6 map records, 7 sine, 8 cosine), "sprite" (block i = sprite i), "script"
 * (block i = cinematic script i), "map" (blocks 4m..4m+3 of map m: tile sizes, tiles, flags, objects).
 */
public class CGame extends GLLib {
    static final int STATE_LOADING = 0, STATE_LOGIN = 1, STATE_WAIT_LOGIN = 2, STATE_CONNECTING = 3,
            STATE_IN_GAME = 7, STATE_CAPTCHA = 2191;
    /** Form ids of the screens CGame opens itself. */
    static final int FORM_LOGIN = 0, FORM_CAPTCHA = 1, FORM_MAIN = 2, FORM_EXIT = 3;
    static final int FORM_REWARDS = 45;
    /** The world's forms: another player tapped on the map (Unit.pickItem), the map view. */
    static final int FORM_PLAYER = 10, FORM_MAP = 11;
    /**
     * Event codes (CEvent type 100) that CGame acts on; the args follow the code, as many as
     * CEvent reads for that code. Login (account box id, password box id), captcha (answer box
     * id), open form / menu (id), side menu (a menu item's submenu, item flag 8: template id; CMenu
     * sets the menu's edge x, the item's top y and the side, 1 left or 2 right), request (action,
     * a, b, c), mode (0 container, 1 shop, 2 trade, 3 store, 4 map, 5 player info; value), open url
     * (extra string, else pageUrl), share (0 friends, 1 timeline). Any other code goes to the
     * server as an event.
     */
    static final int EV_LOGIN = 18, EV_CAPTCHA = 2, EV_CLOSE = 1, EV_SIDE_MENU = 3, EV_OPEN_FORM = 4, EV_EXIT = 5,
            EV_REQUEST = 149, EV_OPEN_URL = 7, EV_QUICK_LOGIN = 8, EV_OPEN_MENU = 13, EV_MODE = 104, EV_SHARE = 23;
    /** The main screen's auto key: auto mode on or off. */
    static final int EV_AUTO = 2030;
    /**
     * Message codes of the game-server session. Every message starts with u16 length (itself
     * included), u16 code and u16 sequence, big-endian; TCP.send puts its u16 length before each
     * packet sent. Out: 1000 login (u16 n, account), 1001 event (u16 id, u8 n, n ints), 1002 chat
     * (u8 channel, u16 n, text), 1003 request (u16 action, 3 ints). In: 1000 login (u8 result,
     * u8 channels, int server seconds); 1100/1101/1102 player/inspected/pet character sections
     * (u8 section id + that reader's bytes, repeated); 1200 score section (u8 section +
     * readSection); 1300 team (u8 n, n x (int id, u8 len, name)); 1301 friends (u8 0) or
     * blacklist (u8 1), then u8 n, n x (u8 len, name); 2000 map (u16 scene, u16 map, u16 spawn);
     * 3000 unit (u8 n, n ints for MapLayer.addObject); 3001 unit data (u16 type +
     * Unit.readTypeData); 3002 unit gone (u16 type, int id); 4000 items (u8 pack + readItems);
     * 6000 slot-C records (u8 n, n x (u8 slot, readItem)); 7000 text (u8 kind, u16 n, UTF-8).
     */
    static final int MSG_LOGIN = 1000, MSG_EVENT = 1001, MSG_CHAT = 1002, MSG_REQUEST = 1003,
            MSG_CHARACTER = 1100, MSG_SECTION = 1200, MSG_TEAM = 1300, MSG_FRIENDS = 1301,
            MSG_MAP = 2000, MSG_UNIT_ADD = 3000,
            MSG_UNIT_DATA = 3001, MSG_UNIT_REMOVE = 3002, MSG_ITEM = 4000, MSG_BAG_ITEM = 6000,
            MSG_MESSAGE = 7000;
    /**
     * Social (tasks, scripts, team, friends, guild, chat). In: 1002 chat on its channel (u8
     * channel, u16 n, UTF-8 text) -> postMessage; 8000 task (u8 0 + a task record as readQuests
     * has it: added, or put in place of the task of its id; u8 1 + int id: removed); 8001 pending
     * move to a task's target (u8 map, u16 x, u16 y, u16 target, u16 unit type, -1 for a plain
     * walk). Forms 40 tasks, 41 team, 42 friends, 43 guild, 44 chat, 45 task rewards.
     */
    static final int MSG_TASK = 8000, MSG_MOVE = 8001;
    /**
     * Social events (args): fill (kind, widget id: a list's rows, a label's text, a grid's items,
     * see fill), row request (action, list id: the selected row's two ints go with the request),
     * box request (action, text box id: the account number typed goes with it), chat (channel,
     * text box id).
     */
    static final int EV_FILL = 451, EV_ROW_REQUEST = 543, EV_BOX_REQUEST = 550, EV_CHAT = 406;
    static final long APP_ID = 0x20000701L, SUB_APP_ID = 1L;
    static final int SIG_MAP = 0x1E;
    static final int SCREEN_W = 480, SCREEN_H = 320;

    // lifecycle
    static boolean running;
    static boolean inGame;
    static boolean paused;
    static int gameState = -1;
    static int stateTimer;
    static int loadStep;
    static long lastFrame;
    static boolean recommendSecurityApp = true;
    static int gameMode;

    // input
    static boolean touchMode = true;
    static boolean pressSeen;
    static boolean releaseSeen;

    // drawing
    static Graphics bufferGraphics;
    static Image bufferImage;
    static CFont[] fonts;
    static ASprite[] sprites;
    static ASprite[] spriteBank;
    static ASprite[] effectSprites;
    static ASprite chainSprite;
    static ASprite defaultSprite;
    static int panelColor = 0xA0000000;
    static int[] tempRect = new int[4];
    static int[] tempPoint = new int[2];
    static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFFFFFF00, 0xFF000000, 0xFF00FF00, 0xFF000000,
            0xFFFF4040, 0xFF000000, 0xFF40A0FF, 0xFF000000, 0xFFFF9000, 0xFF000000, 0xFFB0B0B0, 0xFF000000,
            0xFFC060FF, 0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFF40FFFF, 0xFF000000, 0xFFFFC0C0, 0xFF000000,
            0xFF808080, 0xFF000000, 0xFF60FF60, 0xFF000000, 0xFFFFD700, 0xFF000000, 0xFF8080FF, 0xFF000000};

    // forms, dialogs, hints
    static Vector forms = new Vector();
    static Vector closedForms = new Vector();
    static int formCount;
    static int nextCursor = 1;
    static SoftKeyBoard inputPanel;
    static android.app.Dialog dialog;
    static TiledSpriteLayer gameScene;
    static boolean refreshFocus;
    static boolean listCellInited;
    static int listCellScrollStep, listCellAnchor, listCellWidth, listCellX;
    static Vector[] listData = new Vector[8];
    static String[] suggestions = new String[3];
    static int[] suggestionWidths = new int[3];
    static int[] boxEventArgs = new int[16];
    static int[][] checkBoxOptions = new int[16][3];
    static int pendingIndex = -1;
    static String msgTitle, msgText, msgLeft, msgRight;
    static int msgType;
    static Vector msgQueue = new Vector();
    static String hintText;
    static int hintPos, hintTimer;
    static String tipText;
    static int tipX, tipY, tipTimer;
    static CForm tipForm;
    static int dialogId = -1;
    static int pendingDialog = -1;
    static Object[] dialogAction;
    static int linkIndex;
    static Vector links = new Vector();
    static Vector eventQueue = new Vector();
    static Vector chatLog = new Vector();

    // login and network
    static String account = "";
    static String password = "";
    static WUserSigInfo sigInfo;
    static byte[] captchaData;
    static Image captchaImage;
    static boolean captchaAnswered;
    static String[] serverAddresses = new String[3];
    static int serverIndex;
    static int connectionMode = 1;
    static String serverUrl;
    /** The activity page that an open-url event naming no address opens; the host may point it elsewhere. */
    static String pageUrl = "http://game.example/act/index.html";
    static TCP tcp;
    static boolean loggedIn;
    static boolean gameServerOn;
    static int channelCount;
    static Object packetContext = new int[1];
    static byte[] recvBuffer = new byte[2048];
    static long baseSeconds;
    static long baseMillis;
    static int[] moveSteps = new int[64];
    static int moveCount;

    public CGame(Object a, Object b, Context context, Handler handler) {
        appContext = context;
        GLLib.handler = handler;
        initOnce();
        screenGraphics = new Graphics();
        forms = new Vector();
        formCount = 0;
        running = false;
        gameState = -1;
        setState(STATE_LOADING);
    }

    // ------------------------------------------------------------------ main loop and states

    static void preUpdate() {
        long now = currentTimeMillis();
        frameTime = lastFrame == 0 ? 62 : (int) Math.min(250, now - lastFrame);
        lastFrame = now;
        frameStartTime = now;
        applyInput();
        if (isPressActive()) pressSeen = true;
        releaseSeen = isReleaseActive();
        CWidget.captureTouch();
    }

    public void update() {
        if (nextState != currentState) applyState();
        stateTimer += frameTime;
        switch (gameState) {
            case STATE_LOADING:
                if (loadResources()) setState(STATE_LOGIN);
                return;
            case STATE_CONNECTING:
                if (stateTimer > 10000 && !isConnected()) {
                    if (tcp != null) tcp.shutdown();
                    tcp = null;
                    showMessage(getText(2520));
                    setState(STATE_LOGIN);
                }
                break;
            default:
                break;
        }
        readMessages();
        if (hintTimer > 0) hintTimer -= frameTime;
        if (tipTimer > 0) tipTimer -= frameTime;
        if (msgText != null) {
            updateMessageBox();
            return;
        }
        boolean keyboard = inputPanel != null && inputPanel.isActive();
        if (keyboard) inputPanel.handleInput();
        handleEvents();
        if (exitMenuRequested) {
            exitMenuRequested = false;
            if (findFormById(FORM_EXIT) == null) openForm(0, (short) FORM_EXIT);
            clearInput();
        }
        if (gameState == STATE_IN_GAME && world != null) {
            if (!paused) {
                Task.firePending();
                world.update();
                Unit.updateTarget();
                Unit.tickCooldownPool();
                if (nearbyTrigger != -1) useSwitchPoint();
                autoHunt();
                updateLoopSound();
                followCamera();
            }
            if (cooldownTime > 0) cooldownTime = Math.max(0, cooldownTime - frameTime);
            if (boostTimer > 0) boostTimer = Math.max(0, boostTimer - frameTime);
        }
        if (currentCinematic != null) currentCinematic.update();
        CForm top = topForm();
        if (top != null && !keyboard) top.update(frameTime);
        if (top != null && top.getFormId() == FORM_MAIN && gameState == STATE_IN_GAME && world != null) updateMapInput();
    }

    static void postUpdate() {
        for (int i = 0; keyStates != null && i < keyStates.length; i++) {
            if (pendingReleases[i] != 0) {
                keyStates[i] = 0;
                pendingReleases[i] = 0;
            } else if (keyStates[i] == 1) keyStates[i] = 2;
        }
        if (releaseSeen) {
            clearPointerState();
            releaseSeen = false;
        }
        if (pendingTouchEnd != -9999 && pressSeen) {
            instance.onPointerReleased(pendingTouchEnd >> 16, (short) pendingTouchEnd);
            pendingTouchEnd = -9999;
        }
        for (int i = closedForms.size() - 1; i >= 0; i--) {
            CForm f = (CForm) closedForms.elementAt(i);
            if (inputPanel != null && inputPanel.isActive() && forms.lastElement() == f) continue;
            closedForms.removeElementAt(i);
            forms.removeElement(f);
            f.destroy();
        }
        formCount = forms.size();
        frameCount++;
        tickCount++;
    }

    static void setCanvas(Canvas c) {
        screenGraphics.setCanvas(c);
    }

    public void paint() {
        Graphics g = screenGraphics;
        resetClip(g);
        switch (gameState) {
            case STATE_LOADING:
                fillRect(g, 0, 0, SCREEN_W, SCREEN_H, 0xFF000000);
                fillRect(g, 90, 200, 300, 10, 0xFF404040);
                fillRect(g, 90, 200, 300 * loadStep / 12, 10, 0xFF40C040);
                if (fonts != null) drawText(g, fonts[0], 0, getText(0), 240, 180, 33, false);
                return;
            case STATE_IN_GAME:
                if (world != null) {
                    fillRect(g, 0, 0, SCREEN_W, SCREEN_H, 0xFF000000);
                    world.render(g);
                    resetClip(g);
                    paintTransition(g);
                } else fillRect(g, 0, 0, SCREEN_W, SCREEN_H, 0xFF203040);
                break;
            default:
                fillRect(g, 0, 0, SCREEN_W, SCREEN_H, 0xFF102030);
                break;
        }
        for (int i = 0; i < forms.size(); i++) {
            CForm f = (CForm) forms.elementAt(i);
            if (closedForms.contains(f)) continue;
            f.draw(g);
            resetClip(g);
        }
        if (gameState == STATE_CAPTCHA && captchaImage != null) {
            g.drawImage(captchaImage, 240 - (captchaImage.getWidth() >> 1), 60, 0);
        }
        if (inputPanel != null && inputPanel.isActive()) inputPanel.draw(g);
        if (currentCinematic != null) CCinematic.paint(g);
        if (tipTimer > 0 && tipText != null) drawBubble(g, tipText, 0, 0, tipX, tipY, null);
        if (hintTimer > 0 && hintText != null) drawBubble(g, hintText, 300, 0, 90, hintPos == 3 ? 40 : 250, null);
        if (msgText != null) paintMessageBox(g);
    }

    static void setState(int s) {
        nextState = s;
        if (instance == null || gameState < 0) applyState();
    }

    private static void applyState() {
        previousState = gameState;
        gameState = currentState = nextState;
        stateTimer = 0;
        switch (gameState) {
            case STATE_LOADING:
                loadStep = 0;
                break;
            case STATE_LOGIN:
                inGame = false;
                if (findFormById(FORM_LOGIN) != null) break;
                closeAllForms();
                byte[] rec = readRecord("account");
                if (rec != null) account = decodeUtf8(rec, 0, rec.length);
                CForm f = openForm(0, (short) FORM_LOGIN);
                CWidget box = f != null ? f.findWidgetByType(4) : null;
                if (box != null && !isEmpty(account)) ((CTextBox) box).setText(account);
                break;
            case STATE_CAPTCHA:
                captchaAnswered = false;
                if (findFormById(FORM_CAPTCHA) == null) openForm(0, (short) FORM_CAPTCHA);
                break;
            case STATE_CONNECTING:
                closeAllForms();
                connect();
                break;
            case STATE_IN_GAME:
                inGame = true;
                closeAllForms();
                getFormData(FORM_EXIT);
                openForm(0, (short) FORM_MAIN);
                break;
            default:
                break;
        }
    }

    /**
     * One loading step per frame: string table, fonts, sprites, tables, trigonometry, the soft
     * keyboard and the off-screen buffer. Returns true when all are done.
     */
    static boolean loadResources() {
        switch (loadStep++) {
            case 0:
                try { loadStringTable("text", 0); } catch (Exception e) { clearStringTables(); }
                break;
            case 1:
                fonts = new CFont[3];
                int[] sizes = {16, 12, 20};
                for (int i = 0; i < 3; i++) fonts[i] = new CFont(COLORS, Font.create(0, i == 2 ? 1 : 0, sizes[i]));
                CWidget.initPalette();
                break;
            case 2:
                sprites = new ASprite[64];
                spriteCache.clear();
                for (int i = 0; i < 16; i++) requestSprite(i, -1);  // the UI banks; others on demand
                spriteBank = sprites;
                // the floating numbers and words of every effect variant (Unit 10005 kinds 2-6)
                effectSprites = new ASprite[8];
                java.util.Arrays.fill(effectSprites, sprites[7]);
                defaultSprite = getSpriteVariant(16, 0);  // a character before its look is known
                chainSprite = sprites[9];  // the pets: palette p draws its body (module 0) as module p
                for (int p = 0; chainSprite != null && p < 4; p++) chainSprite.setPalette(p, new byte[] {0, 0, (byte) p, 0});
                CFont.setSprites(sprites, null);
                break;
            case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                byte[] t = readPackBlock("table", loadStep - 4);
                if (t == null) break;
                switch (loadStep - 4) {
                    case 0: GameItem.load(t); break;
                    case 1: Skill.load(t); break;
                    case 2: SkillEntry.load(t); break;
                    case 3: TextEntry.load(t); break;
                    case 4: EntityTable.load(t); break;
                    case 5: Codes.load(t); break;
                    default:
                        MapLayer.loadData(t);
                        try { loadTables("table", 7, 8); } catch (Exception e) { }
                        break;
                }
                break;
            case 10:
                // the map's tile ring (TiledSpriteLayer) is a tile wider and higher than the screen
                bufferImage = Image.createMutable(SCREEN_W + 32, SCREEN_H + 32);
                bufferGraphics = bufferImage.getGraphics();
                inputPanel = new SoftKeyBoard();
                requestSprite(8, -1);
                if (sprites[8] != null) inputPanel.init();
                // sprite 5's animations 0 and 1: the target cursor and the badge over names
                Unit.cursor = new AnimationPlayer(sprites[5], 0, 0);
                Unit.cursor.playLoop(0);
                Unit.healthBar = new AnimationPlayer(sprites[5], 0, 0);
                Unit.healthBar.playLoop(1);
                break;
            case 11:
                new ConfigFetcher().start();
                break;
            default:
                return true;
        }
        return false;
    }

    /** A block of an asset pack, or null when the pack or block is missing. */
    static byte[] readPackBlock(String pack, int block) {
        try {
            loadResource(pack);
            byte[] d = readBlock(block);
            return d != null && d.length > 0 ? d : null;
        } catch (Exception e) {
            closeStream();
            return null;
        }
    }

    // ------------------------------------------------------------------ input

    /**
     * Keys and touches come on the view's thread while the render loop runs a frame: they queue
     * (0 key down, 1 key up, 2 press, 3 release, 4 drag, with the key or x and y) and preUpdate
     * applies them before the frame's update, so none lands between update and postUpdate.
     */
    static final int[] inputQueue = new int[96];
    static int inputCount;

    static void queueInput(int kind, int a, int b) {
        synchronized (inputQueue) {
            if (inputCount + 3 > inputQueue.length) return;
            inputQueue[inputCount++] = kind;
            inputQueue[inputCount++] = a;
            inputQueue[inputCount++] = b;
        }
    }

    static void applyInput() {
        synchronized (inputQueue) {
            for (int i = 0; i < inputCount; i += 3) {
                int a = inputQueue[i + 1], b = inputQueue[i + 2];
                switch (inputQueue[i]) {
                    case 0: keyStates[a] = 1; pendingReleases[a] = 0; touchMode = false; break;
                    case 1: if (keyStates[a] == 1) pendingReleases[a] = 1; else keyStates[a] = 0; break;
                    case 2: instance.onPointerPressed(a, b); pressSeen = false; pendingTouchEnd = -9999; touchMode = true; break;
                    case 3: if (!pressSeen) pendingTouchEnd = (a << 16) | (b & 0xFFFF); else instance.onPointerReleased(a, b); break;
                    default: ((CGame) instance).dragged(a, b);
                }
            }
            inputCount = 0;
        }
    }

    static void keyPressed(int code, KeyEvent e) {
        byte k = getKeyCode(code);
        if (k <= 0 || keyStates == null) return;
        queueInput(0, k, 0);
    }

    static void keyReleased(int code, KeyEvent e) {
        byte k = getKeyCode(code);
        if (k <= 0 || keyStates == null) return;
        queueInput(1, k, 0);
    }

    public void pointerPressed(int x, int y) {
        queueInput(2, x, y);
    }

    public void pointerReleased(int x, int y) {
        queueInput(3, x, y);
    }

    @Override
    protected void onPointerDragged(int x, int y) {
        queueInput(4, x, y);
    }

    void dragged(int x, int y) {
        super.onPointerDragged(x, y);
    }

    static void pressKey(int k) {
        if (keyStates == null) return;
        keyStates[k] = 1;
        pendingReleases[k] = 1;
    }

    static void resetPointer() {
        resetAllPointers();
        pendingTouchEnd = -9999;
        CWidget.clearTouch();
    }

    static void consumeTouch() {
        clearPointerState();
        CWidget.clearTouch();
    }

    static void clearInput() {
        clearKeyStates();
        resetPointer();
    }

    static boolean hasPendingInput() {
        return findPressedKey() >= 0 || isReleaseActive();
    }

    static boolean isTouchMode() {
        return touchMode;
    }

    static void notifyTouch() {
        touchMode = true;
        tipTimer = 0;
    }

    /** Digit of the number key pressed this frame, -1 for none; 2/4/5/6/8 are the direction keys. */
    static int getNumberKeyIndex() {
        int k = findPressedKey();
        final int[] digit = {-1, -1, -1, -1, -1, -1, 0, 1, -1, 3, -1, -1, -1, 7, -1, 9};
        return k >= 0 && k < digit.length ? digit[k] : -1;
    }

    /** Screen rect of soft key i: 0 left, 1 right, 2 centre, 3..6 up/down/left/right, 7..11 digits. */
    static int[] getKeyRect(int i) {
        int[] r = new int[4];
        switch (i) {
            case 0: r[0] = 0; r[1] = SCREEN_H - 30; r[2] = 70; r[3] = 30; break;
            case 1: r[0] = SCREEN_W - 70; r[1] = SCREEN_H - 30; r[2] = 70; r[3] = 30; break;
            case 2: r[0] = 200; r[1] = SCREEN_H - 30; r[2] = 80; r[3] = 30; break;
            default: r[0] = 40 * (i - 3) + 80; r[1] = SCREEN_H - 70; r[2] = 40; r[3] = 40; break;
        }
        return r;
    }

    // ------------------------------------------------------------------ forms

    static byte[][] formData = new byte[120][];
    static byte[][] templateData = new byte[89][];

    static byte[] getFormData(int id) {
        if (id < 0 || id >= formData.length) return null;
        if (formData[id] == null) formData[id] = readPackBlock("form", id);
        return formData[id];
    }

    static byte[] getTemplateData(int id) {
        if (id < 0 || id >= templateData.length) return null;
        if (templateData[id] == null) templateData[id] = readPackBlock("menu", id);
        return templateData[id];
    }

    /** The top form that is not closed, or null. */
    static CForm topForm() {
        for (int i = forms.size() - 1; i >= 0; i--) {
            CForm f = (CForm) forms.elementAt(i);
            if (!closedForms.contains(f)) return f;
        }
        return null;
    }

    /**
     * Opens form id (kind 0) or menu template id (kind 1) above the others. A menu belongs to the
     * top form (its parent cursor is that form's cursor, its parent widget id the focused widget's id).
     */
    static CForm openForm(int kind, short id) {
        CForm parent = kind == 0 ? null : topForm();
        if (parent != null) noteSelection(parent);
        return openForm(kind, id, parent != null ? parent.getCursor() : -1, parent != null ? parent.getFocusId() : -1);
    }

    /** openForm, a menu template on the given form (its cursor) and widget. */
    static CForm openForm(int kind, short id, int root, int param) {
        CForm f;
        if (kind == 0) {
            if (getFormData(id) == null) return null;
            f = new CForm(id, player, player);
        } else {
            if (getTemplateData(id) == null) return null;
            f = new CForm(id, root, param, null);
        }
        f.setCursor(nextCursor++);
        forms.addElement(f);
        formCount = forms.size();
        f.sendOpenMessage();
        if (kind == 0 && id == FORM_MAP) openMapView(f);
        fillForm(f);
        return f;
    }

    /** Shows again a form that closeForm hid (the soft keyboard hides its form while it shows). */
    static CForm openForm(int cursor) {
        for (int i = 0; i < forms.size(); i++) {
            CForm f = (CForm) forms.elementAt(i);
            if (f.getCursor() == cursor) {
                closedForms.removeElement(f);
                f.sendOpenMessage();
                return f;
            }
        }
        return null;
    }

    /** Hides the form at once; postUpdate destroys it unless the soft keyboard keeps it. */
    static void closeForm(int cursor) {
        CForm f = getForm(cursor);
        if (f == null) return;
        closedForms.addElement(f);
        f.sendCloseMessage();
    }

    static void closeAllForms() {
        for (int i = forms.size() - 1; i >= 0; i--) {
            CForm f = (CForm) forms.elementAt(i);
            f.sendCloseMessage();
            f.destroy();
        }
        forms.removeAllElements();
        closedForms.removeAllElements();
        formCount = 0;
    }

    /** Also asked on the UI thread (render message 7, CTextEdit), so it walks a copy of the list. */
    static CForm getForm(int cursor) {
        Object[] a = forms.toArray();
        for (int i = a.length - 1; i >= 0; i--) {
            CForm f = (CForm) a[i];
            if (f.getCursor() == cursor && !closedForms.contains(f)) return f;
        }
        return null;
    }

    static CForm findFormById(int formId) {
        for (int i = forms.size() - 1; i >= 0; i--) {
            CForm f = (CForm) forms.elementAt(i);
            if (f.getType() == 0 && f.getFormId() == formId && !closedForms.contains(f)) return f;
        }
        return null;
    }

    static CWidget findWidget(int formCursor, int widgetId) {
        CForm f = getForm(formCursor);
        return f != null ? f.getWidgetById(widgetId) : null;
    }

    static void onFormClosed(int cursor, int formId) {
        if (tipForm != null && tipForm.getCursor() == cursor) {
            tipForm = null;
            tipTimer = 0;
        }
        if (formId == FORM_CAPTCHA && !captchaAnswered) captchaImage = null;
        if (formId == FORM_CAPTCHA && !captchaAnswered && gameState == STATE_CAPTCHA) setState(STATE_LOGIN);
    }

    static boolean isFocusEventEnabled() {
        return true;
    }

    /** Focus moved: the focused widget's anchor is the pending selection of menus opened now. */
    static void onFocusChange(boolean gained, CForm form, CWidget widget) {
        if (gained) pendingIndex = widget.getAnchor();
        else pendingIndex = -1;
        tipTimer = 0;
    }

    static int getPendingIndex() {
        return pendingIndex;
    }

    static Character getKeys(int layout) {
        return layout == 1 && characterInfo != null ? characterInfo : player;
    }

    static Character getDefaultKeys() {
        return player;
    }

    static void loadSlotItems(Character character) {
        slotItems = Character.bagItems;
    }

    static void beforeMenuAction() {
        tipTimer = 0;
        clearKeyStates();
    }

    static void beforeAlternateMenuAction() {
        beforeMenuAction();
        pendingIndex = -1;
    }

    static boolean canEnterList() {
        return msgText == null && (inputPanel == null || !inputPanel.isActive());
    }

    /** Box ids 0..15: 0 hides the box, 1 sends event 1123 and 2 sends select event 30. */
    static int getBoxAction(int boxId) {
        return boxId <= 0 ? 0 : boxId == 1 ? 1 : 2;
    }

    static int getBoxIndex(int boxId) {
        return boxId & 15;
    }

    /** The row of the guide's list item on form 30 (slot table 0), -1 if none. */
    static int indexOfItem(int value) {
        if (slotTable == null || slotTable[0] == null) return -1;
        for (int i = 0; i < slotTable[0].length; i++) if (slotTable[0][i] != null && slotTable[0][i][0] == value) return i;
        return -1;
    }

    static void refreshPanel(int id) {
        for (int i = 0; i < forms.size(); i++) {
            CForm f = (CForm) forms.elementAt(i);
            if (f.getFormId() == id) f.resetAppear();
        }
    }

    static void refreshHud() {
        refreshPanel(FORM_MAIN);
    }

    /** Opens panel form id (placed at x,y by its own layout) unless it is open already. */
    static void showPanel(int id, int x, int y) {
        if (findFormById(id) == null) openForm(0, (short) id);
    }

    /** Sends a message to the UI thread: 5 shows all native edits, 6 hides them, 9 opens url. */
    static void sendUiMessage(int type, String url) {
        if (GLLib.handler == null) return;
        Message msg = GLLib.handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("msg_type", type);
        if (url != null) data.putString("msg_url", url);
        msg.setData(data);
        GLLib.handler.sendMessage(msg);
    }

    // ------------------------------------------------------------------ exit menu

    static boolean exitMenuRequested;

    /** Asked on the UI thread: only the cached form data is looked at. */
    static boolean hasInGameExitMenu() {
        return gameState == STATE_IN_GAME && formData[FORM_EXIT] != null;
    }

    /** Render message 8 (Back), on the UI thread: the next update opens the exit menu. */
    static void handleUiEvent() {
        exitMenuRequested = true;
    }

    // ------------------------------------------------------------------ message boxes, dialogs, hints

    static String getSoftKey(int id) {
        return getText(2500 + id);
    }

    static void showMessage(Object title, String text, String left, String right) {
        if (text == null) return;
        if (msgText != null) {
            msgQueue.addElement(new Object[] {title, text, left, right});
            return;
        }
        msgTitle = title != null ? title.toString() : null;
        msgText = text;
        msgLeft = left;
        msgRight = right;
        sendUiMessage(6, null);
    }

    static void showMessage(int type, String text) {
        msgType = type;
        showMessage(null, text, getSoftKey(8), null);
    }

    static void showMessage(String text) {
        showMessage(0, text);
    }

    static void showMessageById(int id) {
        showMessage(getText(id));
    }

    static void showMessageId(int type, int id) {
        showMessage(type, getText(id));
    }

    /** Confirm dialog: on the left key the action runs with arg; leftKey and rightKey are the soft key ids. */
    static void showDialog(String title, String text, String arg, int leftKey, int rightKey, Object action, boolean c) {
        dialogAction = new Object[] {action, arg};
        showMessage(title, text, getSoftKey(leftKey), getSoftKey(rightKey));
    }

    /** A message of a type with text textId; dialogId keeps the last one for the guide (command 123). */
    static void showDialog(int type, int textId) {
        dialogId = textId;
        showMessage(type, getText(textId));
    }

    static void showDialog(int textId) {
        pendingDialog = -1;
        showDialog(0, textId);
    }

    static void updateMessageBox() {
        boolean tap = getReleaseX() >= 0;
        boolean left = isKeyPressed(5) || isKeyPressed(18) || tap && getReleaseX() < 240;
        boolean right = isKeyPressed(19) || tap && getReleaseX() >= 240;
        if (!left && !right) return;
        Object[] action = dialogAction;
        dialogAction = null;
        msgText = null;
        clearInput();
        if (left && action != null) runAction(action[0], (String) action[1]);
        if (!msgQueue.isEmpty()) {
            Object[] m = (Object[]) msgQueue.elementAt(0);
            msgQueue.removeElementAt(0);
            showMessage(m[0], (String) m[1], (String) m[2], (String) m[3]);
        } else sendUiMessage(5, null);
    }

    static void paintMessageBox(Graphics g) {
        if (fonts == null) return;
        CFont f = fonts[0];
        String text = f.wrapText(msgText, 320);
        f.prepareMetrics(text);
        int h = CFont.getTextHeight() + (msgTitle != null ? 56 : 36);
        int y = 160 - (h >> 1);
        fillPanel(g, 0, 0, SCREEN_W, SCREEN_H, 0x80000000);
        fillRect(g, 70, y, 340, h, 0xFF203050);
        drawRect(g, 70, y, 339, h - 1, 0xFFC0C0FF);
        int ty = y + 8;
        if (msgTitle != null) {
            drawText(g, f, 2, msgTitle, 240, ty, 17, false);
            ty += 20;
        }
        drawText(g, f, 0, text, 240, ty, 17, false);
        if (msgLeft != null) drawText(g, f, 0, msgLeft, 80, y + h - 4, 36, false);
        if (msgRight != null) drawText(g, f, 0, msgRight, 400, y + h - 4, 40, false);
    }

    /** Builds the callback a confirm dialog runs: {id, data}. */
    static Object createAction(int actionId, Vector data) {
        return new Object[] {new Integer(actionId), data};
    }

    static void runAction(Object action, String arg) {
        if (!(action instanceof Object[])) return;
        Object[] a = (Object[]) action;
        int id = ((Integer) a[0]).intValue();
        Vector data = (Vector) a[1];
        if (id == 1601) {
            int value = arg != null && arg.length() > 0 ? Integer.parseInt(arg) : 0;
            ((Skill) data.elementAt(0)).use(null, false, false, value);
        } else sendEvent(id, data);
    }

    static void showHint(int pos, String text) {
        hintPos = pos;
        hintText = text;
        hintTimer = 3000;
    }

    static void showTextTip(String text, int x, int y, CForm form) {
        tipText = text;
        tipX = x;
        tipY = y;
        tipForm = form;
        tipTimer = 3000;
    }

    static void showGain(int amount, String label) {
        showHint(0, label + " +" + amount);
    }

    /** A line in the chat (the chat list and the main screen's chat line); channel 2 is also a hint. */
    static void postMessage(int channel, String text) {
        logMessage(text);
        if (channel == 2) showHint(3, text);
    }

    static void logMessage(String text) {
        chatLog.addElement(text);
        if (chatLog.size() > 50) chatLog.removeElementAt(0);
        refill(FILL_CHAT, FILL_CHAT_LINE);
    }

    /** Sends the line typed in a text box on a channel (1002) and empties the box; an empty line is not sent. */
    static void sendChat(int channel, CForm form, int box) {
        String text = widgetText(form, box).trim();
        if (isEmpty(text)) {
            showHint(0, getText(3202));
            return;
        }
        links.removeAllElements();
        linkIndex = 0;
        if (isConnected()) {
            byte[] t = text.getBytes();
            byte[] p = createPacket(packetContext, 9 + t.length, MSG_CHAT);
            writeByteBE(p, 6, (byte) channel);
            writeShortBE(p, 7, (short) t.length);
            System.arraycopy(t, 0, p, 9, t.length);
            sendPacket(p);
        }
        CTextBox w = (CTextBox) form.getWidgetById(box);
        w.setText("");
        w.sendTextMessage();
    }

    /** Takes a chat link slot for an item or skill (3 per line); linkIndex is the slot's number. */
    static boolean canLinkEntity(Page e) {
        if (e == null || links.size() >= 3) return false;
        links.addElement(e);
        linkIndex = links.size();
        return true;
    }

    /** Releases the link slot taken last. */
    static void clearLink() {
        if (!links.isEmpty()) links.removeElementAt(links.size() - 1);
        linkIndex = links.size();
    }

    // ------------------------------------------------------------------ events

    static void postEvent(int focus, int cursor, Vector event) {
        eventQueue.addElement(new Object[] {new Integer(focus), new Integer(cursor), event});
    }

    static boolean hasPendingEvent() {
        return !eventQueue.isEmpty();
    }

    static void handleEvents() {
        while (!eventQueue.isEmpty()) {
            Object[] e = (Object[]) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);
            eventWidget = ((Integer) e[1]).intValue();
            dispatchEvent(((Integer) e[0]).intValue(), (Vector) e[2]);
        }
    }

    static int eventArg(Vector v, int i) {
        return i < v.size() && v.elementAt(i) instanceof Integer ? ((Integer) v.elementAt(i)).intValue() : 0;
    }

    static String widgetText(CForm f, int id) {
        CWidget w = f != null ? f.getWidgetById(id) : null;
        return w instanceof CTextBox ? ((CTextBox) w).getText() : "";
    }

    /** One posted CEvent: [code, args..., extra]. */
    static void dispatchEvent(int formCursor, Vector v) {
        CForm form = getForm(formCursor);
        switch (eventArg(v, 0)) {
            case EV_LOGIN:
                account = widgetText(form, eventArg(v, 1)).trim();
                password = widgetText(form, eventArg(v, 2));
                login();
                break;
            case EV_QUICK_LOGIN:
                quickLogin();
                break;
            case EV_CAPTCHA:
                String answer = widgetText(form, eventArg(v, 1)).trim();
                if (QQXL.wtloginHelper == null) break;
                captchaAnswered = true;
                captchaImage = null;
                if (form != null) closedForms.addElement(form);
                // at once: the answer (on the main thread) may come before the next frame, and a new
                // captcha's state would then equal the current one and open no form
                setState(STATE_WAIT_LOGIN);
                applyState();
                QQXL.wtloginHelper.CheckPictureAndGetSt(account, answer.getBytes(), sigInfo);
                break;
            case EV_CLOSE:
                closeForm(formCursor);
                break;
            case EV_SIDE_MENU:
                CForm side = openForm(1, (short) eventArg(v, 1), formCursor, eventWidget);
                CWidget sideMenu = side != null ? side.getMenu() : null;
                if (sideMenu instanceof CMenu) {
                    ((CMenu) sideMenu).setMode(eventArg(v, 4));
                    sideMenu.setX(eventArg(v, 4) == 1 ? eventArg(v, 2) - ((CMenu) sideMenu).getMenuWidth() : eventArg(v, 2));
                    sideMenu.setY(eventArg(v, 3));
                }
                break;
            case EV_OPEN_FORM:
                openForm(0, (short) eventArg(v, 1));
                break;
            case EV_OPEN_MENU:
                openForm(1, (short) eventArg(v, 1));
                break;
            case EV_EXIT:
                if (tcp != null) tcp.shutdown();
                if (appContext instanceof Activity) ((Activity) appContext).finish();
                break;
            case EV_REQUEST:
                sendRequest(eventArg(v, 1), eventArg(v, 2), eventArg(v, 3), eventArg(v, 4));
                break;
            case EV_MODE:
                int value = eventArg(v, 2);
                switch (eventArg(v, 1)) {
                    case 0: containerMode = value; break;
                    case 1: shopMode = value; break;
                    case 2: tradeMode = value != 0; break;
                    case 3: storeMode = value != 0; break;
                    case 4: mapMode = value; break;
                    default: playerInfoMode = value != 0; break;
                }
                break;
            case EV_SHARE:
                if (!(appContext instanceof QQXL)) break;
                final QQXL app = (QQXL) appContext;
                final boolean timeline = eventArg(v, 1) == 1;
                app.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!app.isWxInstalled()) showMessage(getText(2524));
                        else if (timeline) app.shareToTimeline();
                        else app.shareToFriends();
                    }
                });
                break;
            case EV_AUTO:
                toggleAutoMode();
                break;
            case EV_OPEN_URL:
                Object url = v.lastElement();
                sendUiMessage(9, url instanceof String ? (String) url : pageUrl);
                break;
            case EV_FILL:
                fill(form, eventArg(v, 1), eventArg(v, 2));
                break;
            case EV_ROW_REQUEST:
                CWidget list = form != null ? form.getWidgetById(eventArg(v, 2)) : null;
                Vector row = list instanceof CList ? ((CList) list).getSelectedItems() : null;
                if (row != null) sendRequest(eventArg(v, 1), eventArg(row, 0), eventArg(row, 1), 0);
                break;
            case EV_BOX_REQUEST:
                String number = widgetText(form, eventArg(v, 2)).trim();
                if (number.matches("\\d{1,9}")) sendRequest(eventArg(v, 1), Integer.parseInt(number), 0, 0);
                else showHint(0, getText(3201));
                break;
            case EV_CHAT:
                sendChat(eventArg(v, 1), form, eventArg(v, 2));
                break;
            case EV_OPTION:
                CWidget options = form != null ? form.getWidgetById(eventArg(v, 1)) : null;
                CWidget shown = form != null ? form.getWidgetById(eventArg(v, 2)) : null;
                if (options instanceof CCheckBox && shown instanceof CCheckBox) {
                    int[] o = checkBoxOptions[((CCheckBox) options).getFocus()];
                    o[2] = ((CCheckBox) shown).getFocus();
                    setOption(o[0], o[2] == 0);
                }
                break;
            default:
                if (eventArg(v, 0) > 4000 && eventArg(v, 0) < 5000) itemEvent(eventArg(v, 0), form);
                else sendEvent(eventArg(v, 0), v);
                break;
        }
    }

    // ------------------------------------------------------------------ login

    static void login() {
        if (isEmpty(account) || isEmpty(password) || QQXL.wtloginHelper == null) {
            showMessage(getText(2521));
            return;
        }
        writeRecord("account", account.getBytes());
        sigInfo = new WUserSigInfo();
        setState(STATE_WAIT_LOGIN);
        QQXL.wtloginHelper.GetStWithPasswd(account, APP_ID, SIG_MAP, SUB_APP_ID, password, sigInfo);
    }

    /** Logs in again with the saved signature (after a lost connection while in game, too). */
    static void quickLogin() {
        if (isEmpty(account) || QQXL.wtloginHelper == null) return;
        if (sigInfo == null) sigInfo = new WUserSigInfo();
        if (!inGame) setState(STATE_WAIT_LOGIN);
        QQXL.wtloginHelper.GetStWithoutPasswd(account, APP_ID, APP_ID, SIG_MAP, SUB_APP_ID, sigInfo);
    }

    static void showCaptcha(byte[] picture) {
        captchaData = picture;
        captchaImage = picture != null && picture.length > 0 ? Image.fromBytes(picture, 0, picture.length) : null;
        setState(STATE_CAPTCHA);
    }

    static void onLoginSuccess(String acc, WUserSigInfo sig) {
        account = acc;
        sigInfo = sig;
        loggedIn = true;
        try {
            if (appContext instanceof QQXL) ((QQXL) appContext).setUserId(Long.parseLong(acc));
        } catch (NumberFormatException e) { }
        if (inGame) connect();
        else setState(STATE_CONNECTING);
    }

    static void onLoginError(int code, ErrMsg err) {
        String text = err != null && !isEmpty(err.getMessage()) ? err.getMessage() : getText(2522) + code;
        showMessage(null, text, getSoftKey(8), null);
        if (!inGame) setState(STATE_LOGIN);
    }

    // ------------------------------------------------------------------ server and session

    static void setServerUrl(String url) {
        serverUrl = url;
    }

    /** Takes the address ConfigFetcher stored; a client waiting to connect connects now. */
    static void applyServerConfig() {
        String addr = serverAddresses[serverIndex];
        if (serverUrl == null && addr != null) serverUrl = "socket://" + addr;
        channelCount = 0;
        for (int i = 0; i < serverAddresses.length; i++) if (serverAddresses[i] != null) channelCount++;
        if (gameState == STATE_CONNECTING && tcp == null) connect();
    }

    static void connect() {
        if (serverUrl == null) return;
        if (tcp != null) tcp.shutdown();
        connectionLost = isConnectedOnce = false;
        tcp = new TCP(serverUrl);
        tcp.connect();
        byte[] a = account.getBytes();
        byte[] p = createPacket(packetContext, 8 + a.length, MSG_LOGIN);
        writeShortBE(p, 6, (short) a.length);
        System.arraycopy(a, 0, p, 8, a.length);
        sendPacket(p);
    }

    static boolean isConnected() {
        return tcp != null && tcp.running;
    }

    static boolean isGameServerOn() {
        return isConnected() && gameServerOn;
    }

    static int getChannelCount() {
        return channelCount;
    }

    /** A packet of totalSize bytes with its 6-byte header filled: u16 size, u16 code, u16 sequence. */
    static byte[] createPacket(Object ctx, int totalSize, int msgCode) {
        byte[] p = new byte[totalSize];
        writeShortBE(p, 0, (short) totalSize);
        writeShortBE(p, 2, (short) msgCode);
        int[] seq = ctx instanceof int[] ? (int[]) ctx : new int[1];
        writeShortBE(p, 4, (short) seq[0]++);
        return p;
    }

    static void sendPacket(byte[] p) {
        if (tcp != null && p != null) tcp.send(p, 0, p.length);
    }

    /**
     * Request packet: u16 action, then three ints. Actions: 20 bonus, 21 record event, 22 auto
     * slots, 23 map event, 24 team selection, 30 use skill or item (slot, value, force), 31 skill
     * of kind 5 or 59, 32 start battle, 33 end turn, 40 end script, 41 task state, 42 task done;
     * forms send others with the request event.
     */
    static void sendRequest(int action, int a, int b, int c) {
        byte[] p = createPacket(packetContext, 20, MSG_REQUEST);
        writeShortBE(p, 6, (short) action);
        writeIntBE(p, 8, a);
        writeIntBE(p, 12, b);
        writeIntBE(p, 16, c);
        sendPacket(p);
    }

    /** Event packet: u16 id, u8 count, count ints (the Integer elements of data). */
    static void sendEvent(int id, Vector data) {
        int n = 0;
        for (int i = 0; data != null && i < data.size(); i++) if (data.elementAt(i) instanceof Integer) n++;
        byte[] p = createPacket(packetContext, 9 + 4 * n, MSG_EVENT);
        writeShortBE(p, 6, (short) id);
        writeByteBE(p, 8, (byte) n);
        for (int i = 0, k = 9; data != null && i < data.size(); i++) {
            if (data.elementAt(i) instanceof Integer) k = writeIntBE(p, k, ((Integer) data.elementAt(i)).intValue());
        }
        sendPacket(p);
    }

    static void requestBonus(int id) {
        sendRequest(20, id, 0, 0);
    }

    static void recordEvent(int kind, int id) {
        sendRequest(21, kind, id, 0);
    }

    static void saveAutoSlots(int[] ids, boolean on) {
        byte[] rec = new byte[ids.length * 4 + 1];
        rec[0] = (byte) (on ? 1 : 0);
        for (int i = 0; i < ids.length; i++) writeIntBE(rec, 1 + 4 * i, ids[i]);
        writeRecord("auto", rec);
        sendRequest(22, on ? 1 : 0, ids.length > 0 ? ids[0] : -1, ids.length > 1 ? ids[1] : -1);
    }

    /** Sends the movement steps that Unit buffered (packet 12010). */
    static void flushMoves() {
        if (Unit.moveCount > 0 && gameState == STATE_IN_GAME) sendPacket(Unit.serialize());
    }

    static boolean connectionLost;

    /** Reads every complete message and hands its payload to the reader of its code. */
    static void readMessages() {
        TCP t = tcp;
        if (t == null) return;
        byte[] m;
        while (tcp == t && (m = t.receive(recvBuffer)) != null) {
            recvBuffer = m;
            int len = readUShortBE(m, 0);
            try {
                dispatch(readUShortBE(m, 2), m, 6, len);
            } catch (RuntimeException e) {
                logError("message " + readUShortBE(m, 2) + ": " + e);
            }
        }
        if (tcp != t) return;
        if (!t.running && isConnectedOnce && !connectionLost) {
            connectionLost = true;
            gameServerOn = false;
            showMessage(getText(2520));
            if (inGame) quickLogin();
        }
        if (t.running) isConnectedOnce = true;
    }

    static boolean isConnectedOnce;

    static void dispatch(int code, byte[] b, int p, int end) {
        if (code > 2000 && code < 3000 || code == MSG_UNIT_RECORD) {
            dispatchWorld(code, b, p);
            return;
        }
        if (code > 4000 && code < 5000) {
            itemMessage(code, b, p);
            return;
        }
        if (code >= MSG_CHARACTER && code < MSG_CHARACTER + 4) {
            Character c = code == MSG_CHARACTER ? player : code == MSG_CHARACTER + 1 ? characterInfo : code == MSG_CHARACTER + 2 ? petInfo : mountInfo;
            while (p < end) p = readCharacterSection(c, readUByteBE(b, p), b, p + 1);
            syncPacks();
            if (c == player) {
                countTaskItems();
                refill(FILL_TASKS, FILL_TASK, FILL_TRACKER, FILL_TEAM, FILL_FRIENDS, FILL_GUILD);
            }
            return;
        }
        switch (code) {
            case MSG_LOGIN:
                if (readUByteBE(b, p) == 0) {
                    gameServerOn = true;
                    Character.resetWorld();
                    Unit.ensurePlayer();
                    Unit.initEventLog();
                    channelCount = Math.max(channelCount, readUByteBE(b, p + 1));
                    long now = currentTimeMillis();
                    baseSeconds = readIntBE(b, p + 2) - now / 1000;
                    baseMillis = -(now % 1000);
                    setState(STATE_IN_GAME);
                } else {
                    showMessage(getText(2523));
                    tcp.shutdown();
                    tcp = null;
                    setState(STATE_LOGIN);
                }
                break;
            case MSG_SECTION:
                readSection(b, p + 1, readUByteBE(b, p));
                break;
            case MSG_TEAM:
                int members = readUByteBE(b, p++);
                teamData = new Team();
                teamData.members = new Member[members];
                memberNames = new String[members];
                for (int i = 0; i < members; i++) {
                    Member mb = teamData.members[i] = new Member();
                    mb.id = readIntBE(b, p);
                    int len = readUByteBE(b, p + 4);
                    memberNames[i] = mb.name = readString(b, p + 5, len);
                    p += 5 + len;
                }
                refill(FILL_TEAM, FILL_FRIENDS);
                break;
            case MSG_FRIENDS:
                Vector list = readUByteBE(b, p++) == 0 ? friends : blacklist;
                list.removeAllElements();
                for (int i = 0, k = readUByteBE(b, p++); i < k; i++) {
                    int len = readUByteBE(b, p++);
                    list.addElement(readString(b, p, len));
                    p += len;
                }
                refill(FILL_TEAM, FILL_FRIENDS);
                break;
            case MSG_MAP:
                enterMap((short) readUShortBE(b, p), (short) readUShortBE(b, p + 2), (short) readUShortBE(b, p + 4));
                break;
            case MSG_UNIT_ADD:
                if (world == null) break;
                int n = readUByteBE(b, p++);
                int[] rec = new int[n];
                for (int i = 0; i < n; i++, p += 4) rec[i] = readIntBE(b, p);
                Unit u = world.addObject(rec);
                if (u != null && u.type == 10000) u.state = player;
                if (u != null && u.type == 20003 && u.linkedUnit == Unit.player) petFollows(u);
                onMapObjectsUpdated();
                break;
            case MSG_UNIT_DATA:
                Unit.readTypeData(readUShortBE(b, p), b, p + 2);
                break;
            case MSG_UNIT_REMOVE:
                Unit r = world != null ? world.findObject(readUShortBE(b, p), readIntBE(b, p + 2)) : null;
                if (r != null) r.release();
                break;
            case MSG_ITEM:
                int pack = readUByteBE(b, p);
                readItems(pack == 1 ? Character.storageItems : pack == 3 ? Character.shortcuts : Character.bagItems, b, p + 1, pack, 0);
                break;
            case MSG_BAG_ITEM:
                int count = readUByteBE(b, p++);
                for (int i = 0; i < count; i++) p = readItem(Character.skillList, readUByteBE(b, p), b, p + 1);
                break;
            case MSG_CHAT:
                int channel = readUByteBE(b, p);
                postMessage(channel, "[" + getText(3205 + channel) + "]" + readString(b, p + 3, readUShortBE(b, p + 1)));
                break;
            case MSG_TASK:
                if (readUByteBE(b, p) == 1) {
                    if (Character.findTask(readIntBE(b, p + 1)) >= 0) Character.removeTask(readIntBE(b, p + 1));
                } else {
                    Task t = new Task();
                    t.readDataSection(b, t.readState(b, p + 1));
                    if (Character.findTask(t.id) >= 0) Character.removeTask(t.id);
                    Character.addTask(t);
                }
                refill(FILL_TASKS, FILL_TASK, FILL_TRACKER);
                break;
            case MSG_MOVE:
                Task.setPending(readUByteBE(b, p), readUShortBE(b, p + 1), readUShortBE(b, p + 3), readUShortBE(b, p + 5), readShortBE(b, p + 7));
                break;
            case MSG_MESSAGE:
                int type = readUByteBE(b, p);
                String text = readString(b, p + 3, readUShortBE(b, p + 1));
                if (type == 0) showMessage(text);
                else if (type == 1) showHint(0, text);
                else logMessage(text);
                break;
            default:
                break;
        }
    }

    /** Points the pack views at the packs Character keeps (Character's readers may replace them). */
    static void syncPacks() {
        bagSlots = Character.bagItems;
        storageSlots = Character.storageItems;
        padItems = Character.shortcuts;
        slotValues = Character.shortcutIds;
        keys.entities = Character.bagItems;
        if (player.equipment != null) equipSlots = player.equipment;
        refreshItemForms();
    }

    /** One section of a character message: u8 id, then what the reader of that id reads. */
    static int readCharacterSection(Character c, int id, byte[] b, int p) {
        switch (id) {
            case 0: return c.loadHeader(b, p);
            case 1: return c.readStats(b, p);
            case 2: return c.readEquipment(b, p);
            case 3: return c.readAbilities(b, p);
            case 4: return c.readTeamInfo(b, p);
            case 5: return Character.readSkillList(b, p);
            case 6: return c.readGuild(b, p);
            case 7: return Character.readFirstSection(b, p);
            case 8: return Character.readSecondSection(b, p);
            case 9: return Character.readThirdSection(b, p);
            case 10: return Character.readMapInfo(b, p);
            case 11: return Character.readBag(b, p);
            case 12: return Character.readStorage(b, p);
            case 13: return Character.readShortcutIds(b, p);
            case 14: return Character.readQuests(b, p);
            case 15: return c.readMarkers(b, p);
            case 16: return c.readGrowth(b, p);
            case 17: return c.readMount(b, p);
            case 18: return c.readShop(b, p);
            case 19: return c.readMountSlot(b, p);
            case 20: return c.readPet(b, p);
            case 21: return c.readPetAttributes(b, p);
            case 22: return c.readRide(b, p);
            case 23: return c.readRelations(b, p);
            case 24: return c.readBuffs(b, p);
            case 25: return c.readFlagBits(b, p);
            case 26: return c.readBuffIds(b, p);
            case 27: return c.readNoteAndFlags(b, p);
            case 28:
                c.resetRewards();
                p = c.readRewards(b, p);
                if (findFormById(FORM_REWARDS) == null) openForm(0, (short) FORM_REWARDS);
                return p;
            case 29:
                if (Character.findTask(readIntBE(b, p)) < 0) jumpToScript(readIntBE(b, p));
                return Character.readTaskState(b, p);
            case 30: return Character.readTaskUpdate(b, p);
            default: return b.length;
        }
    }

    /**
     * Sections 1 and 2: the left and right score lists (u8 n, n x (u8 len, name, int)); 3: range
     * and progress (3 ints); 4: NPC info display types (u8 n, n x (u16 npc, s8 type)); 5: header
     * (0, 1), footer (2, 3) or extra info (4) text (u8 index, u8 len, text).
     */
    static int readSection(byte[] b, int p, int section) {
        if (section == 4) {
            for (int i = 0, n = readUByteBE(b, p++); i < n; i++, p += 3) displayTypes.put(new Integer(readUShortBE(b, p)), new Integer(b[p + 2]));
            return p;
        }
        if (section == 5) {
            int i = readUByteBE(b, p), len = readUByteBE(b, p + 1);
            if (i >= 4) extraInfo = readString(b, p + 2, len);
            else (i < 2 ? headerTexts : footerTexts)[i & 1] = readString(b, p + 2, len);
            return p + 2 + len;
        }
        if (section == 3) {
            rangeStart = readIntBE(b, p);
            rangeEnd = readIntBE(b, p + 4);
            progress = readIntBE(b, p + 8);
            return p + 12;
        }
        int n = readUByteBE(b, p++);
        String[] names = new String[n];
        int[] scores = new int[n];
        for (int i = 0; i < n; i++) {
            int len = readUByteBE(b, p++);
            names[i] = readString(b, p, len);
            p += len;
            scores[i] = readIntBE(b, p);
            p += 4;
        }
        if (section == 1) {
            leftNames = names;
            leftScores = scores;
            leftCount = n;
        } else {
            rightNames = names;
            rightScores = scores;
            rightCount = n;
        }
        return p;
    }

    static String readString(byte[] b, int p, int len) {
        return len > 0 ? decodeUtf8(b, p, len) : "";
    }

    /** Item records, the whole pack: u8 count, then per item u8 slot, u16 id, u16 param and the item's state. */
    static int readItems(Page[] pack, byte[] b, int p, int packId, int kind) {
        clearItems(pack);
        int n = readUByteBE(b, p++);
        for (int i = 0; i < n; i++) {
            int slot = readUByteBE(b, p);
            GameItem it = new GameItem(readUShortBE(b, p + 1), readUShortBE(b, p + 3));
            p = it.readState(b, p + 5);
            if (pack != null && slot < pack.length) pack[slot] = it;
        }
        syncPacks();
        return p;
    }

    /** One record of the slot-C pack: u16 id, u16 amount. */
    static int readItem(EntityTable[] pack, int i, byte[] b, int p) {
        EntityTable e = new EntityTable(readUShortBE(b, p));
        e.lastValue = readUShortBE(b, p + 2);
        if (pack != null && i < pack.length) pack[i] = e;
        return p + 4;
    }

    /** Ability records as Character.readAbilities has them, at level lv from index start. */
    static int readAbilities(SkillEntry[] pack, byte[] b, int p, int lv, int start) {
        int n = readUByteBE(b, p++);
        for (int i = 0; i < n; i++) {
            SkillEntry a = new SkillEntry(readUShortBE(b, p), lv);
            a.bonus = readShortBE(b, p + 2);
            int attrs = readUByteBE(b, p + 4);
            p += 5;
            for (int j = 0; j < attrs; j++, p += 3) a.setEntry(readUByteBE(b, p), readUShortBE(b, p + 1));
            if (start + i < pack.length) pack[start + i] = a;
        }
        return p;
    }

    static void clearItems(Page[] a) {
        if (a != null) java.util.Arrays.fill(a, null);
    }

    static void clearIds(int[] ids) {
        if (ids != null) java.util.Arrays.fill(ids, -1);
    }

    // ------------------------------------------------------------------ text

    /**
     * Text id from the string table, "#id" when it has none. CGame's own texts: 0 loading, 2500+n
     * soft key n, 2520 no connection, 2521 account and password needed, 2522 login failed (code
     * follows), 2523 refused by the game server, 2524 WeChat missing, 2530/2531 number units,
     * 2540+n currency n, 2550+n mode n, 2560 level, 2561/2562 recruit status, 2570+n item status
     * n, 2580 stuck, 2581 task done, 2590+n value type n, 2600+ slot labels.
     */
    static String getText(int id) {
        String s = id >= 0 && id < stringCount ? GLLib.getString(id) : null;
        return s != null ? s : "#" + id;
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) return s;
        StringBuffer sb = new StringBuffer();
        int i = 0, j;
        while ((j = s.indexOf(from, i)) >= 0) {
            sb.append(s.substring(i, j)).append(to);
            i = j + from.length();
        }
        return sb.append(s.substring(i)).toString();
    }

    /** Text in colour index c (a CFont escape); flag reverts to the default colour afterwards. */
    static String colorize(String s, int c, boolean revert) {
        String e = String.valueOf(CFont.escapeChar);
        return e + (char) c + s + (revert ? e + CFont.defaultChar : "");
    }

    static String colorText(int id, int c, boolean revert) {
        return colorize(getText(id), c, revert);
    }

    /** An inline icon: sprite bank, frame, and a count drawn after it when positive. */
    static String iconText(int bank, int icon, int count) {
        String s = String.valueOf(CFont.iconChar) + (char) ((bank & 15) << 12 | (icon + 32) & 0xFF);
        return count > 0 ? s + count : s;
    }

    static String iconString(int bank, int icon) {
        return iconText(bank, icon, 0);
    }

    /** Optional text (in colour c unless c is negative), then an inline icon with its count. */
    static String formatIcon(String s, int color, boolean revert, int bank, int icon, int count) {
        return (s == null ? "" : decorateName(s, color, revert)) + iconText(bank, icon, count);
    }

    static String formatString(int id, String key, String value) {
        return replace(getText(id), key, value);
    }

    /**
     * Fills the placeholders %name, %level and %hp from a character, and %NN (two digits) with
     * the character's field text NN (Character.getFieldText, empty when it has none).
     */
    static String formatText(String s, Character c) {
        if (s == null || c == null) return s;
        s = replace(s, "%name", c.getName());
        s = replace(s, "%level", String.valueOf(c.level));
        s = replace(s, "%hp", String.valueOf(c.getHp()));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length() && java.lang.Character.isDigit(s.charAt(i + 1)) && java.lang.Character.isDigit(s.charAt(i + 2))) {
                String f = c.getFieldText(Integer.parseInt(s.substring(i + 1, i + 3)));
                sb.append(f == null ? "" : f);
                i += 2;
            } else sb.append(ch);
        }
        return sb.toString();
    }

    static String resolveString(short id, Character c) {
        return formatText(getText(id), c);
    }

    static String decorateText(String s, String mark, boolean before) {
        if (isEmpty(mark)) return s;
        return before ? mark + s : s + mark;
    }

    static String decorateName(String name, int color, boolean revert) {
        return color < 0 ? name : colorize(name, color, revert);
    }

    static String formatNumber(int n) {
        if (n >= 100000000) return n / 100000000 + getText(2530);
        if (n >= 10000) return n / 10000 + getText(2531);
        return String.valueOf(n);
    }

    static String formatPercent(int value, int max) {
        return (max > 0 ? value * 100 / max : 0) + "%";
    }

    static String formatRange(int from, int to) {
        return formatTime(from) + "-" + formatTime(to);
    }

    static String formatScoreList(String[] names, int[] scores, int count, boolean right) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; names != null && i < count && i < names.length; i++) {
            if (i > 0) sb.append('\n');
            if (right) sb.append(scores[i]).append(' ').append(names[i]);
            else sb.append(names[i]).append(' ').append(scores[i]);
        }
        return sb.toString();
    }

    static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    static String formatTime(int s) {
        if (s < 0) s = 0;
        return s / 3600 + ":" + twoDigits(s / 60 % 60) + ":" + twoDigits(s % 60);
    }

    static String formatTimeShort(int s) {
        if (s < 0) s = 0;
        return s >= 3600 ? s / 3600 + ":" + twoDigits(s / 60 % 60) : s / 60 + ":" + twoDigits(s % 60);
    }

    static String formatDuration(int ms) {
        return formatTimeShort(ms / 1000);
    }

    static String formatLabel(String title, String sub, int amount) {
        String s = isEmpty(sub) ? title : title + "(" + sub + ")";
        return amount > 1 ? s + " x" + amount : s;
    }

    static String formatPrice(int price, int currency) {
        return price + getUnitName(currency);
    }

    /** Currency names: text 2540 + unit. */
    static String getUnitName(int unit) {
        return getText(2540 + unit);
    }

    /** Text in colour index color (a quality or state scale); revert restores the default colour. */
    static String formatColored(String s, int color, boolean b, int a, int c, int d, boolean revert) {
        return decorateName(s, color, revert);
    }

    static String menuText(int group, int id, int arg) {
        return replace(getText(id), "%d", String.valueOf(arg));
    }

    static String getModeName(int mode) {
        return getText(2550 + mode);
    }

    static boolean showsMode(Character c) {
        return c != null && c.mode > 0;
    }

    static String getNpcName(Object npc) {
        if (npc instanceof String) return (String) npc;
        if (npc instanceof Character) return ((Character) npc).getName();
        if (npc instanceof Unit) return ((Unit) npc).state.getName();
        return "";
    }

    /** A character's description: the note the server sent with it. */
    static String describe(Character c) {
        return c == null || c.note == null ? "" : c.note;
    }

    static String describeProfile(Character c) {
        return c == null ? "" : c.getName() + "\n" + getText(2560) + c.level + "\n" + getModeName(c.mode);
    }

    static String describeStatus(Character c, boolean recruit) {
        return c == null ? "" : c.getName() + " " + getText(recruit ? 2561 : 2562);
    }

    static String extraInfo = "";

    static String getExtraInfo() {
        return extraInfo;
    }

    static String[] headerTexts = new String[2];
    static String[] footerTexts = new String[2];
    static String titleParam = "";
    static String[] rankMarks = new String[8];

    static String describeItem(GameItem it, Character c) {
        if (it == null) return "";
        String s = it.count > 1 ? it.getName() + " x" + it.count : it.getName();
        if (c != null && it.computeStatus(false, c) != 0) s = s + "\n" + colorize(getText(2570 + it.computeStatus(false, c)), 3, true);
        return s;
    }

    static String describeSkill(SkillEntry s) {
        return s == null ? "" : s.getName() + "\n" + getText(2560) + s.level;
    }

    static String makeKey(int x, int y) {
        return x + "," + y;
    }

    static boolean namesMatch(String a, String b) {
        return a != null && b != null && a.trim().equals(b.trim());
    }

    // ------------------------------------------------------------------ drawing

    static int convertColor(int c) {
        return (c & 0xFF000000) == 0 ? c | 0xFF000000 : c;
    }

    /** The point of a box at x (y) of width w (height h) that text with this anchor is drawn at. */
    static int alignX(int x, int w, int anchor) {
        return (anchor & 8) != 0 ? x + w : (anchor & 1) != 0 ? x + (w >> 1) : x;
    }

    static int alignY(int y, int h, int anchor) {
        return (anchor & 32) != 0 ? y + h : (anchor & 2) != 0 ? y + (h >> 1) : y;
    }

    static void resetClip(Graphics g) {
        g.pushClip(0, 0, SCREEN_W, SCREEN_H);
        CFont.setClipRect(0, 0, SCREEN_W, SCREEN_H);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(convertColor(color));
        g.fillRect(x, y, w, h);
    }

    /** A fill whose alpha byte is kept (0 means fully transparent here). */
    static void fillPanel(Graphics g, int x, int y, int w, int h, int argb) {
        g.setColor(argb);
        g.fillRect(x, y, w, h);
    }

    static void drawMask(Graphics g, int x, int y, int w, int h) {
        fillPanel(g, x, y, w, h, 0x80000000);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(convertColor(color));
        g.drawRectOutline(x, y, w, h);
    }

    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        for (int i = 0; i < h; i++) {
            int c = 0xFF000000;
            for (int s = 0; s < 24; s += 8) {
                int a = c1 >> s & 0xFF, b = c2 >> s & 0xFF;
                c |= (a + (b - a) * i / Math.max(1, h - 1)) << s;
            }
            fillRect(g, x, y + i, w, 1, c);
        }
    }

    static void fillColorBands(Graphics g, int x, int y, int w, int h, int[] colors) {
        if (colors == null || colors.length == 0) return;
        int n = colors.length;
        for (int i = 0; i < n; i++) fillRect(g, x, y + h * i / n, w, h * (i + 1) / n - h * i / n, colors[i]);
    }

    /** Text in colour index color at x,y by anchor; outlined starts it with the outline on. */
    static void drawText(Graphics g, CFont f, int color, String s, int x, int y, int anchor, boolean outlined) {
        if (f == null || s == null) return;
        f.setColorIndex(color);
        f.setCurrent(color);
        f.setOutlined(outlined);
        f.drawString(g, s, x, y, anchor);
        f.setOutlined(false);
    }

    static void drawWrappedText(Graphics g, CFont f, int color, String s, int x, int y, int anchor, boolean outlined) {
        if (f == null || s == null) return;
        drawText(g, f, color, f.wrapText(s, (anchor & 1) != 0 ? SCREEN_W - 20 : SCREEN_W - x - 10), x, y, anchor, outlined);
    }

    static ASprite uiSprite(int bank) {
        return sprites != null && bank >= 0 && bank < sprites.length ? sprites[bank] : null;
    }

    static void drawSprite(Graphics g, int bank, int frame, int x, int y) {
        drawSpriteFrame(g, bank, frame, x, y, 0);
    }

    static void drawSpriteFrame(Graphics g, int bank, int frame, int x, int y, int flags) {
        ASprite s = uiSprite(bank);
        if (s != null && frame >= 0) s.paintFrame(g, frame, x, y, flags);
    }

    static void drawSpriteTinted(Graphics g, int bank, int frame, int x, int y, int argb) {
        drawSprite(g, bank, frame, x, y);
        ASprite s = uiSprite(bank);
        if (s != null && frame >= 0) fillPanel(g, x, y, s.getModuleWidth(frame), s.getModuleHeight(frame), argb);
    }

    static void drawMarkedOverlay(Graphics g, int x, int y, int w, int h) {
        fillPanel(g, x, y, w, h, 0x6040FF40);
        drawRect(g, x, y, w - 1, h - 1, 0xFF40FF40);
    }

    /** A bar 24x4 at x,y (a grid cell's top: the cooldown left of an item or skill): the value over max. */
    static void drawBar(Graphics g, int max, int value, int x, int y) {
        fillRect(g, x, y, 24, 4, 0xFF400000);
        if (max > 0) fillRect(g, x, y, 24 * Math.max(0, Math.min(value, max)) / max, 4, 0xFFFFE040);
    }

    /** Darkens the part of a 32x32 icon whose cooldown is left. */
    static void drawCooldown(Graphics g, int max, int left, int x, int y) {
        if (max > 0 && left > 0) fillPanel(g, x, y, 32, 32 * Math.min(left, max) / max, 0x90000000);
    }

    static void drawSkillIcon(Graphics g, int bank, int icon, int x, int y, int amount) {
        drawSprite(g, bank, icon, x, y);
        if (amount > 1 && fonts != null) drawText(g, fonts[1], 0, String.valueOf(amount), x + 30, y + 30, 40, false);
    }

    /** A frame of an effect sprite; a frame it lacks (a word it has no picture of) draws nothing. */
    static void drawFrame(Graphics g, ASprite s, int anim, int frame, int x, int y, int anchor, boolean flip) {
        if (s != null && frame >= 0 && frame < s.tileCounts.length) s.paintFrame(g, frame, x, y, flip ? 1 : 0);
    }

    static void drawValue(Graphics g, ASprite s, int anim, int value, int x, int y, int anchor, boolean outlined) {
        if (fonts != null) drawText(g, fonts[2], value < 0 ? 3 : 2, String.valueOf(Math.abs(value)), x, y, anchor, outlined);
    }

    static void paintBadge(Graphics g, int count, int x, int y) {
        if (count < 1) return;
        fillRect(g, x - 7, y - 7, 14, 14, 0xFFD02020);
        if (fonts != null) drawText(g, fonts[1], 0, String.valueOf(count), x, y, 3, false);
    }

    static void drawHighlight(Graphics g, int[] r) {
        if (r == null) return;
        int c = (frameCount & 4) != 0 ? 0xFFFFFF00 : 0xFFFF8000;
        drawRect(g, r[0] - 2, r[1] - 2, r[2] + 3, r[3] + 3, c);
        drawRect(g, r[0] - 1, r[1] - 1, r[2] + 1, r[3] + 1, c);
    }

    /**
     * A text box at least w x h at x,y (kept on screen). With y 0 and an area it sits above or
     * below the area, and a line points at the area's centre.
     */
    static void drawBubble(Graphics g, String s, int w, int h, int x, int y, int[] area) {
        if (fonts == null || s == null) return;
        CFont f = fonts[0];
        f.prepareMetrics(s);
        if (CFont.getTextWidth() > SCREEN_W - 24) {
            s = f.wrapText(s, Math.max(w, 120) - 12);
            f.prepareMetrics(s);
        }
        int bw = Math.min(SCREEN_W, Math.max(w, CFont.getTextWidth() + 12));
        int bh = Math.min(SCREEN_H, Math.max(h, CFont.getTextHeight() + 12));
        if (area != null && y == 0) y = area[1] > SCREEN_H >> 1 ? area[1] - bh - 10 : area[1] + area[3] + 10;
        x = Math.max(0, Math.min(SCREEN_W - bw, x));
        y = Math.max(0, Math.min(SCREEN_H - bh, y));
        if (area != null) {
            g.setColor(0xFFFFFFFF);
            g.drawLine(x + (bw >> 1), y + (area[1] > y ? bh : 0), area[0] + (area[2] >> 1), area[1] + (area[3] >> 1));
        }
        fillPanel(g, x, y, bw, bh, 0xD0202840);
        drawRect(g, x, y, bw - 1, bh - 1, 0xFFFFFFFF);
        drawText(g, f, 0, s, x + 6, y + 6, 20, false);
    }

    /** The tip of a list entry: text of size w x h at x,y, kept off the entry's rect. */
    static void drawTipBox(Graphics g, String s, int w, int h, int x, int y, int[] entry) {
        int bh = h + 12;
        if (y + bh > SCREEN_H && entry != null) y = entry[1] - bh;
        drawBubble(g, s, w + 12, bh, x, y, null);
    }

    /** A grid cell's tip below the cell at x,y, or above the cell row (cellY) when it does not fit. */
    static void drawTooltip(Graphics g, String s, int x, int y, int cellY, int w, int h) {
        int bh = h + 12;
        if (y + bh > SCREEN_H) y = cellY - bh - 8;
        drawBubble(g, s, w + 12, bh, x, y, null);
    }

    static void drawObjectBox(Graphics g, CObjectBox box, int param) {
        if (box == null) return;
        fillPanel(g, box.x, box.y, box.width, box.height, 0x60000000);
        if (param > 0 && fonts != null) drawText(g, fonts[1], 0, String.valueOf(param), box.x + 2, box.y + 2, 20, false);
    }

    // ------------------------------------------------------------------ geometry and math

    static boolean isPointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    static boolean isPointInRect(int px, int py, int[] r) {
        return r != null && isPointInRect(px, py, r[0], r[1], r[2], r[3]);
    }

    /** px,py within mx,my of cx,cy. */
    static boolean contains(int px, int py, int cx, int cy, int mx, int my) {
        return Math.abs(px - cx) <= mx && Math.abs(py - cy) <= my;
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean rectIntersects(int[] a, int[] b) {
        return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    static boolean rectInside(int[] a, int[] b) {
        return a[0] >= b[0] && a[1] >= b[1] && a[0] + a[2] <= b[0] + b[2] && a[1] + a[3] <= b[1] + b[3];
    }

    static int distanceSq(int x1, int y1, int x2, int y2) {
        int dx = (x1 - x2) >> 8, dy = (y1 - y2) >> 8;
        return dx * dx + dy * dy;
    }

    /** Distance of two fixed-point (<<8) positions, in the same fixed point. */
    static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt(distanceSq(x1, y1, x2, y2)) << 8;
    }

    /**
     * len times the cosine (sine) of an angle of atan2Full. The sine table (block 7) holds a
     * quarter-wave sine of amplitude 256.
     */
    static int cosScale(int angle, int len) {
        return len * cosLookup(angle) >> 8;
    }

    static int sinScale(int angle, int len) {
        return len * sinLookup(angle) >> 8;
    }

    /** An angle (256 a turn) snapped to one of steps directions. */
    static int quantizeDirection(int angle, int steps) {
        int step = 256 / Math.max(1, steps);
        return ((angle & 0xFF) + (step >> 1)) / step % steps;
    }

    /** An angle to a facing: mode 4 gives 0 up, 1 down, 2 left, 3 right; other modes 8 steps. */
    static int angleToDirection(int angle, int mode) {
        if (mode != 4) return quantizeDirection(angle, 8);
        switch (quantizeDirection(angle, 4)) {
            case 0: return 3;
            case 1: return 1;
            case 2: return 2;
            default: return 0;
        }
    }

    static void fillArray(int[] a, int v) { java.util.Arrays.fill(a, v); }
    static void fillArray(short[] a, short v) { java.util.Arrays.fill(a, v); }
    /** count entries of a from index from set to v (CGrid: the selection slots to -1). */
    static void fillRange(int[] a, int from, int v, int count) { java.util.Arrays.fill(a, from, from + count, v); }

    static int[][] insertRow(int[][] table, int[] row, int at) {
        int n = table == null ? 0 : table.length;
        int[][] t = new int[n + 1][];
        at = Math.max(0, Math.min(at, n));
        if (n > 0) {
            System.arraycopy(table, 0, t, 0, at);
            System.arraycopy(table, at, t, at + 1, n - at);
        }
        t[at] = row;
        return t;
    }

    /** Attribute key of a params array indexed by key; keys outside it read 0. */
    static int getAttribute(int[] a, int key) {
        return a != null && key >= 0 && key < a.length ? a[key] : 0;
    }

    static void setAttribute(int[] a, int key, int value) {
        if (a != null && key >= 0 && key < a.length) a[key] = value;
    }

    /** Stat n; stats 0, 2, 24 and 26 are kept as two 16-bit halves (Character.setStat). */
    static int unpackStat(int[] stats, int n) {
        if (n == 0 || n == 2 || n == 24 || n == 26) return stats[n] & 0xFFFF | stats[n + 1] << 16;
        return stats[n];
    }

    // ------------------------------------------------------------------ sprites, looks and templates

    static int[] lookParts = new int[11];
    static int mountLook = -1;

    /** Sprites tried so far by bank << 16 | variant (0xFFFF for a bank's own), NO_SPRITE if missing. */
    static java.util.Hashtable spriteCache = new java.util.Hashtable();
    static final ASprite NO_SPRITE = new ASprite();

    /**
     * Loads a sprite the first time it is asked for: a bank's own (variant -1, the UI sprites:
     * block bank of pack "sprite") or variant v of a bank (block v of pack "sprite" + bank: the
     * units' banks 1-4, characters 16 by profession, mounts 24, equipment 32).
     */
    static void requestSprite(int bank, int variant) {
        Integer key = Integer.valueOf(bank << 16 | variant & 0xFFFF);
        if (bank < 0 || spriteCache.get(key) != null) return;
        byte[] d = readPackBlock(variant < 0 ? "sprite" : "sprite" + bank, variant < 0 ? bank : variant);
        ASprite s = NO_SPRITE;
        if (d != null) {
            s = new ASprite();
            s.load(d, 0);
        }
        spriteCache.put(key, s);
        if (variant < 0 && sprites != null && bank < sprites.length && d != null) sprites[bank] = s;
    }

    static ASprite getSprite(int bank) {
        requestSprite(bank, -1);
        return uiSprite(bank);
    }

    /** Variant v of a sprite bank, or the bank's own sprite when it has none. */
    static ASprite getSpriteVariant(int bank, int v) {
        if (v < 0) return getSprite(bank);
        requestSprite(bank, v);
        ASprite s = (ASprite) spriteCache.get(Integer.valueOf(bank << 16 | v & 0xFFFF));
        return s != null && s != NO_SPRITE ? s : getSprite(bank);
    }

    /** Character sprites are bank 16 plus the profession; the player on his mount, bank 24. */
    static ASprite spriteForCharacter(Character c, boolean mounted) {
        if (c == null) return defaultSprite;
        return getSpriteVariant(mounted && c == player && mountLook >= 0 ? 24 : 16, c.profession & 7);
    }

    static int getPaletteFor(Character c) {
        return c == null ? 0 : c.subKind & 3;
    }

    static void syncCharacter(Character c, boolean load) {
        if (c == null) return;
        c.requestEquipmentUpdate(load);
        c.requestMountUpdate(load);
    }

    static int[] getEquipmentIds(Character c, boolean all) {
        int[] ids = new int[11];
        java.util.Arrays.fill(ids, -1);
        for (int i = 0; c != null && c.equipment != null && i < 11 && i < c.equipment.length; i++) {
            if (c.equipment[i] != null && (all || c.equipment[i].isActive())) ids[i] = c.equipment[i].key & 0x7F;
        }
        return ids;
    }

    static void loadEquipmentSprite(int slot, int id, boolean load) {
        if (load) requestSprite(32, id);
    }

    static void attachEquipment(int slot, byte id, int mode) {
        if (slot >= 0 && slot < lookParts.length) lookParts[slot] = mode == 1 ? id : -1;
    }

    static void loadMount(int id, boolean load) {
        if (load && id >= 0) requestSprite(24, id);
    }

    static void attachMount(int id, int mode) {
        mountLook = mode == 1 ? id : -1;
    }

    static int frameForValue(int v) {
        return Math.abs(v) % 10;
    }

    static int frameForSign(int v) {
        return v < 0 ? 11 : 10;
    }

    static int frameFor(int value, int kind) {
        return kind * 12 + frameForValue(value);
    }

    /** Templates are the map records (MapLayer.loadData): index by type code, and their fields. */
    static int findTemplate(int code) {
        return MapLayer.findIndex(code);
    }

    /** Field n of the template at index i (findTemplate): 0 type, 1 subtype, 2 group, 3 x, 4 y, 5 value; -1 without one. */
    static int getTemplateValue(int i, int n) {
        if (i < 0) return -1;
        switch (n) {
            case 0: return MapLayer.getType(i);
            case 1: return MapLayer.getSubtype(i);
            case 2: return MapLayer.getKind(i);
            case 3: return MapLayer.getX(i);
            case 4: return MapLayer.getY(i);
            default: return MapLayer.getFlags(i);
        }
    }

    static String getTemplateTitle(int index) {
        return index < 0 ? "" : MapLayer.getName(index);
    }

    static boolean isEmptyValue(int v) {
        return v == -1 || v == 0xFF || v == 0xFFFF;
    }

    static int speciesOf(int template) {
        return getTemplateValue(findTemplate(template), 1);
    }

    static int profileOf(int species) {
        return species < 0 ? 0 : species % 8;
    }

    /** First animation of a species' block of count animations (a table NPC's facings). */
    static int baseFrame(int species, int count) {
        return species * count;
    }

    // ------------------------------------------------------------------ map, world and camera

    static MapLayer world, map, currentMap;
    static int currentMapId = -1;
    static int cameraX, cameraY, altCameraX, altCameraY;
    static boolean altMapActive;
    static int viewX, viewY, viewWidth = SCREEN_W, viewHeight = SCREEN_H;
    static int scrollX, scrollY;
    static int mapMode;
    static int transitionX, transitionY, transitionTimer;
    static boolean specialMap;
    static int viewAngle;
    static int gateAnimA, gateAnimB, gateStateA, gateStateB;
    static int[][] markerTable;
    static int nearbyTrigger = -1;
    static int pendingSpawn;

    static void setWorld(MapLayer m) {
        if (world != null && world != m) {
            world.release();
            Unit.releaseAll();
        }
        world = map = currentMap = m;
        gameScene = m != null && m.layers != null ? m.layers[0] : null;
    }

    /**
     * Map id from the map pack, i being its index among the map records: blocks 4i..4i+3 hold the
     * tile sizes (u16 columns, u16 rows), the tiles, the tile flags and the objects; the tiles are
     * frames of sprite 4.
     */
    static MapLayer loadMap(int id) {
        int i = MapLayer.findIndex(id);
        if (i < 0) return null;
        MapLayer m = new MapLayer(id == MAP_WORLD ? 1 : 0, id);
        byte[] sizes = readPackBlock("map", 4 * i), tiles = readPackBlock("map", 4 * i + 1);
        byte[] flags = readPackBlock("map", 4 * i + 2), objects = readPackBlock("map", 4 * i + 3);
        if (sizes == null || tiles == null || flags == null) return null;
        m.initLayer(0, getSprite(4), tiles, sizes, tiles, new byte[tiles.length]);
        m.loadTileFlags(sizes, flags);
        m.loadObjects(objects != null ? objects : new byte[0]);
        m.initPathFinder();
        finishUnits(m);
        if (id == MAP_WORLD) return m;
        specialMap = MapLayer.getKind(i) == 20;
        inBattle = inBattle && MapLayer.getKind(i) == 7;
        return m;
    }

    /** The world map of the map view: map record 3, its places (10008) the maps' records. */
    static final int MAP_WORLD = 3;
    static MapLayer worldMap;

    /** The map view (form 11): its object box shows the world map, the cursor on a place (CObjectBox mode 5). */
    static void openMapView(CForm f) {
        CWidget box = f.findWidgetByType(11);
        if (box == null) return;
        if (worldMap == null) worldMap = loadMap(MAP_WORLD);
        if (worldMap == null) return;
        worldMap.stopLayers();
        ((CObjectBox) box).setMap(worldMap, new AnimationPlayer(getSpriteVariant(2, 0), 0, 0));
    }

    /** Enters map mapId (id is the scene, value the spawn point). */
    static void enterMap(short id, short mapId, short value) {
        pendingSpawn = value;
        if (mapId != currentMapId || world == null) {
            startLoading(3);
            MapLayer m = loadMap(mapId);
            if (m == null) return;
            setWorld(m);
            currentMapId = mapId;
        } else startFade(0, 3);
        cameraX = cameraY = 0;
        followCamera();
    }

    static boolean isMapOpen(short id) {
        return world != null && currentMapId == id;
    }

    static void openMap(short id) {
        enterMap(id, id, (short) 0);
    }

    /** The server moved the player (section 10): he goes there through Unit.moveTo (state 8, onArrive). */
    static void onMapChanged() {
        Unit p = Unit.player;
        if (p != null && p.state != null && world != null && p.listener == world) p.moveTo(Character.mapId, Character.dataA, Character.dataB, Character.mapArg);
        else enterMap((short) Character.mapId, (short) Character.mapId, (short) Character.mapArg);
    }

    static void onMapObjectsUpdated() {
        finishUnits(world);
        refreshFocus = true;
        if (focusTarget != null && world != null && world.findObject(focusTarget.type, focusTarget.level) == null) focusTarget = null;
    }

    /** Gives the units added to the map since (MapLayer.addObject) their setup, Unit.update. */
    static void finishUnits(MapLayer m) {
        for (int c = 0; m != null && m.objects != null && c < m.objects.length; c++) {
            for (int i = 0; i < m.objects[c].length; i++) {
                Unit u = m.objects[c][i];
                if (u != null && !u.isNone() && u.hasPendingSetup()) u.update();
            }
        }
    }

    /** Map event forwarded by MapLayer.dispatchEvent. */
    static void handleEvent(int id, boolean on, int param) {
        sendRequest(23, id, on ? 1 : 0, param);
    }

    /** Keeps the player in the middle of the view, inside the map. */
    static void followCamera() {
        if (world == null) return;
        if (Unit.player != null) {
            cameraX = (Unit.player.posX >> 8) - (viewWidth >> 1);
            cameraY = (Unit.player.posY >> 8) - (viewHeight >> 1);
        }
        cameraX = Math.max(0, Math.min(cameraX, world.mapWidth - viewWidth));
        cameraY = Math.max(0, Math.min(cameraY, world.mapHeight - viewHeight));
        if (transitionTimer > 0) transitionTimer -= frameTime;
        else transitionX = transitionY = 0;
    }

    static void centerView(MapLayer m, int x, int y, boolean smooth) {
        int tx = x - (viewWidth << 7), ty = y - (viewHeight << 7);
        scrollX = smooth ? scrollX + (tx - scrollX >> 1) : tx;
        scrollY = smooth ? scrollY + (ty - scrollY >> 1) : ty;
        updateView(m);
    }

    /** The map the object box's view shows (CObjectBox mode 5), scrolled by scrollX/Y. */
    static MapLayer viewMap;

    static void updateView(MapLayer m) {
        if (m == null) return;
        viewMap = m;
        scrollX = Math.max(0, Math.min(scrollX, m.mapWidth - viewWidth << 8));
        scrollY = Math.max(0, Math.min(scrollY, m.mapHeight - viewHeight << 8));
        altCameraX = scrollX >> 8;
        altCameraY = scrollY >> 8;
    }

    static boolean isPointBlocked(int sx, int sy) {
        return viewMap != null && viewMap.isBlocked(sx + (scrollX >> 8), sy + (scrollY >> 8));
    }

    static void startLoading(int steps) {
        transitionTimer = steps * 100;
    }

    static void startFade(int from, int steps) {
        transitionTimer = steps * 100;
        transitionX = from;
    }

    static boolean isTransitionDone() {
        return transitionTimer <= 0;
    }

    static void setViewAngle(int angle) {
        viewAngle = angle;
    }

    /** The player stands on the new map (Unit state 8 or 10): the view fades in (transitionX set). */
    static void onArrive() {
        transitionX = 1;
        transitionTimer = 300;
        followCamera();
    }

    /** While the player waits for a map (Unit state 8 or 10) the screen is dark; then it fades in (transitionX set). */
    static void paintTransition(Graphics g) {
        Unit p = Unit.player;
        if (transitionTimer <= 0 || transitionX == 0 && (p == null || p.unitState != 8 && p.unitState != 10)) return;
        fillPanel(g, 0, 0, SCREEN_W, SCREEN_H, transitionX == 0 ? 0xFF000000 : Math.min(255, transitionTimer * 255 / 300) << 24);
        if (transitionX == 0 && fonts != null) drawText(g, fonts[0], 0, getText(0), 240, 160, 3, false);
    }

    /** The idle action of a facing direction: 0 up, 1 down, 2 left, 3 right. */
    static int actionForDirection(int dir) {
        return dir & 3;
    }

    static int directionOf(int facing) {
        return facing & 3;
    }

    static int getViewMode() {
        return isOptionEnabled(6) ? 2 : 1;
    }

    // ------------------------------------------------------------------ the world: input on the map

    /** Key 16 (the star key) cycles the targets; key 5 attacks the target or talks to it. */
    static final int KEY_NEXT_TARGET = 16, KEY_ACTION = 5;
    static boolean dragging;

    /**
     * Input on the map while the main screen is the top form (its widgets took what hit them): a
     * tap or a drag walks the grid path to the point under the finger, a tap on a unit selects it
     * (on the selected monster it attacks, on an NPC or a player it walks there to talk), the
     * arrow keys walk that way (Unit state 1), key 5 acts on the target, the star key cycles them.
     */
    static void updateMapInput() {
        Unit p = Unit.player;
        if (p == null || p.state == null || p.costs == null || p.isDead() || p.unitState == 8 || p.unitState == 10) return;
        if (isPressActive() && isFirstDown() && Math.abs(getPressX() - getFirstX()) + Math.abs(getPressY() - getFirstY()) > 12) dragging = true;
        if (dragging && isPressActive()) walkTo(getPressX() + cameraX, getPressY() + cameraY);
        else if (dragging) dragging = false;
        else if (isReleaseActive() && !onWidget(topForm(), getReleaseX(), getReleaseY())) tapMap(getReleaseX() + cameraX, getReleaseY() + cameraY);
        final int[] facings = {-1, 0, 2, 3, 1};
        int dir = 0;
        for (int k = 1; k <= 4; k++) if (isKeyDown(k)) dir = k;
        if (dir > 0) {
            p.facing = facings[dir];
            if (p.unitState != 1) p.setPlayerState(1);
        } else if (p.unitState == 1) p.setPlayerState(0);
        if (isKeyPressed(KEY_NEXT_TARGET)) Unit.nextTarget();
        if (isKeyPressed(KEY_ACTION) && Unit.currentTarget != null) actOn(Unit.currentTarget);
    }

    /** Whether a point is on one of the form's widgets that take taps (the main screen's shortcut bar, its keys): no map tap. */
    static boolean onWidget(CForm f, int x, int y) {
        for (int i = 0; i < f.getWidgetCount(); i++)
            if (f.getWidgetAt(i).hasFlag(1) && f.getWidgetAt(i).containsPoint(x, y)) return true;
        return false;
    }

    /** The player walks the grid path to a map point, found again when the point's cell changes. */
    static void walkTo(int x, int y) {
        Unit p = Unit.player;
        if (p.unitState != 3 || Unit.targetX >> 4 != x >> 4 || Unit.targetY >> 4 != y >> 4) p.setTarget(x, y, -1, -1);
    }

    /** A tap on the map: the unit drawn there, or the ground. */
    static void tapMap(int x, int y) {
        Unit hit = null;
        for (int i = 0; i < world.renderCount; i++) {
            Unit u = world.getObject(world.renderObjects[i]);
            if (u != Unit.player && !u.isDead() && getTargetKind(u) != 0 && Math.abs(x - (u.posX >> 8)) <= 16
                    && y > (u.posY >> 8) - 48 && y < (u.posY >> 8) + 8) hit = u;
        }
        if (hit == null) {
            walkTo(x, y);
            return;
        }
        boolean again = hit == Unit.currentTarget;
        Unit.currentTarget = hit;
        Unit.busyFlag = true;
        Unit.selectTarget(hit);
        if (again || hit.type != 20000) actOn(hit);
    }

    /** Attacks a hostile unit, walks to any other to talk to it (Unit state 3, then 9). */
    static void actOn(Unit u) {
        if (u.isHostile()) attack(u, null);
        else Unit.player.setTarget(u.posX >> 8, u.posY >> 8, u.type, u.level);
    }

    /** The skill of the plain attack, and how near (8.8 fixed point) the player strikes from. */
    static final int ATTACK_SKILL = 16385, ATTACK_RANGE = 40 << 8;

    /**
     * The player attacks a unit with a skill of his list (null: the plain attack): Unit state 2
     * walks into range, 4 casts (and tells the server, 12023), 5 strikes with the skill
     * (Unit.castSkill) and shows the hit list the server answered.
     */
    static void attack(Unit target, EntityTable skill) {
        Unit p = Unit.player;
        if (skill == null) skill = Character.findSkillListEntry(ATTACK_SKILL);
        if (skill == null || p.unitState == 4 || p.unitState == 5) return;
        Unit.castSkill = skill;
        p.actionParam = skill.key;
        p.setGridTarget(target.type, target.level);
        Unit.actionParams[1] = 1;
        Unit.actionParams[2] = ATTACK_RANGE;
        p.setPlayerState(2);
    }

    /**
     * The world's messages. Out: 2020 switch point (u16 trigger). In, each naming its
     * unit by u8 kind (Unit.typeToKind) and int id after the header: 2001 moves (u16 x, u16 y, u8
     * n, n x (s8 dx, s8 dy): Unit.readMoves), 2002 a hit list (u16 cast, u16 skill, the list,
     * u8 mode: Unit.readHitList), 2003 a placing (int battle, u16 x, u16 y, then the player's u16
     * battle and u16 map or a monster's u8 kind and int id: Unit.readPlacing), 2006 exp (int gain, int
     * exp, u8 how: Unit.setExp); and 2010 the hunting targets (u8 n, n x (u16 id, u16 type, u16 x, u16 y)),
     * 3003 a unit's record (u16 type, int id, the type's record: Unit.readTypeData).
     */
    static final int MSG_UNIT_MOVE = 2001, MSG_UNIT_HITS = 2002, MSG_UNIT_PLACE = 2003, MSG_UNIT_EXP = 2006,
            MSG_TARGETS = 2010, MSG_SWITCH = 2020, MSG_UNIT_RECORD = 3003;

    static void dispatchWorld(int code, byte[] b, int p) {
        if (world == null) return;
        if (code == MSG_TARGETS) {
            targetTable = new int[readUByteBE(b, p)][];
            for (int i = 0; i < targetTable.length; i++, p += 8)
                targetTable[i] = new int[] {readUShortBE(b, p + 1), readUShortBE(b, p + 3), readUShortBE(b, p + 5) << 16 | readUShortBE(b, p + 7)};
            return;
        }
        if (code == MSG_UNIT_RECORD) {
            Unit u = findObject(readUShortBE(b, p), readIntBE(b, p + 2));
            if (u != null) u.readTypeData(b, p + 6);
            else Unit.readTypeData(readUShortBE(b, p), b, p + 6);
            return;
        }
        Unit u = findObject(Unit.kindToType(readUByteBE(b, p)), readIntBE(b, p + 1));
        if (u == null) return;
        switch (code) {
            case MSG_UNIT_MOVE: u.readMoves(b); break;
            case MSG_UNIT_HITS: u.readHitList(readUShortBE(b, p + 5), readUShortBE(b, p + 7), b, p + 9); break;
            case MSG_UNIT_PLACE: u.readPlacing(b, p + 5); break;
            case MSG_UNIT_EXP: u.setExp(readIntBE(b, p + 5), readIntBE(b, p + 9), readUByteBE(b, p + 13)); break;
            default: break;
        }
    }

    /**
     * Auto mode (the main screen's auto key): the auto-hunt sequence (Unit.startSequence) over the
     * map's hunting targets with the player's ready skills; off again, it stops.
     */
    static void toggleAutoMode() {
        Unit p = Unit.player;
        if (p == null || p.state == null || targetTable == null) return;
        if (Unit.isAutoMode()) {
            Unit.setAutoMode(0);
            p.abortSequence();
            return;
        }
        Unit.setAutoMode(1);
        EntityTable[] skills = new EntityTable[5];
        EntityTable[] ready = Unit.collectReadySkills();
        System.arraycopy(ready, 0, skills, 0, Math.min(5, ready.length));
        if (!p.startSequence(-1, skills)) Unit.setAutoMode(0);
    }

    /** In auto mode the player attacks the target the sequence found with a skill it can use. */
    static void autoHunt() {
        Unit p = Unit.player;
        if (!Unit.isAutoMode() || p == null || p.unitState != 0 || Unit.hoverTarget == null || Unit.candidateCount <= 0) return;
        EntityTable skill = Unit.findCandidate(Unit.hoverTarget);
        if (skill != null) attack(Unit.hoverTarget, skill);
    }

    /** The player stood on a switch point (Unit.checkProximity): his moves, then the point, go to the server. */
    static void useSwitchPoint() {
        Unit.player.recordMove(Unit.player.posX, Unit.player.posY, true);
        Unit.sendMoves();
        byte[] m = createPacket(packetContext, 8, MSG_SWITCH);
        writeShortBE(m, 6, (short) nearbyTrigger);
        sendPacket(m);
        nearbyTrigger = -1;
    }

    /** The player unit goes along to the map just loaded (Unit.moveTo and placeAt load it). */
    static void bringPlayer() {
        Unit p = Unit.player;
        if (world == null || p == null || world.findObject(10000, p.level) != null) return;
        world.addObject(new int[] {10000, p.level, p.posX >> 8, p.posY >> 8, 2, p.flags, p.startY});
        p.state = player;
        finishUnits(world);
    }

    // ------------------------------------------------------------------ units and targeting

    static Character player = new Character();
    static Character characterInfo = new Character();
    static Character petInfo = new Character();
    static Character selectedItem;
    static Unit currentTarget;
    static Unit focusTarget;
    static Unit castTarget;
    static Object learnTarget;
    static GameItem companion;
    static GameItem currentBattle;
    static Follower[] followers = new Follower[4];
    static int followerCount;
    static int selectedId = -1;
    static int[][] targetTable;
    static Vector characters = new Vector();
    static Vector forcedAllies = new Vector();
    static Vector forcedEnemies = new Vector();
    static int[] levels = new int[16];
    static java.util.Hashtable displayTypes = new java.util.Hashtable();
    static boolean playerInfoMode;

    /** A follower of the player: the target it chases and how. */
    static class Follower {
        int targetId = -1;
        int targetMode;
        int targetTimer;

        void setTargetMode(int m) { targetMode = m; }
        void setTargetTimer(int t) { targetTimer = t; }
    }

    static final UnitManager unitManager = new UnitManager();

    /** The units of the current map by type and id. */
    static class UnitManager {
        Unit find(int type, int id) { return findObject(type, id); }
    }

    static Unit findObject(int type, int id) {
        return world != null ? world.findObject(type, id) : null;
    }

    /** The NPC or monster of a task's id (category 7 or 6): its template, by the id or its low 12 bits. */
    static Object findNpc(int id) {
        int i = findTemplate(id);
        return getTemplateTitle(i >= 0 ? i : findTemplate(id & 0xFFF));
    }

    /** 0 no target or an object (a pet or follower, 20003, too), 1 another player, 2 an NPC or monster. */
    static int getTargetKind(Object target) {
        if (!(target instanceof Unit)) return 0;
        int type = ((Unit) target).type;
        return type == 10001 ? 1 : type >= 20000 && type <= 20002 ? 2 : 0;
    }

    static void selectUnit(Unit u) {
        currentTarget = u;
        focusTarget = u;
    }

    static void applySelection(int id) {
        selectedId = id;
        sendRequest(24, id, 0, 0);
    }

    static void cancelActions() {
        currentTarget = null;
        castTarget = null;
        castingSkillId = -1;
        Unit.moveCount = 0;
    }

    static void onStuck() {
        cancelActions();
        showHint(0, getText(2580));
    }

    /** Dead (1), stunned (2) or sleeping (4) players cannot use menu actions. */
    static boolean isBlockedStatus(int status) {
        return (status & 7) != 0;
    }

    static int getDisplayType(int npcId) {
        Integer t = (Integer) displayTypes.get(new Integer(npcId));
        return t != null ? t.intValue() : -1;
    }

    static Character getPetInfo() {
        return petInfo;
    }

    static boolean isForcedAlly(Unit u) {
        return forcedAllies.contains(u);
    }

    static boolean isForcedEnemy(Unit u) {
        return forcedEnemies.contains(u);
    }

    static boolean isImportant(Character c) {
        return c != null && c.rankType > 0;
    }

    static boolean isSpecial(Character c) {
        return c != null && c.rankValue > 0;
    }

    static void registerCharacter(Character c) {
        if (c != null && !characters.contains(c)) characters.addElement(c);
    }

    static int levelOf(int kind) {
        return kind >= 0 && kind < levels.length ? levels[kind] : 0;
    }

    static int badgeCount(int counter) {
        return counter;
    }

    /** Level from activity experience: level n needs 100 * n * n. */
    static int toLevel(int exp) {
        return (int) Math.sqrt(Math.max(0, exp) / 100) + 1;
    }

    static int findTargetIndex(int id) {
        for (int i = 0; targetTable != null && i < targetTable.length; i++) if (targetTable[i][0] == id) return i;
        return -1;
    }

    static int getTargetTemplate(int i) {
        return targetTable != null && i >= 0 && i < targetTable.length ? targetTable[i][0] : -1;
    }

    static int getTargetPosition(int i) {
        return targetTable != null && i >= 0 && i < targetTable.length ? targetTable[i][2] : -1;
    }

    // ------------------------------------------------------------------ battle and skills

    static int castingSkillId = -1;
    static boolean cooldownPending;
    static long cooldownTime;
    static long boostTimer;
    static boolean inBattle;
    static boolean teamScene;
    static int selectedSkillId = -1;
    static int[] skillInfo = new int[4];
    static int[][] petSkills = new int[8][4];
    static int leftCount, rightCount, rangeStart, rangeEnd, progress;
    static String[] leftNames, rightNames;
    static int[] leftScores, rightScores;
    static Vector skillQueue = new Vector();
    static int hurtTimer;
    static final ItemBar keys = new ItemBar();

    /** The entities the skill bar searches for a ready skill. */
    static class ItemBar {
        Page[] entities = new Page[0];
    }

    static Object getCastTarget() {
        return castTarget;
    }

    static boolean isSkillQueued(EntityTable e) {
        return e != null && skillQueue.contains(new Integer(e.key));
    }

    static void useSkill(int level, boolean force) {
        useSkillWithValue(level, 0, force);
    }

    static void useSkillWithCounter(int level, int counter, boolean force) {
        showHint(0, String.valueOf(counter));
        useSkillWithValue(level, counter, force);
    }

    /** Asks the server to use the skill or item of a level/slot, with a value (duration, counter). */
    static void useSkillWithValue(int level, int value, boolean force) {
        if (gameState != STATE_IN_GAME) return;
        skillQueue.addElement(new Integer(level));
        if (skillQueue.size() > 8) skillQueue.removeElementAt(0);
        sendRequest(30, level, value, force ? 1 : 0);
    }

    static void handleKind5Skill() {
        sendRequest(31, 5, 0, 0);
    }

    static void handleKind59Skill() {
        sendRequest(31, 59, 0, 0);
    }

    static void finishSkill() {
        castingSkillId = -1;
        castTarget = null;
    }

    static boolean isInBattle() {
        return inBattle;
    }

    static boolean isFightScene() {
        return inBattle && !teamScene;
    }

    static boolean isTeamScene() {
        return teamScene;
    }

    static void startBattle() {
        inBattle = true;
        leftCount = rightCount = 0;
        sendRequest(32, currentMapId, 0, 0);
    }

    static void endTurn() {
        sendRequest(33, 0, 0, 0);
    }

    static boolean isBoosting() {
        return boostTimer > 0;
    }

    static void onPlayerHurt() {
        hurtTimer = 300;
    }

    /** A hit on or by the player: a spark on the unit hit (its number rises by Unit.showHitNumber). */
    static void showHit(Unit src, Unit target, int id, int amount, int flags) {
        if (target == null || world == null) return;
        Unit u = world.addObject(new int[] {10005, 0, target.posX >> 8, target.posY >> 8, 10, 0, 0, 6, 0, 0, 0, -1, 0, -1, -1});
        if (u != null) u.update();
    }

    // ------------------------------------------------------------------ items, bag, storage, shop, trade, slots

    static int bagSize, storageSize;
    static Page[] bagSlots = Character.bagItems;
    static Page[] storageSlots = Character.storageItems;
    static GameItem[] equipSlots = new GameItem[13];
    static GameItem[] petItems;
    static GameItem[] cargoSlots;
    static Page[] padItems = Character.shortcuts;
    static Page[] slotItems;
    static int[] slotValues = Character.shortcutIds;
    static int containerMode, currentSlot, shopMode, slotMode;
    static boolean tradeMode, storeMode, itemsMarked;
    static int[][][] slotTable = new int[1][][];
    static int[] valueTypeTextIds = {2590, 2591, 2592, 2593, 2594, 2595, 2596, 2597};
    static int[] slotLevel = new int[16], slotValue = new int[16], slotState = new int[16], slotFlag = new int[16];
    static int[] slotItem = new int[16], slotExtra = new int[16];
    static String[] slotLabels = new String[16];
    static int[] altSlotLevel = new int[16], altSlotValue = new int[16], altSlotState = new int[16], altSlotFlag = new int[16];
    static int[] altSlotItem = new int[16], altSlotExtra = new int[16];
    static String[] altSlotLabels = new String[16];

    static int countItems(Page[] pack, int size) {
        int n = 0;
        for (int i = 0; pack != null && i < pack.length && i < size; i++) if (pack[i] != null) n++;
        return n;
    }

    static int countBagItems() {
        return countItems(Character.bagItems, bagSize);
    }

    static int countStorageItems() {
        return countItems(Character.storageItems, storageSize);
    }

    /** Trade is offered while the target the player chose on the map (Unit.currentTarget) is another player. */
    static boolean canTrade() {
        return gameState == STATE_IN_GAME && !tradeMode && getTargetKind(Unit.currentTarget) == 1;
    }

    static boolean canUseItem(Character sel) {
        return sel != null && Unit.player != null && !isBlockedStatus(Unit.player.state.status);
    }

    static boolean containsItemName(String name) {
        for (int i = 0; Character.bagItems != null && i < Character.bagItems.length; i++) {
            if (Character.bagItems[i] != null && namesMatch(name, Character.bagItems[i].getName())) return true;
        }
        return false;
    }

    /** The level of the item worn in an equipment slot, 0 for an empty slot. */
    static int getSlotLevel(int slot) {
        return slot >= 0 && slot < equipSlots.length && equipSlots[slot] != null ? equipSlots[slot].level : 0;
    }

    static int findItemSlot(int id) {
        for (int i = 0; Character.bagItems != null && i < Character.bagItems.length; i++) {
            if (Character.bagItems[i] != null && Character.bagItems[i].key == id) return i;
        }
        return -1;
    }

    /** The category of an id is its top bits (TextEntry keys 0xA000|n are category 10). */
    static int getCategory(int id) {
        return id >> 12;
    }

    static int getItemKind(int id) {
        int i = GameItem.findIndex(id);
        return i < 0 ? -1 : GameItem.getKindAt(i);
    }

    /** Fills slot set 0 (or the alternate set 1) from the levels of each kind. */
    static void refreshSlots(int set) {
        int[] lv = set == 0 ? slotLevel : altSlotLevel, st = set == 0 ? slotState : altSlotState;
        for (int k = 0; k < lv.length; k++) {
            lv[k] = levelOf(k);
            st[k] = lv[k] > 0 ? 0 : 1;
        }
    }

    static int slotTextId(int kind, int level) {
        return 2600 + kind * 4 + (level & 3);
    }

    // ------------------------------------------------------------------ the character and the items
    // Forms 20-39 and menus 10-29 (tools/assets/forms.txt). A form's item widgets are found by
    // their ids: grids 6 the shop's goods, 7 the bag, 8 storage, 10 the other side's trade offer,
    // 29 the shortcuts of the active group, grids of kinds 0-8 the worn equipment; list 30 the
    // skills, 31 the buffs, 32 the pet's attributes; object box 11 the look of the form's enter
    // handler (the player; the mount on form 23, the pet on form 24).
    // Events 4001-4999 (itemEvent) go to the server as requests of the same action: 4001 use,
    // 4002 equip, 4004 drop, 4005 sell (b the count), 4007 store, 4031 offer for trade (a the bag
    // slot); 4003 unequip (a the slot); 4006 buy (a the goods' row, b the count); 4008 take (a the
    // storage slot); 4009 set a shortcut (a the shortcut, b the id, 0 none); 4020 ride or get
    // off; 4021 call or send back the pet; 4030 ask the target player to trade (a his id); 4032
    // confirm, 4033 cancel the trade. 4010 and 4011 put the selected skill on shortcut group 1 or
    // 2, 4012 takes it off, 4013 uses a shortcut and 4014 switches the group, in the client.
    // Messages: 4001 open a form (u16 id); 4002 the trade's state (u8 state: 0 none, 2 open,
    // 4 both confirmed); 4003 the other side's offer (readItems); 4004 the bag slots offered (u8
    // n, n slots).
    static final int MSG_OPEN_FORM = 4001, MSG_TRADE = 4002, MSG_TRADE_OFFER = 4003, MSG_TRADE_MARKS = 4004;
    static Character mountInfo = new Character();
    static Page[] tradeSlots = new Page[20];
    /** The widget that sent the event being handled (a menu's event: the widget it was opened from). */
    static int eventWidget;

    static void itemMessage(int code, byte[] b, int p) {
        switch (code) {
            case MSG_OPEN_FORM:
                if (findFormById(readUShortBE(b, p)) == null) openForm(0, (short) readUShortBE(b, p));
                break;
            case MSG_TRADE:
                player.tradeState = readUByteBE(b, p);
                tradeMode = player.tradeState > 0;
                CForm trade = findFormById(27);
                if (!tradeMode && trade != null) closeForm(trade.getCursor());
                if (!tradeMode) clearItems(tradeSlots);
                refreshItemForms();
                break;
            case MSG_TRADE_OFFER:
                readItems(tradeSlots, b, p, 4, 0);
                for (int i = 0; i < tradeSlots.length; i++) if (tradeSlots[i] != null) ((GameItem) tradeSlots[i]).startCooldown();
                break;
            case MSG_TRADE_MARKS:
                for (int i = 0, n = readUByteBE(b, p); i < n; i++) {
                    Page it = Character.bagItems[readUByteBE(b, p + 1 + i)];
                    if (it instanceof GameItem) ((GameItem) it).startCooldown();
                }
                itemsMarked = true;
                break;
            default:
                break;
        }
    }

    /** The character a form shows: the mount on form 23, the pet on form 24, else its own. */
    static void fillForm(CForm f) {
        if (f.getType() != 0) return;
        if (f.getFormId() == 23 || f.getFormId() == 24) f.setEnterHandler(f.getFormId() == 23 ? mountInfo : petInfo);
        Character c = f.getEnterHandler();
        for (int i = 0; i < f.getWidgetCount(); i++) {
            CWidget w = f.getWidgetAt(i);
            int id = w.getId();
            if (w instanceof CGrid) {
                CGrid g = (CGrid) w;
                Page[] pack = id == 6 ? shopGoods() : id == 7 ? Character.bagItems : id == 8 ? Character.storageItems : tradeSlots;
                int n = id == 6 ? characterInfo.shopCount : id == 7 ? bagSize : id == 8 ? storageSize : tradeSlots.length;
                if (g.getGridKind() >= 0) g.loadItems(c);
                else if (id == 29) {
                    g.setItemsRange(Character.shortcuts, Character.activeGroup * 5, 5, 0, 5);
                    g.setDrawFlags(-1);  // every cell draws its cooldown (Page.drawHealthBar)
                } else if (id >= 6 && id <= 10 && n > 0) g.setItemsRange(pack, 0, n, g.getSelectionLimit(), n);
            } else if (w instanceof CList && id >= 30 && id <= 32) {
                fillList((CList) w, id, c);
            } else if (w instanceof CObjectBox && id == 11 && c != null && ((CObjectBox) w).getCharacter() != c) {
                ASprite look = c == mountInfo ? getSpriteVariant(24, c.profession) : c == petInfo ? getSpriteVariant(4, c.profession) : spriteForCharacter(c, false);
                ((CObjectBox) w).setCharacterView(new AnimationPlayer(look, 0, 0), c);
            }
        }
    }

    /** The rows of list 30 (skills: name, level), 31 (buffs: name, time left) or 32 (pet attributes). */
    static void fillList(CList l, int id, Character c) {
        Vector rows = new Vector();
        if (id == 30) {
            for (int i = 0; i < Character.skillList.length; i++) {
                EntityTable e = Character.skillList[i];
                if (e != null) rows.addElement(new Object[] {e.getName(), getText(3040) + e.lastValue, new Integer(e.getKey()), e});
            }
        } else if (id == 31) {
            Codes[] buffs = c.getBuffs();
            CTimer[] timers = new CTimer[buffs.length];
            for (int i = 0; i < buffs.length; i++) {
                rows.addElement(new Object[] {iconText(5, buffs[i].iconIndex, 0) + buffs[i].getTitle(), "", new Integer(buffs[i].getCode())});
                timers[i] = new CTimer();
                timers[i].setForm(l.getForm());
                timers[i].setDurationSeconds(buffs[i].getTimer() / 1000);
                timers[i].start();
            }
            l.setTimers(timers);
            l.setTimerCell(1);
        } else {
            int[] v = {c.petLevel, c.petHp, c.petMp, c.petAttack, c.petDefense, c.petMagic, c.petResist, c.petSpeed, c.petDodge, c.petHit,
                    c.petCrit, c.petStrength, c.petAgility, c.petIntellect};
            for (int i = c.petLevel < 0 ? v.length : 0; i < v.length; i++) rows.addElement(new Object[] {getText(3060 + i), String.valueOf(v[i]), new Integer(i)});
        }
        String[][] texts = new String[rows.size()][];
        Vector[] items = new Vector[rows.size()];
        for (int i = 0; i < texts.length; i++) {
            Object[] r = (Object[]) rows.elementAt(i);
            texts[i] = new String[] {(String) r[0], (String) r[1]};
            items[i] = new Vector();
            for (int k = 2; k < r.length; k++) items[i].addElement(r[k]);
        }
        int row = l.getSelectedRow();
        l.setDataWithDetails(texts, null, items, 0);
        if (row > 0 && row < texts.length) l.setSelectedIndex(row);
    }

    /** The shop's goods as grid pages: state the price, extra the currency (CEvent's price rule). */
    static Page[] shopGoods() {
        Page[] goods = characterInfo.shopItems;
        for (int i = 0; goods != null && i < goods.length; i++) {
            if (goods[i] == null) continue;
            goods[i].setState(characterInfo.getShopPrice(i));
            goods[i].setExtra(1);
        }
        return goods;
    }

    /** Refills the item widgets of the open forms, and the player's mount look, after the character changed. */
    static void refreshItemForms() {
        Character.refreshSlots();
        attachMount(-1, 0);
        player.requestMountUpdate(true);
        player.applyMount();
        for (int i = 0; i < forms.size(); i++) fillForm((CForm) forms.elementAt(i));
    }

    /** Before a menu opens from the skill list: the selected skill's id, which its conditions test. */
    static void noteSelection(CForm parent) {
        CWidget w = parent.getFocus();
        Vector row = w instanceof CList ? ((CList) w).getSelectedItems() : null;
        if (row != null && row.size() > 0 && row.elementAt(0) instanceof Integer) selectedSkillId = ((Integer) row.elementAt(0)).intValue();
    }

    /** An item event of a form or menu (see above): the slot it is about, checks, the request. */
    static void itemEvent(int code, CForm form) {
        if (form == null) return;
        CWidget w = form.getWidgetById(eventWidget);
        if (!(w instanceof CGrid) || code == 4006) w = form.getWidgetById(code == 4006 ? 6 : code == 4013 ? 29 : 7);
        int slot = w instanceof CGrid ? ((CGrid) w).getCursorIndex() : -1;
        Page item = w instanceof CGrid ? ((CGrid) w).getCursorItem() : null;
        int count = 1;
        CWidget box = form.findWidgetByType(4);
        if (box != null && !isEmpty(((CTextBox) box).getText())) count = Integer.parseInt(((CTextBox) box).getText());
        int status = 0;
        switch (code) {
            case 4001:
                if (item instanceof GameItem) status = ((GameItem) item).getUseStatus();
                break;
            case 4002:
                if (item instanceof GameItem) status = ((GameItem) item).computeStatus(false, player);
                break;
            case 4005:
                if (item instanceof GameItem && box == null) count = ((GameItem) item).count;
                // a grid that picks several (the shop's bag) sells what is picked
                int[] picked = w instanceof CGrid && ((CGrid) w).getSelectionLimit() > 1 ? ((CGrid) w).getSelection() : null;
                if (picked == null) break;
                for (int i = 0; i < picked.length; i++)
                    if (picked[i] >= 0) sendRequest(code, picked[i], count, 0);
                return;
            case 4010:
            case 4011:
            case 4012:
                CWidget list = form.getWidgetById(eventWidget);
                Vector row = list instanceof CList ? ((CList) list).getSelectedItems() : null;
                for (int i = 0; i < 10; i++) {
                    if (code == 4012 && Character.shortcutIds[i] == selectedSkillId) setShortcut(i, null);
                }
                if (code == 4012 || row == null || row.size() < 2) return;
                for (int i = (code - 4010) * 5; i < (code - 4009) * 5; i++) {
                    if (Character.shortcuts[i] == null) {
                        setShortcut(i, (Page) row.elementAt(1));
                        return;
                    }
                }
                showMessage(getText(3027));
                return;
            case 4013:
                useShortcut(slot - Character.activeGroup * 5);
                return;
            case 4014:
                Character.toggleGroup();
                refreshItemForms();
                return;
            case 4030:
                slot = Unit.currentTarget != null ? Unit.currentTarget.level : -1;
                break;
            default:
                break;
        }
        if (status != 0) showMessage(getText(2570 + status));
        else sendRequest(code, slot, count, 0);
    }

    /**
     * The player's pet follows him: a follower showing the pet (petInfo). Followers look like
     * chainSprite (Unit.loadSprite) in the pet's palette (getPaletteFor); without a followers'
     * sprite (the UI's), the pet's own (bank 4), its palettes as drawn.
     */
    static void petFollows(Unit u) {
        u.state = petInfo;
        if (chainSprite == null || chainSprite == sprites[0]) chainSprite = getSpriteVariant(4, petInfo.profession);
        for (int p = chainSprite.paletteMaps == null ? 0 : 4; p < 4; p++) chainSprite.setPalette(p, null);
    }

    static void setShortcut(int i, Page p) {
        Character.setSlot(i, p);
        sendRequest(4009, i, p == null ? 0 : p.getKey(), 0);
        refreshItemForms();
    }

    /**
     * Uses shortcut i of the active group: a consumable (Skill) uses itself; a skill of the skill
     * list (EntityTable) checks its conditions and cooldowns on the target the player chose on the
     * map (Unit.currentTarget), then starts its cooldown and asks the server. A refusal shows its
     * reason (text 3100 + code).
     */
    static void useShortcut(int i) {
        Page p = i >= 0 && i < 5 ? Character.slotItem(i) : null;
        if (p == null || Unit.player == null) return;
        Unit target = Unit.currentTarget;
        int code = Character.slotBounds(i, p instanceof EntityTable ? target : Unit.player);
        if (code == 0 && p instanceof EntityTable && ((EntityTable) p).isSingle()) {
            attack(target, (EntityTable) p);
        } else if (code == 0 && p instanceof EntityTable) {
            p.spawn();
            useSkill(p.getKey(), false);
        } else if (code != 0) showHint(0, getText(3100 + code));
    }

    // ------------------------------------------------------------------ tasks, scripts and the guide

    static CCinematic currentCinematic;
    static int currentScriptId = -1;
    static int trackedQuestCount;
    static int guideArea = -1;

    /**
     * Starts guide script id from the script pack, from its first step. A cinematic that runs the
     * jump (command 115) or the end (127) goes on with its update, so it is let go, not stopped.
     */
    static void jumpToScript(int id) {
        byte[] d = readPackBlock("script", id);
        if (d == null) return;
        CCinematic c = new CCinematic();
        c.load(new byte[][] {d});
        c.rewind();
        currentCinematic = c;
        currentScriptId = id;
    }

    static void endScript(int id) {
        currentCinematic = null;
        currentScriptId = -1;
        resetGuide();
        sendRequest(40, id, 0, 0);
    }

    static void resetGuide() {
        guideArea = -1;
        hintTimer = 0;
    }

    /** Guide area i is widget i of the top form, where it was drawn (a soft key sits in its corner). */
    static int[] getAreaRect(int area) {
        guideArea = area;
        CForm f = topForm();
        CWidget w = f != null ? f.getWidgetById(area) : null;
        return w != null ? w.getBoundsArray(0) : null;
    }

    static void setTaskState(int code, int state) {
        sendRequest(41, code, state, 0);
    }

    static void onTaskCompleted(int id) {
        showHint(0, getText(2581));
        sendRequest(42, id, 0, 0);
    }

    // ------------------------------------------------------------------ team, friends, guild

    static String[] memberNames = new String[5];
    static Team teamData;
    static Party partyState = new Party();
    static Vector friends = new Vector();
    static Vector blacklist = new Vector();

    static class Team {
        Member[] members;
    }

    static class Member {
        int id;
        String name;
    }

    /** The party queue: active while the player waits in it. */
    static class Party {
        boolean active;

        boolean isActive() { return active; }
    }

    static boolean isFriend(String name) {
        return name != null && friends.contains(name);
    }

    static boolean isBlacklisted(String name) {
        return name != null && blacklist.contains(name);
    }

    static boolean isInTeam(String name) {
        for (int i = 0; name != null && i < memberNames.length; i++) if (name.equals(memberNames[i])) return true;
        return false;
    }

    static boolean isTeammate(Unit u) {
        return u != null && u.state != null && isInTeam(u.state.getName());
    }

    /**
     * The entry the player talks to when he reaches NPC id (Unit.interact: its grid target and the
     * selection request 24 sends, as Unit.pickItem sends the NPC's id): the id while that NPC is on
     * the map, else -1.
     */
    static int findEntry(int id) {
        return findObject(20001, id) != null ? id : -1;
    }

    // ------------------------------------------------------------------ what the social screens show

    /**
     * Kinds of EV_FILL: the task list (rows: task, state; ints: id), the selected task (its summary
     * and progress), the tracked tasks, the team (rows: role, name; ints: id, 3 for the player in a
     * team, 1 for a member who is no friend, 2 for a friend), friends, blacklist and master,
     * partner and pupils (a tabbed list: a header row per group; ints: group, index in it, -1 for
     * the header), the guild (rows: field, value), the chat lines, the last chat line, the task
     * rewards (grid), the settings' options (CGame.checkBoxOptions, OPTION_ROWS).
     */
    static final int FILL_TASKS = 0, FILL_TASK = 1, FILL_TRACKER = 2, FILL_TEAM = 3, FILL_FRIENDS = 4,
            FILL_GUILD = 5, FILL_CHAT = 6, FILL_CHAT_LINE = 7, FILL_REWARDS = 8, FILL_OPTIONS = 9;
    /**
     * The chat list shows its lines a page at a time (CList's paging rows: the leading one sends
     * FILL_CHAT_BACK, the trailing one FILL_CHAT_ON); chatPagesBack counts the pages back from the
     * newest, which a new line keeps in view. Each row's items hold the whole line, the list's tip.
     */
    static final int FILL_CHAT_BACK = 10, FILL_CHAT_ON = 11, CHAT_PAGE = 4;
    static int chatPagesBack;
    /** What was filled: {form cursor, kind, widget id}, filled again when its data changes. */
    static Vector fills = new Vector();

    static void fill(CForm form, int kind, int id) {
        CWidget w = form != null ? form.getWidgetById(id) : null;
        if (w == null) return;
        if (kind == FILL_CHAT_BACK || kind == FILL_CHAT_ON) { // the chat list's paging rows
            chatPagesBack += kind == FILL_CHAT_BACK ? 1 : -1;
            kind = FILL_CHAT;
        }
        boolean known = false;
        for (int i = 0; i < fills.size(); i++) {
            int[] f = (int[]) fills.elementAt(i);
            known |= f[0] == form.getCursor() && f[2] == id;
        }
        if (!known) fills.addElement(new int[] {form.getCursor(), kind, id});
        Vector rows = new Vector(), ints = new Vector();
        StringBuffer text = new StringBuffer();
        int page = 0, pageCount = 1;
        Task[] tasks = Character.tasks != null ? Character.tasks : new Task[0];
        switch (kind) {
            case FILL_TASKS:
                for (int i = 0; i < tasks.length; i++) {
                    if (tasks[i] == null) continue;
                    rows.addElement(new String[] {(tasks[i].isTracked() ? getText(3210) : "") + tasks[i].text, tasks[i].getStateText()});
                    ints.addElement(ints(tasks[i].id, 0));
                }
                break;
            case FILL_TASK:
            case FILL_TRACKER:
                CWidget l = form.findWidgetByType(2);
                Vector sel = kind == FILL_TASK && l != null ? ((CList) l).getSelectedItems() : null;
                for (int i = 0; i < tasks.length; i++) {
                    Task t = tasks[i];
                    if (t == null || (kind == FILL_TASK ? sel == null || eventArg(sel, 0) != t.id : !t.isTracked())) continue;
                    text.append(kind == FILL_TASK ? t.getSummary() : t.text);
                    for (int j = 0; t.slots != null && j < t.slots.length; j++) text.append(kind == FILL_TASK ? "\n" : " ").append(t.getSlotText(j));
                    text.append('\n');
                }
                break;
            case FILL_TEAM:
                int n = teamData != null && teamData.members != null ? teamData.members.length : 0;
                for (int i = 0; i < n; i++) {
                    String name = teamData.members[i].name;
                    rows.addElement(new String[] {getText(i == 0 ? 3220 : 3221), name});
                    ints.addElement(ints(teamData.members[i].id, namesMatch(name, player.getName()) ? 3 : isFriend(name) ? 2 : 1));
                }
                if (n == 0) {
                    rows.addElement(new String[] {getText(3222), player.getName()});
                    ints.addElement(ints(0, 0));
                }
                break;
            case FILL_FRIENDS:
                Vector relations = new Vector();
                relations.addElement(getText(3226) + (isEmpty(player.masterName) ? getText(748) : player.masterName));
                relations.addElement(getText(3227) + (isEmpty(player.partnerName) ? getText(748) : player.partnerName));
                for (int i = 0; player.pupilNames != null && i < player.pupilNames.length; i++) {
                    if (!isEmpty(player.pupilNames[i])) relations.addElement(getText(3228) + player.pupilNames[i]);
                }
                Vector[] groups = {friends, blacklist, relations};
                Vector bodies = new Vector();
                for (int g = 0; g < groups.length; g++) {
                    bodies.addElement(new Integer(groups[g].isEmpty() ? -1 : rows.size() + 1));
                    rows.addElement(new String[] {getText(3223 + g) + " (" + groups[g].size() + ")"});
                    ints.addElement(ints(g, -1));
                    for (int i = 0; i < groups[g].size(); i++) {
                        bodies.addElement(new Integer(-2));
                        rows.addElement(new String[] {"  " + groups[g].elementAt(i)});
                        ints.addElement(ints(g, i));
                    }
                }
                TabHelper.bodies = new int[bodies.size()];
                for (int i = 0; i < bodies.size(); i++) TabHelper.bodies[i] = ((Integer) bodies.elementAt(i)).intValue();
                break;
            case FILL_GUILD:
                String title = player.guildId == 0 ? getText(748) : player.getGuildTitle();
                String[] values = {title != null ? title : player.guildName, String.valueOf(player.guildRank), String.valueOf(player.guildScore),
                        String.valueOf(player.guildMemberCount), String.valueOf(player.alliedGuilds != null ? player.alliedGuilds.length : 0)};
                for (int i = 0; i < values.length; i++) rows.addElement(new String[] {getText(3230 + i), player.guildId == 0 && i > 0 ? "-" : values[i]});
                break;
            case FILL_CHAT:
                pageCount = Math.max(1, (chatLog.size() + CHAT_PAGE - 1) / CHAT_PAGE);
                chatPagesBack = Math.max(0, Math.min(pageCount - 1, chatPagesBack));
                page = pageCount - 1 - chatPagesBack;
                int end = chatLog.size() - chatPagesBack * CHAT_PAGE; // pages end at the newest line
                for (int i = Math.max(0, end - CHAT_PAGE); i < end; i++) {
                    rows.addElement(new String[] {(String) chatLog.elementAt(i)});
                    Vector tip = new Vector();
                    tip.addElement(chatLog.elementAt(i));
                    ints.addElement(tip);
                }
                break;
            case FILL_CHAT_LINE:
                if (!chatLog.isEmpty()) text.append(chatLog.lastElement());
                break;
            case FILL_OPTIONS:
                for (int i = 0; i < OPTION_ROWS.length; i++) {
                    checkBoxOptions[i][0] = OPTION_ROWS[i];
                    checkBoxOptions[i][2] = isOptionEnabled(OPTION_ROWS[i]) ? 0 : 1;
                }
                if (w instanceof CCheckBox) ((CCheckBox) w).setChanged(true); // its rule shows the focused option's value
                break;
            default:
                Vector items = new Vector();
                for (int r = 0; player.rewardIds != null && r < player.rewardIds.length; r++) {
                    for (int c = 0; c < player.rewardIds[r].length; c++) {
                        if (player.rewardIds[r][c] < 0) continue;
                        GameItem it = new GameItem(0x3000 | player.rewardIds[r][c], 0);  // an item, keyed as TextEntry keys its entries
                        it.count = player.rewardCounts[r][c];
                        items.addElement(it);
                        text.append(formatLabel(it.getName(), null, it.count)).append(' ');
                    }
                }
                Page[] pages = new Page[items.size()];
                items.copyInto(pages);
                if (w instanceof CGrid) ((CGrid) w).setItems(pages, 0);
                break;
        }
        if (w instanceof CStringItem) {
            ((CStringItem) w).setText(text.toString().trim());
        } else if (w instanceof CList) {
            CList list = (CList) w;
            int at = list.getSelectedRow();
            String[][] cells = new String[rows.size()][];
            Vector[] data = new Vector[ints.size()];
            rows.copyInto(cells);
            ints.copyInto(data);
            list.setDataWithDetailsMode(cells, null, data.length > 0 ? data : null, page, pageCount);
            if (kind != FILL_CHAT) list.setSelectedIndex(Math.min(at, cells.length - 1));
            else if (chatPagesBack == 0) list.setSelectedIndex(list.getItemCount() - 1); // the newest line
        }
    }

    /** The tasks count the items of their slots in the bag again (Task.applySet, through Character.postEvent). */
    static void countTaskItems() {
        Task[] tasks = Character.tasks != null ? Character.tasks : new Task[0];
        for (int i = 0; i < tasks.length; i++) {
            for (int j = 0; tasks[i] != null && tasks[i].slots != null && j < tasks[i].slots.length; j++) {
                if (tasks[i].slots[j][6] == 1) Character.postEvent(tasks[i].slots[j][0], 0, 0, 8);
            }
        }
    }

    static Vector ints(int a, int b) {
        Vector v = new Vector();
        v.addElement(new Integer(a));
        v.addElement(new Integer(b));
        return v;
    }

    /** Fills again what the open forms show of these kinds; forms closed since are forgotten. */
    static void refill(int... kinds) {
        for (int i = fills.size() - 1; i >= 0; i--) {
            int[] f = (int[]) fills.elementAt(i);
            CForm form = getForm(f[0]);
            if (form == null) fills.removeElementAt(i);
            for (int k = 0; form != null && k < kinds.length; k++) if (kinds[k] == f[1]) fill(form, f[1], f[2]);
        }
    }

    // ------------------------------------------------------------------ settings, flags, records, sound

    static int flagCount = 256;
    static int options = -1;
    static boolean editMode, ghostMode;
    static String exemptChannel = "", exemptChannelAlt = "";
    static final Platform platform = new Platform();
    static int loopSound = -1;

    /** The distribution channel the client reports. */
    static class Platform {
        String channel = "";

        String getChannel() { return channel; }
    }

    /** Game flag n, one of the flagCount flags the server sends (Character.readNoteAndFlags). */
    static boolean testFlag(int n) {
        return Character.hasDataFlag(n);
    }

    static int flagIndex(int id) {
        return id < 0 ? 0 : id % flagCount;
    }

    /** Options are bits saved in the record "options", all on at first. */
    static boolean isOptionEnabled(int n) {
        if (options == -1) {
            byte[] r = readRecord("options");
            options = r != null && r.length >= 4 ? readIntBE(r, 0) : 0x7FFFFFBF;
        }
        return (options >> n & 1) != 0;
    }

    /**
     * The settings screen (form 6): the option of each row of its list (sound,
     * effects, all names, the words over the units, the auto-hunt notices); CGame.checkBoxOptions
     * holds a row's {option, -, value: 0 on, 1 off}, the value CEvent's action 10 shows.
     * EV_OPTION (option list id, value box id) saves the value shown for the focused row.
     */
    static final int[] OPTION_ROWS = {0, 1, 2, 3, 7};
    static final int EV_OPTION = 153;

    static void setOption(int n, boolean on) {
        isOptionEnabled(n);
        options = on ? options | 1 << n : options & ~(1 << n);
        byte[] r = new byte[4];
        writeIntBE(r, 0, options);
        writeRecord("options", r);
    }

    static boolean effectsEnabled() { return isOptionEnabled(1); }
    static boolean showAllNames() { return isOptionEnabled(2); }
    static boolean isHudHidden() { return !isOptionEnabled(3); }
    static boolean isSpecialEnabled() { return isOptionEnabled(4); }
    static boolean isAltLayout() { return !isOptionEnabled(5); }

    static android.media.SoundPool soundPool;
    static int loopRequest = -1, loopSoundFile, loopStream;

    /** A unit asks for its loop sound this frame (while option 0, sound, is on). */
    static void playLoopSound(int id) {
        if (id >= 0 && isOptionEnabled(0)) loopRequest = id;
    }

    /**
     * After the units' frame: the loop sound asked for plays through the platform's SoundPool (the
     * placeholder file res/raw/loop), or stops when none asked.
     */
    static void updateLoopSound() {
        if (loopRequest != loopSound) {
            if (soundPool == null) {
                soundPool = new android.media.SoundPool(1, android.media.AudioManager.STREAM_MUSIC, 0);
                loopSoundFile = soundPool.load(appContext, R.raw.loop, 1);
            }
            if (loopStream != 0) soundPool.stop(loopStream);
            loopStream = loopRequest < 0 ? 0 : soundPool.play(loopSoundFile, 1, 1, 1, -1, 1);
            loopSound = loopStream != 0 || loopRequest < 0 ? loopRequest : -1;
        }
        loopRequest = -1;
    }

    /** The loop sound of an NPC template: its value (-1 none). */
    static int soundIdFor(int template) {
        int v = getTemplateValue(findTemplate(template), 5);
        return isEmptyValue(v) ? -1 : v & 0xFF;
    }
}
