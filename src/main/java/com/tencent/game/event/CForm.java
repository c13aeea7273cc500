/*
 * Holds one screen of UI widgets built from packed byte records and runs its per-frame input,
 * update and draw passes. The constructor chosen sets the form's type. A form id loads form data
 * as type 0. A template index loads template data as type 1 and copies the enter and exit handlers
 * of the form at the parent cursor. readWidgets decodes each record, createWidget maps it to a
 * widget class, and addWidget appends it to the widgets vector, whose size is mirrored in
 * widgetCount. update and draw dispatch on type, while focus, soft keys, top bar and menu are
 * cached references into that same vector, refreshed as the form updates.
 */
package com.tencent.game.event;

import android.os.Bundle;
import android.os.Message;

import java.util.Vector;

public class CForm {
    /**
     * Only stored and returned here; a template form copies both handlers from its parent form
     * when it is built.
     */
    private Character enterHandler;
    private Character exitHandler;
    /**
     * Set by loadForm or loadTemplate; forms 54 and 5 clear GLLib's enabled flag on load and set
     * it again in destroy.
     */
    private int formId;
    /**
     * Offset handed to drawWidgets by draw; nothing in this class changes it from 0.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Created lazily by addWidget and set to null by destroy, so most accessors check for null;
     * widgetCount is reset to its size after every add or remove.
     */
    private Vector widgets;
    private int widgetCount = 0;
    private CWidget focus;
    /**
     * Id the focus had when updateMain last committed it; comparing it with focus.getId() is how a
     * focus move is detected and reported.
     */
    private int focusId;
    /**
     * Position of this form in CGame's form list, set through setCursor; isTopForm, the Handler
     * messages and the open, close and destroy calls identify the form by it.
     */
    private int cursor = 0;
    /**
     * Set when a widget is removed; the next update re-sorts drawOrder and clears it.
     */
    private boolean dirty = false;
    private final int initialCapacity = 0x14;
    /**
     * Maps draw position to an index in widgets; sortDrawOrder grows it when widgetCount exceeds
     * its length.
     */
    private int[] drawOrder = new int[0x14];
    /**
     * Set by readWidgets when a type 9 widget covers the whole screen; destroy then invalidates
     * the game scene.
     */
    private boolean fullScreen = false;
    private CWidget topBar;
    public long lastChangeTime = 0L;
    private boolean focusChanged = false;
    /**
     * 0 for a form built from a form id, 1 for one built from a template; update uses it to choose
     * updateMain or updateTransient.
     */
    private int type;
    /**
     * Cached command bars whose layout modes are 0, 1 and 2, found by updateSoftKeys and dropped
     * when they no longer qualify.
     */
    private CWidget leftSoftKey;
    private CWidget middleSoftKey;
    private CWidget rightSoftKey;
    /**
     * Set by addWidget only on type 1 forms when a type 6 widget is added; a later match replaces
     * an earlier one.
     */
    private CWidget menu;
    private int parentCursor;
    private int parentWidgetId;

    /**
     * Off by default; sendOpenMessage and sendCloseMessage post nothing until
     * setNotifyEnabled(true) is called.
     */
    private boolean notifyEnabled = false;

    /**
     * Leaves the form with no widgets and type 0, so the list methods return null or do nothing
     * until widgets are added.
     */
    CForm() {
    }

    CForm(int templateIndex, int parentCursor, int parentWidgetId, Vector widgets) {
        CForm form;
        this.type = 1;
        this.parentCursor = parentCursor;
        this.parentWidgetId = parentWidgetId;
        // The handlers are copied before the template loads, so the parent must already be
        // registered at parentCursor; if the lookup returns null, both handlers stay null.
        form = CGame.getForm(parentCursor);
        if (form != null) {
            this.setEnterHandler(form.getEnterHandler());
            this.setExitHandler(form.getExitHandler());
        }
        // When loading fails no widgets were added, so there is nothing to sort.
        if (this.loadTemplate(templateIndex, widgets)) {
            this.sortDrawOrder();
            this.dirty = false;
        }
    }

    CForm(int formId, Character enterHandler, Character exitHandler) {
        this.type = 0;

        this.setEnterHandler(enterHandler);
        this.setExitHandler(exitHandler);

        if (loadForm(formId)) {
            sortDrawOrder();
            dirty = false;
        }
    }

    /**
     * Ids outside 0 to 119 return false and leave formId unchanged. A valid id with null data
     * still sets formId but returns false. The palette is initialised before any widget is
     * decoded.
     */
    boolean loadForm(int id) {
        byte[] data;
        boolean result = false;

        if ((id >= 0) && (id < 120)) {
            formId = id;
            fullScreen = false;
            data = CGame.getFormData(formId);

            if (data != null) {
                CWidget.initPalette();
                readWidgets(data);
                if ((id == 54) || (id == 5)) {
                    GLLib.setEnabledFlag(false);
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Decodes a stream of records, each one unsigned length byte followed by that many
     * little-endian 16-bit values. For bytes {2, 1, 0, 0x34, 0x12} the record is {1, 0x1234},
     * which createWidget turns into a CStringItem. A record whose type createWidget does not know
     * yields null and is skipped.
     */
    private void readWidgets(byte[] data) {
        CWidget widget;
        int recordLength;
        short[] record;
        int i;
        int j;

        for (recordLength = 0, record = null, i = 0; i < data.length; ) {
            recordLength = data[i++] & 0x000000FF;

            record = new short[recordLength];

            for (j = 0; j < recordLength; j++, i += 2) {
                record[j] = (short) ((data[i] & 0x00FF) |
                        ((data[i + 1] & 0x00FF) << 8));
            }
            widget = createWidget(record);

            if (widget != null) {
                // A type 9 widget that starts at or before the origin and is at least screen-sized
                // marks the form as full screen.
                if (widget.getType() == 9 &&
                        widget.getX() <= 0 &&
                        widget.getY() <= 0 &&
                        widget.getWidth() >= CGame.SCREEN_W &&
                        widget.getHeight() >= CGame.SCREEN_H) {
                    fullScreen = true;
                }

                // Each widget flagged 1 and 2 but not 8 replaces the previous candidate, so the
                // last such widget in the data becomes the initial focus.
                if (widget.hasFlag(1) &&
                        widget.hasFlag(2) &&
                        !widget.hasFlag(8)) {
                    focus = widget;
                    focusId = focus.getId();
                }

                addWidget(widget);
            }
        }
    }

    /**
     * The first record value selects the class, and any value without a case gives null, which
     * readWidgets drops. Text boxes, grids, object boxes and style 3 checkboxes get flag 512,
     * which drawWidgets reads to skip the focus frame around them.
     */
    private CWidget createWidget(short[] data) {
        CWidget widget;
        widget = null;

        switch (data[0]) {
            case 1:
                widget = new CStringItem(data, this);
                break;

            case 2:
                widget = new CList(data, this);
                break;

            case 3:
                widget = new CCommandBar(data, this);
                break;

            case 4:
                widget = new CTextBox(data, this);

                if (widget != null) {
                    widget.addFlag(512);
                }
                break;

            case 5:
                widget = new CGrid(data, this);

                if (widget != null) {
                    widget.addFlag(512);
                }
                break;

            case 6:
                widget = new CMenu(data, this);
                break;

            case 8:
                widget = new CTopBar(data, this);
                break;

            case 9:
                widget = new CTable(data, this);
                break;

            case 10:
                widget = new CCheckBox(data, this);

                if (widget != null) {
                    if (((CCheckBox) widget).getStyle() == 3) {
                        widget.addFlag(512);
                    }
                }
                break;

            case 11:
                widget = new CObjectBox(data, this);

                if (widget != null) {
                    widget.addFlag(512);
                }
                break;

            case 12:
                widget = new CTimer(data, this);
                break;

            case 13:
                widget = new CJumper(data, this);
                break;

            // Both values build a CEvent. drawWidgets never draws widgets whose type is 100 or
            // more, and updateWidgets calls processCommand on those of type 101.
            case 100:
            case 101:
                widget = new CEvent(data, this);
                break;
        }

        return widget;
    }

    /**
     * Ids of 0 or less return null without a search; with duplicate ids the earliest added widget
     * wins.
     */
    CWidget getWidgetById(int id) {
        CWidget widget;

        if (id <= 0) {
            return null;
        }

        if (widgets == null || widgets.size() == 0) {
            return null;
        }

        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);

            if (widget != null && widget.getId() == id) {
                return widget;
            }
        }

        return null;
    }

    /**
     * The index is into insertion order, not into drawOrder.
     */
    CWidget getWidgetAt(int index) {

        if (index < 0 || index >= this.widgetCount) {
            return null;
        }

        if (widgets != null && widgets.size() != 0) {
            return (CWidget) widgets.elementAt(index);
        } else {
            return null;
        }
    }

    // True when the key at the given index is pressed or repeating
    static final boolean isKeyPressedOrRepeating(int key) {
        // A state of exactly 1, or any state of 7 and above, counts; a null state array or an
        // index outside it gives false.
        boolean result = false;
        byte[] keyStates = GLLib.getKeyStates();

        if (keyStates != null) {
            if (key >= 0 && key < keyStates.length && (keyStates[key] == 1 || keyStates[key] >= 7)) {
                result = true;
            }
        }

        return result;
    }

    final CWidget getFocus() {
        return focus;
    }

    /**
     * Unlike setFocusById this accepts any widget, including null; focusChanged makes updateMain
     * commit the new widget's id at the end of the frame.
     */
    public void setFocus(CWidget widget) {
        focus = widget;
        focusChanged = true;
    }

    void setCursor(int cursor) {
        this.cursor = cursor;
    }

    int getCursor() {
        return cursor;
    }

    /**
     * Unknown or non-positive ids leave the focus as it was.
     */
    void setFocusById(int id) {
        CWidget nextFocus = getWidgetById(id);

        if (nextFocus != null) {
            focus = nextFocus;
            focusChanged = true;
        }
    }

    int getOriginX() {
        return originX;
    }

    int getOriginY() {
        return originY;
    }

    int getFormId() {
        return formId;
    }

    int getWidgetCount() {
        return widgetCount;
    }

    /**
     * Null is ignored. A type 8 widget in mode 0 becomes the top bar, and on type 1 forms a type 6
     * widget becomes the menu. In both cases a later match replaces an earlier one.
     */
    void addWidget(CWidget widget) {
        if (widget == null) {
            return;
        }

        if (widgets == null) {
            widgets = new Vector();
        }
        // Flag 64 arms bindWidgets for the first updateWidgets pass. saveBounds runs before widgetCount
        // is updated.
        widget.setForm(this);
        widget.addFlag(64);
        widgets.addElement(widget);

        if (widget.getType() == 8 &&
                ((CTopBar) widget).getMode() == 0) {
            topBar = widget;
        }

        if (type == 1 &&
                widget.getType() == 6) {
            menu = widget;
        }
        widget.saveBounds();
        widgetCount = widgets.size();
    }

    /**
     * Releases the widget, removes it and sets dirty so the next update re-sorts drawOrder; later
     * widgets shift down one index. The index must be in range, because elementAt throws
     * otherwise.
     */
    void removeWidget(int index) {
        CWidget widget;

        if (widgets == null || widgets.size() == 0) {
            return;
        }

        widget = (CWidget) widgets.elementAt(index);

        if (widget != null) {
            releaseWidget(widget);
        }
        widgets.removeElementAt(index);
        widgetCount = widgets.size();
        dirty = true;
    }

    /**
     * CGame is told about the close before any widget is released. An empty or already destroyed
     * form returns right after that, skipping the scene invalidation and the input clear.
     * Otherwise each widget is released, widgets becomes null, and the list methods that check for
     * null return early from then on.
     */
    void destroy() {
        CWidget widget;

        if ((getFormId() == 54) || (getFormId() == 5)) {
            GLLib.setEnabledFlag(true);
        }
        CGame.onFormClosed(getCursor(), getFormId());

        if (widgets == null) {
            return;
        }

        if (widgets.size() == 0) {
            return;
        }


        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);

            if (widget != null) {
                releaseWidget(widget);
            }
        }

        widgets.removeAllElements();
        widgets = null;

        if (isFullScreen()) {
            if (CGame.gameScene != null) {
                CGame.gameScene.invalidate();
            }
        }
        CGame.clearInput();
    }

    /**
     * captureTouch runs once per frame before either path; a type other than 0 or 1 updates
     * nothing.
     */
    void update(int dt) {
        CWidget.captureTouch();

        switch (type) {
            case 0:
                updateMain(dt);
                break;

            case 1:

                updateTransient(dt);
                break;
        }
    }

    /**
     * The order matters. Keys and the pointer move focus first, and soft keys are resolved again
     * before they update. The focus change is then reported, and the general pass runs before the
     * focused widget. focusId is committed last, so the next frame compares against it.
     */
    void updateMain(int dt) {
        if (widgets == null || widgets.size() == 0) {
            return;
        }

        navigateFocus(dt);
        focusUnderPointer(dt);
        updateSoftKeys();
        updateWidget(leftSoftKey, dt);
        updateWidget(middleSoftKey, dt);
        updateWidget(rightSoftKey, dt);
        updateWidget(topBar, dt);

        // A differing focusId means the focus moved since the last commit. The old widget is
        // looked up by id, so one that was removed gets no unfocus call. With dt of 0 focusChanged
        // is not set here, so the id is committed only if something else sets it.
        if (focus != null && focusId != focus.getId()) {
            if (dt != 0) {
                focusChanged = true;
            }

            CGame.clearInput();

            if (CGame.isFocusEventEnabled()) {
                CWidget oldFocus = getWidgetById(focusId);
                if (oldFocus != null) {
                    CGame.onFocusChange(false, this, oldFocus);
                }
                CGame.onFocusChange(true, this, focus);
            }

            // A list that gains focus is invalidated so it redraws in its focused state.
            if (focus.getType() == 2) {
                ((CList) focus).invalidate();
            }
            lastChangeTime = GLLib.currentTimeMillis();
        }

        // The focused widget is updated after the general pass. Widgets with flag 0x4000 get an
        // extra update without saveBounds, so a focused one with that flag updates twice.
        updateWidgets();
        refreshFlagged(dt);
        updateWidget(focus, dt);

        if (dirty) {
            sortDrawOrder();
            dirty = false;
        }

        // Pending input in CGame also forces focusId to be read again from the current focus.
        if (CGame.hasPendingInput()) {
            focusChanged = true;
        }

        if (focus != null && focusChanged) {
            focusId = focus.getId();
            focusChanged = false;
        }
    }

    /**
     * Template forms skip key and pointer focus handling, the right soft key and the top bar, and
     * update the menu instead. Soft keys are resolved after the left and middle keys update, so a
     * newly found key first updates on the next frame.
     */
    void updateTransient(int dt) {
        updateWidget(leftSoftKey, dt);
        updateWidget(middleSoftKey, dt);

        updateWidget(menu, dt);
        updateSoftKeys();
        updateWidgets();

        if (dirty) {
            sortDrawOrder();
            dirty = false;
        }
    }

    /**
     * Widgets flagged 128 are removed during the loop; i-- revisits the index that the next widget
     * shifted into, and widgetCount shrinks with each removal. Type 101 events run their command
     * whatever their flags, while other widgets are processed here only when flags 4, 8 and 4096
     * are all clear.
     */
    void updateWidgets() {
        CWidget widget;

        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);

            if (widget != null) {
                if (widget.hasFlag(128)) {
                    removeWidget(i--);
                } else {
                    if (widget.getType() == 101) {
                        CEvent event = (CEvent) widget;
                        event.processCommand();
                    } else {
                        if (!widget.hasFlag(4)
                                && !widget.hasFlag(8)
                                && !widget.hasFlag(4096)) {
                            // bindWidgets runs once, then flag 64 is cleared. resetAppear re-arms it
                            // for every widget without flag 128 and clears 256.
                            if (widget.hasFlag(64)) {
                                widget.bindWidgets();
                                widget.removeFlag(64);
                            }

                            // Object boxes refresh their equipment and mount on every pass they
                            // are processed.
                            if (widget.getType() == 11) {
                                ((CObjectBox) widget).refreshEquipment();
                                ((CObjectBox) widget).refreshMount();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both form types draw the same way at the form origin; any other type draws nothing.
     */
    void draw(Graphics g) {
        switch (type) {
            case 0:
            case 1:
                drawWidgets(g, originX, originY);
                break;
        }
    }

    /**
     * Walks drawOrder, so higher layers are drawn later. Widgets with flag 8 or 4096 and types
     * from 100 up are skipped, and the clip is reset before each remaining widget. Command bars
     * are drawn only in layout mode 3 or while this form is on top. A focused grid or list then
     * draws its tip last, over everything else.
     */
    void drawWidgets(Graphics g, int offX, int offY) {
        CWidget widget;

        if (widgets == null || widgets.size() == 0) {
            return;
        }

        for (int i = 0; i < widgetCount; i++) {

            widget = (CWidget) widgets.elementAt(drawOrder[i]);

            if (widget == null) {
                continue;
            }

            if (widget.hasFlag(8) ||
                    widget.hasFlag(4096) ||
                    widget.getType() >= 100) {
                continue;
            }
            CGame.resetClip(g);

            // A focused widget without flag 512 gets corner frame 7 drawn around its outline
            // before the widget itself.
            if (!widget.hasFlag(512) && widget.isFocusedInForm()) {
                drawFrame(g, 7, widget.getOutlineX(), widget.getOutlineY(), widget.getOutlineWidth(),
                        widget.getOutlineHeight());
            }

            if (widget.getType() != 3 ||
                    ((CCommandBar) widget).getLayoutMode() == 3 ||
                    isTopForm()) {
                drawWidget(g, widget);
            }
        }

        if (focus != null) {
            if ((focus.getType() == 5 ||
                    focus.getType() == 2) &&
                    !focus.hasFlag(8) &&
                    !focus.hasFlag(4096) &&
                    isTopForm()) {
                // The tip is drawn only while no dialog is showing; the second test reduces to the
                // dialog not showing.
                if (CGame.dialog == null ||
                        (CGame.dialog != null && !CGame.dialog.isShowing())) {
                    if (focus.getType() == 5) {
                        ((CGrid) focus).drawTip(g);
                    } else if (focus.getType() == 2) {
                        ((CList) focus).drawTip(g);
                    }
                }
            }
        }
    }

    // Draws the four corners of the frame sprite
    void drawFrame(Graphics g, int frame, int x, int y, int w, int h) {
        // The corner size is subtracted so all four corners stay inside the rectangle. With x 10,
        // w 100 and cornerWidth 8, the top-right corner is drawn at x 102.
        int cornerWidth = CGame.sprites[0].getModuleWidth(frame);
        int cornerHeight = CGame.sprites[0].getModuleHeight(frame);
        CGame.sprites[0].paintFrame(g, frame,
                x, y, ASprite.flipTransforms[0]);
        CGame.sprites[0].paintFrame(g, frame, x + w - cornerWidth, y,
                1);
        CGame.sprites[0].paintFrame(g, frame, x, y + h - cornerHeight,
                2);
        CGame.sprites[0].paintFrame(g, frame, x + w - cornerWidth,
                y + h - cornerHeight, ASprite.flipTransforms[3]);
    }

    /**
     * release runs before clearReferences on every removal path, both in removeWidget and in
     * destroy.
     */
    void releaseWidget(CWidget widget) {
        widget.release();
        widget.clearReferences();
    }

    /**
     * Null widgets and those flagged 4, 8 or 4096 are skipped; the bounds are saved right before
     * each update.
     */
    void updateWidget(CWidget widget, int dt) {
        if (widget == null ||
                widget.hasFlag(4) ||
                widget.hasFlag(8) ||
                widget.hasFlag(4096)) {
            return;
        }
        widget.saveBounds();
        widget.update(dt);
    }

    /**
     * Only bit 0x4000 is tested here, so flags 4, 8 and 4096 do not stop this update.
     */
    void refreshFlagged(int dt) {
        CWidget widget;

        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);

            if ((widget.getFlags() & 0x4000) != 0) {
                widget.update(dt);
            }
        }
    }

    /**
     * Widgets flagged 8192 get a shade drawn after the widget itself.
     */
    void drawWidget(Graphics g, CWidget widget) {
        if (widget == null ||
                widget.hasFlag(8) ||
                widget.hasFlag(4096)) {
            return;
        }

        widget.draw(g);

        if (widget.hasFlag(8192)) {
            widget.drawShade(g);
        }
    }

    /**
     * Hit-tests the last press in insertion order and focuses the first widget flagged 1 that
     * contains it; command bars count only in layout mode 3. It sets focus without setting
     * focusChanged, but updateMain's id comparison still reports the move.
     */
    void focusUnderPointer(int dt) {
        CWidget widget;
        int x;
        int y;
        if (widgets == null || widgets.size() == 0) {
            return;
        }

        x = CGame.getPressX();
        y = CGame.getPressY();

        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);
            if (!widget.hasFlag(1) ||
                    (widget.getType() == 3 &&
                            ((CCommandBar) widget).getLayoutMode() != 3) ||
                    widget.hasFlag(8) ||
                    widget.hasFlag(4096)) {
                continue;
            }
            if (widget.containsPoint(x, y)) {
                focus = widget;
                return;
            }
        }
    }

    /**
     * Returns the first match in insertion order, or null if none matches.
     */
    CWidget findWidgetByType(int wType) {
        CWidget widget;

        if (widgets == null || widgets.size() == 0) {
            return null;
        }

        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);
            if (widget.getType() == wType) {
                return widget;
            }
        }
        return null;
    }

    public CWidget getLeftSoftKey() {
        return leftSoftKey;
    }

    public void setNotifyEnabled(boolean enable) {
        this.notifyEnabled = enable;
    }

    //界面打开时，通过 Handler 发送消息
    public void sendOpenMessage() {
        // Posts msg_type 3 with the form's cursor under msg_formID through CGame's Handler.
        if (notifyEnabled) {
            Message msg;
            msg = CGame.handler.obtainMessage();
            Bundle data;
            data = new Bundle();
            data.putInt("msg_type", 3);
            data.putInt("msg_formID", getCursor());
            msg.setData(data);
            CGame.handler.sendMessage(msg);
        }
    }

    /**
     * Posts msg_type 4 with the form's cursor under msg_formID, but only when notification is
     * enabled.
     */
    public void sendCloseMessage() {
        if (notifyEnabled) {
            Message msg;
            msg = CGame.handler.obtainMessage();
            Bundle data;
            data = new Bundle();
            data.putInt("msg_type", 4);
            data.putInt("msg_formID", getCursor());
            msg.setData(data);
            CGame.handler.sendMessage(msg);
        }
    }

    /**
     * Only one direction is handled per frame, checked in the order up, down, left, right. Up and
     * down need the matching canExit test and are held back while a focused string item can still
     * scroll that way. A focus flagged 8, 4096 or 128 is set to null, so focusFirst runs on the
     * following frame. Flag 1024 alone just pauses navigation.
     */
    void navigateFocus(int dt) {
        if (widgets == null || widgets.size() == 0) {
            return;
        }

        if (focus != null &&
                !focus.hasFlag(8) &&
                !focus.hasFlag(4096) &&
                !focus.hasFlag(128) &&
                !focus.hasFlag(1024)) {
            if (isKeyPressedOrRepeating(1)) {
                if (!(focus.getType() == 1 &&
                        ((CStringItem) focus).canScrollUp()) &&
                        focus.resolveUp() != null &&
                        focus.canExitUp()) {
                    focus = findNeighbor(1);
                }
            } else if (isKeyPressedOrRepeating(2)) {
                if (!(focus.getType() == 1 &&
                        ((CStringItem) focus).canScrollDown()) &&
                        focus.resolveDown() != null && focus.canExitDown()) {
                    focus = findNeighbor(2);
                }
            } else if (isKeyPressedOrRepeating(3)) {
                if (focus.resolveLeft() != null) {
                    focus = findNeighbor(3);
                }
            } else if (isKeyPressedOrRepeating(4) &&
                    focus.resolveRight() != null) {
                focus = findNeighbor(4);
            }
        } else {
            if (focus == null) {
                focusFirst();
            } else if (focus.hasFlag(8) ||
                    focus.hasFlag(4096) ||
                    focus.hasFlag(128)) {
                focus = null;
            }
        }
    }

    /**
     * Follows the neighbor link in one direction and steps over neighbors that carry both flag 1
     * and flag 8. It returns the current focus when the chain ends, when it reaches a widget
     * without flag 1, or when the direction is not 1 to 4. For example, if A's link is B, flagged
     * 1 and 8, and B's link is C, flagged 1 only, moving from A returns C.
     */
    CWidget findNeighbor(int direction) {
        CWidget neighbor = null;
        CWidget prev;

        if (focus == null || widgets == null || widgets.size() == 0) {
            return null;
        }
        prev = focus;

        do {
            switch (direction) {
                case 1:
                    neighbor = prev.resolveUp();
                    break;

                case 2:
                    neighbor = prev.resolveDown();
                    break;

                case 3:
                    neighbor = prev.resolveLeft();
                    break;

                case 4:
                    neighbor = prev.resolveRight();
                    break;
            }

            if (neighbor == null || !neighbor.hasFlag(1)) {
                return focus;
            } else if (neighbor.hasFlag(8)) {
                prev = neighbor;
            } else {
                return neighbor;
            }
        } while (true);
    }

    /**
     * Picks the first widget in insertion order flagged 1 and 2 and neither 8 nor 4096; if none
     * qualifies, focus keeps its old value.
     */
    void focusFirst() {
        CWidget widget;

        if (widgets == null || widgets.size() == 0) {
            return;
        }

        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);

            if (widget.hasFlag(1) &&
                    widget.hasFlag(2) &&
                    !widget.hasFlag(8) &&
                    !widget.hasFlag(4096)) {
                focus = widget;
                focusChanged = true;
                return;
            }
        }
    }

    /**
     * Does not clear the focus first, so the current focus is kept when no widget qualifies.
     */
    void resetFocus() {
        focusFirst();
    }

    /**
     * A cached key is kept while it is non-null and not flagged 8 or 4096; otherwise its slot is
     * cleared and refilled from the first qualifying command bar in insertion order. The other
     * conditions in isSoftKeyFor are checked only when a slot is refilled. The scan stops as soon
     * as all three slots are filled.
     */
    void updateSoftKeys() {
        boolean left = false;
        boolean middle = false;
        boolean right = false;
        CWidget widget;

        if (leftSoftKey == null ||
                leftSoftKey.hasFlag(8) ||
                leftSoftKey.hasFlag(4096)) {
            leftSoftKey = null;
            left = true;
        }

        if (middleSoftKey == null ||
                middleSoftKey.hasFlag(8) ||
                middleSoftKey.hasFlag(4096)) {
            middleSoftKey = null;
            middle = true;
        }

        if (rightSoftKey == null ||
                rightSoftKey.hasFlag(8) ||
                rightSoftKey.hasFlag(4096)) {
            rightSoftKey = null;
            right = true;
        }

        if (left || middle || right) {
            for (int i = 0; i < widgetCount; i++) {
                widget = (CWidget) widgets.elementAt(i);
                if (left) {
                    if (isSoftKeyFor(widget, 0)) {
                        leftSoftKey = widget;
                        left = false;
                    }
                }

                if (middle) {
                    if (isSoftKeyFor(widget, 1)) {
                        middleSoftKey = widget;
                        middle = false;
                    }
                }

                if (right) {
                    if (isSoftKeyFor(widget, 2)) {
                        rightSoftKey = widget;
                        right = false;
                    }
                }

                if (!left && !middle && !right) {
                    return;
                }
            }
        }
    }

    /**
     * Only the top form gets soft keys, and the layout mode must equal the slot position, 0 left,
     * 1 middle, 2 right. A mode 3 bar is therefore never a soft key and is drawn as an ordinary
     * widget.
     */
    boolean isSoftKeyFor(CWidget widget, int position) {
        return isTopForm() &&
                widget != null &&
                widget.getType() == 3 &&
                !widget.hasFlag(8) &&
                !widget.hasFlag(4096) &&
                !widget.hasFlag(4) &&
                !widget.hasFlag(128) &&
                ((CCommandBar) widget).getLayoutMode() == position;
    }

    /**
     * Widgets flagged 128 are left alone. The next updateWidgets pass then calls bindWidgets again
     * for each re-armed widget that is not flagged 4, 8 or 4096.
     */
    void resetAppear() {
        CWidget widget;
        for (int i = 0; i < widgetCount; i++) {
            widget = (CWidget) widgets.elementAt(i);
            if (widget != null &&
                    !widget.hasFlag(128)) {
                widget.addFlag(64);
                widget.removeFlag(256);
            }
        }
    }

    /**
     * Uses bubble sort.
     */
    private void sortDrawOrder() {
        boolean sorted;
        int index1;
        int index2;
        int depth1;
        int depth2;
        CWidget widget1;
        CWidget widget2;

        if (widgets == null || widgets.size() == 0) {
            return;
        }

        // The array is grown to widgetCount or 20 entries, whichever is larger.
        if (drawOrder == null || widgetCount > drawOrder.length) {
            drawOrder =
                    new int[(widgetCount > initialCapacity ?
                            widgetCount :
                            initialCapacity)];
        }

        // Every sort starts again from insertion order, so ties resolve by insertion order and not
        // by an earlier sort.
        for (int i = 0; i < widgetCount; i++) {
            drawOrder[i] = i;
        }

        // This is a bubble sort by ascending getDepth, so higher layers are drawn later and end up
        // on top. Only a strictly greater layer swaps, so equal layers keep list order. A pass
        // with no swap ends the sort early. For example, layers {2, 0, 1} give drawOrder {1, 2,
        // 0}.
        for (int k = 0; k < widgetCount - 1; k++) {
            sorted = true;

            for (int j = 0; j < (widgetCount - 1 - k); j++) {
                index1 = drawOrder[j];
                index2 = drawOrder[(j + 1)];

                widget1 = (CWidget) widgets.elementAt(index1);
                widget2 = (CWidget) widgets.elementAt(index2);

                depth1 = widget1.getDepth();
                depth2 = widget2.getDepth();

                if (depth1 > depth2) {
                    sorted = false;

                    drawOrder[j] = index2;
                    drawOrder[(j + 1)] = index1;
                }
            }

            if (sorted) {
                break;
            }
        }
    }

    public boolean isTopForm() {
        // Compares cursors with the last entry of CGame.forms, so at least one form must be open
        // when this is called.
        CForm form = (CForm) (CGame.forms.elementAt(CGame.formCount - 1));
        return (form.getCursor() == getCursor());
    }

    boolean loadTemplate(int templateIndex, Vector params) {
        byte[] data;
        boolean result = false;

        // Template data is looked up by templateIndex, which becomes formId. Only values 0 to 88
        // are accepted.
        if ((templateIndex >= 0) && (templateIndex < 89)) {
            formId = templateIndex;
            // Unlike loadForm, no form id changes GLLib's flag, and fullScreen is not reset first,
            // although readWidgets can still set it.
            data = CGame.getTemplateData(formId);

            if (data != null) {
                CWidget.initPalette();
                readWidgets(data);
                result = true;
            }
        }

        return result;
    }

    public int getParentCursor() {
        return parentCursor;
    }

    public int getParentWidgetId() {
        return parentWidgetId;
    }

    public CWidget getMenu() {
        return menu;
    }

    public int getMenuIndex() {
        // Returns 0 when no menu is cached, which is the same value a selected first item gives.
        if (menu != null && menu.getType() == 6) {
            return ((CMenu) menu).getSelectedIndex();
        }
        return 0;
    }

    public int getMenuCount() {
        // Returns 0 when no menu is cached.
        if (menu != null && menu.getType() == 6) {
            return ((CMenu) menu).getItemCount();
        }
        return 0;
    }

    public int getType() {
        return type;
    }

    public int getFocusId() {
        return focusId;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setTopBar(CWidget bar) {
        // A non-null widget of any type other than 8 is ignored and leaves the current bar in
        // place; null clears the bar.
        if (bar != null && bar.getType() == 8) {
            topBar = bar;
        } else {
            if (bar == null) {
                topBar = null;
            }
        }
    }

    public void openForm() {
        // Both calls hand this form's cursor to CGame, which does the opening or closing.
        CGame.openForm(getCursor());
    }

    public void closeForm() {
        CGame.closeForm(getCursor());
    }

    public void setEnterHandler(Character handler) {
        enterHandler = handler;
    }

    public Character getEnterHandler() {
        return enterHandler;
    }

    public Character getExitHandler() {
        return exitHandler;
    }

    public void setExitHandler(Character handler) {
        exitHandler = handler;
    }
}
