package com.tencent.game.event;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The widgets' rules the screens rest on: focus moving along neighbours (CForm), a menu item's side
 * submenu (CMenu), the event rules' conditions and actions (CEvent type 101), the list's paging
 * rows (CList). Each case is a form of its own records, opened on top while the game's loop is
 * held; frames are run by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class WidgetRulesTest {
    static final int N = -1;
    GameStart game;
    CForm form;

    @Before
    public void holdTheLoop() throws Exception {
        game = new GameStart();
        game.start();
        assertTrue(game.await(() -> CGame.gameState == CGame.STATE_LOGIN && CGame.findFormById(0) != null));
        synchronized (game) {
            game.surface.destroyed = true; // lockCanvas gives no canvas: the loop neither updates nor draws
        }
        Thread.sleep(300);
    }

    /** Opens form 7 made of the records (one int row each, as tools/assets/forms.txt has them) and binds it. */
    CForm open(int[]... records) {
        CGame.formData[7] = pack(records);
        form = CGame.openForm(0, (short) 7);
        frame();
        CGame.eventQueue.removeAllElements();
        return form;
    }

    static byte[] pack(int[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] r : records) {
            out.write(r.length);
            for (int v : r) {
                out.write(v & 0xFF);
                out.write(v >> 8 & 0xFF);
            }
        }
        return out.toByteArray();
    }

    void frame() {
        form.update(62);
    }

    /** Game key k pressed for one frame. */
    void key(int k) {
        GLLib.keyStates[k] = 1;
        frame();
        GLLib.keyStates[k] = 0;
    }

    void tap(int x, int y) {
        GLLib.instance.onPointerPressed(x, y);
        frame();
        GLLib.instance.onPointerReleased(x, y);
        frame();
        CGame.resetPointer();
    }

    /** The codes of the events posted since the last call. */
    Vector<Integer> events() {
        Vector<Integer> codes = new Vector<>();
        for (Object e : CGame.eventQueue)
            codes.add((Integer) ((Vector) ((Object[]) e)[2]).elementAt(0));
        CGame.eventQueue.removeAllElements();
        return codes;
    }

    static int[] button(int id, int flags, int x, int y, int up, int down, int left, int right, int layout) {
        return new int[] {3, id, x, y, flags, 3, up, down, left, right, 80, 30, 1, 2506, 0, layout, N, 0, N};
    }

    /** A menu template at x,y of one item (text, event, flags); the 13 other slots empty. */
    static int[] menu(int x, int y, int text, int event, int flags) {
        int[] m = new int[61];
        java.util.Arrays.fill(m, N);
        System.arraycopy(new int[] {6, 1, x, y, 0, text, N, event, flags}, 0, m, 0, 9);
        return m;
    }

    static int[] checkBox(int id, int flags, int x, int y, int up, int down, int right, int style, int items) {
        return new int[] {10, id, x, y, flags, 3, up, down, 0, right, 160, 30 * items, 1, style, items, 0,
                3451, 3452, 3453, N, N, N, N, N, N, N, 0, N, N, N};
    }

    @Test
    public void focusMovesAlongNeighboursOverHiddenOnesAndKeysStayWithTheWidgetUntilItsEdge() {
        open(button(1, 3, 20, 20, 0, 2, 0, 4, 3),
                button(2, 1 | 8, 20, 60, 1, 3, 0, 0, 3), // hidden: stepped over
                button(3, 1, 20, 100, 2, 5, 0, 0, 3),
                button(4, 0, 200, 20, 0, 0, 1, 0, 3), // not focusable: the focus stays
                checkBox(5, 1, 20, 140, 3, 6, 0, 2, 3),
                checkBox(6, 1, 20, 240, 5, 0, 0, 2, 2),
                button(8, 1, 0, 0, 0, 0, 0, 0, 1)); // a soft key
        CCheckBox list = (CCheckBox) form.getWidgetById(5), below = (CCheckBox) form.getWidgetById(6);
        assertEquals(1, form.getFocus().getId());
        key(2);
        assertEquals(3, form.getFocus().getId());
        key(1);
        assertEquals(1, form.getFocus().getId());
        key(4);
        assertEquals(1, form.getFocus().getId());
        form.getFocus().addFlag(1024); // pinned
        key(2);
        assertEquals(1, form.getFocus().getId());
        form.getFocus().removeFlag(1024);

        key(2);
        key(2);
        assertSame(list, form.getFocus());
        key(2); // inside the list until its last row
        key(2);
        assertSame(list, form.getFocus());
        assertEquals(2, list.getFocus());
        key(2); // then on, and the key that moved the focus stays with it
        assertSame(below, form.getFocus());
        assertEquals(0, below.getFocus());
        key(1); // at the top row up leaves
        assertSame(list, form.getFocus());

        tap(60, 155); // a tap focuses what it hits, and the row
        assertSame(list, form.getFocus());
        assertEquals(0, list.getFocus());
        tap(430, 305); // but not a soft key
        assertSame(list, form.getFocus());
    }

    @Test
    public void aSideSubmenuOpensAtTheSideWithRoomAndItsOtherSidesKeyClosesIt() {
        CGame.templateData[87] = pack(menu(0, 0, 3023, 41, 4), new int[] {100, 41, 0, 0, 900});
        CGame.templateData[88] = pack(menu(400, 100, 3028, 44, 8), new int[] {100, 44, 0, 0, 3, 87, 0, 0, 0});
        form = CGame.openForm(1, (short) 88);
        frame();
        CMenu parent = (CMenu) form.getMenu();
        key(6); // the number key 1: its first item
        CGame.handleEvents(); // 400 + its width + 80 passes 480: the left side
        form = CGame.topForm();
        CMenu side = (CMenu) form.getMenu();
        assertNotSame(parent, side);
        assertArrayEquals(new int[] {400 - side.getMenuWidth(), 100}, java.util.Arrays.copyOf(side.getBoundsArray(0), 2));
        key(3); // towards its own side: it stays
        assertSame(side, CGame.topForm().getMenu());
        key(4); // back towards the parent: it closes
        assertSame(parent, CGame.topForm().getMenu());
    }

    @Test
    public void everyConditionMustHoldAndEachActionHasItsFailingSide() {
        open(checkBox(3, 3, 20, 20, 0, 4, 0, 2, 3),
                new int[] {10, 4, 200, 20, 1, 3, 3, 0, 0, 0, 100, 30, 1, 3, 2, 0, 3456, 3457, N, N, N, N, N, N, N, N, 0, N, N, N},
                button(5, 0, 200, 100, 0, 0, 0, 0, 3),
                button(6, 0, 200, 140, 0, 0, 0, 0, 3),
                new int[] {101, 30, 0, 0, 3, 1 << 12, 0, 4, 1 << 10, 0, 0}, // the list moved: 4 shows its row's value
                new int[] {101, 31, 0, 0, 3, 1 << 4 | 1, 0, 5, 1 << 3, 0, 0}, // focused and enabled: 5 shows
                new int[] {101, 32, 0, 0, 3, 1 << 6, 2, 6, 1, 0, 0}); // row 2 checked: 6 enabled
        CCheckBox list = (CCheckBox) form.getWidgetById(3), value = (CCheckBox) form.getWidgetById(4);
        CWidget shown = form.getWidgetById(5), enabled = form.getWidgetById(6);
        CGame.checkBoxOptions[1][2] = 1;
        key(2);
        frame();
        assertEquals(1, value.getFocus());
        value.setFocus(0);
        frame(); // the change is read once
        assertEquals(0, value.getFocus());
        key(1);
        frame();
        assertEquals(CGame.checkBoxOptions[0][2], value.getFocus());

        assertFalse(shown.hasFlag(8));
        list.addFlag(4); // focused, no longer enabled
        frame();
        assertTrue(shown.hasFlag(8));
        list.removeFlag(4);
        frame();
        assertFalse(shown.hasFlag(8));
        form.setFocus(value); // enabled, no longer focused
        frame();
        assertTrue(shown.hasFlag(8));

        assertTrue(enabled.hasFlag(4));
        form.setFocus(list);
        frame(); // a key in the frame that takes the new focus goes with it
        key(2);
        key(2);
        frame();
        assertFalse(enabled.hasFlag(4));
    }

    /** A title and a list (widget 5) with paging rows, whose events 20-22 send 900-902. */
    CList openPagingList() {
        open(new int[] {1, 2, 40, 40, 0, 20, 0, 0, 0, 0, 380, 20, 1, N, 0, 0, 1, 0, 0, N, 0, 0, N, N, 0},
                new int[] {2, 5, 30, 40, 3, 20, 0, 0, 0, 0, 420, 180, 1, 0, 50, 2, N, N, N, N, 20, 21, 8, 0, 0, 0, 22, N, N, 1, 1, 1, N, N, 0, 0, 0},
                new int[] {100, 20, 0, 0, 900}, new int[] {100, 21, 0, 0, 901}, new int[] {100, 22, 0, 0, 902});
        CList list = (CList) form.getWidgetById(5);
        return list;
    }

    @Test
    public void pagingRowsLeadAndTrailAPageAndSendTheirEvents() {
        CList list = openPagingList();
        String[][] rows = {{"a"}, {"b"}, {"c"}};
        list.setDataWithDetailsMode(rows, null, null, 1, 3); // page 1 of 3
        assertEquals(5, list.getItemCount());
        assertTrue(list.getColumn(0).isPreviousPageRow());
        assertTrue(list.getColumn(4).isNextPageRow());
        assertEquals(0, list.getSelectedRow()); // "a", the first row of the page
        assertEquals("a", list.getSelectedColumn().getText(0));
        key(5);
        key(1);
        key(5);
        key(1); // no wrap: the leading row stays
        assertTrue(list.isPreviousPageRowSelected());
        for (int i = 0; i < 4; i++)
            key(2);
        assertTrue(list.isNextPageRowSelected());
        key(5);
        assertEquals(java.util.Arrays.asList(902, 900, 901), events());
        tap(100, list.getY() + list.getColumn(0).getOffsetY() + 5); // a tap on the leading row: no left soft key, so at once
        assertEquals(java.util.Arrays.asList(900), events());

        list.setDataWithDetailsMode(rows, null, null, 2, 3); // the last page: no trailing row
        assertEquals(4, list.getItemCount());
        assertEquals(0, list.getSelectedRow());
        list.setDataWithDetailsMode(rows, null, null, 0, 1); // one page: none
        assertEquals(3, list.getItemCount());
        assertTrue(list.getColumn(0).isTextType());
    }

    @Test
    public void aGridWhoseKeysDoNotWrapStopsTheCursorAtItsEnds() {
        open(new int[] {5, 9, 20, 20, 3, 20, 0, 0, 0, 0, 140, 44, 1, 1, 3, 0, N, N, N, N, 2, 0, 0}); // cursor mode 1
        CGrid grid = (CGrid) form.getWidgetById(9);
        grid.setItems(new Page[] {new GameItem(0x3001, 0), new GameItem(0x3002, 0), new GameItem(0x3003, 0)}, 0);
        for (int i = 0; i < 3; i++)
            key(4);
        assertEquals(2, grid.getCursorIndex());
        assertNotNull(grid.getCursorItem());
        for (int i = 0; i < 3; i++)
            key(3);
        assertEquals(0, grid.getCursorIndex());
        assertNotNull(grid.getCursorItem());
    }

    @Test
    public void aRowAppendedToAFullListDropsTheFirstAndRestacksTheRest() {
        open(new int[] {1, 2, 40, 40, 0, 20, 0, 0, 0, 0, 380, 20, 1, N, 0, 0, 1, 0, 0, N, 0, 0, N, N, 0},
                new int[] {2, 5, 30, 40, 3, 20, 0, 0, 0, 0, 420, 180, 1, 0, 50, 2, N, N, N, N, N, N, 8, 0, 0, 0, N, N, N, 0, 1, 1, N, N, 0, 0, 0});
        CList list = (CList) form.getWidgetById(5);
        list.setDataFull(new String[][] {{"a"}, {"b"}}, null, null, 0, 1, 2); // at most two rows
        list.appendColumn(new String[] {"c"}, null, null);
        assertEquals(2, list.getItemCount());
        assertEquals("b", list.getColumn(0).getText(0));
        assertEquals(0, list.getColumn(0).getOffsetY());
        assertEquals(list.getColumn(0).getHeight(), list.getColumn(1).getOffsetY());
    }

    @Test
    public void aMenuOnAListWithNoRowSelectedLeavesOffTheItemsThatNeedARow() {
        CList list = openPagingList();
        Vector row = new Vector();
        row.addElement("a");
        row.addElement(Integer.valueOf(7));
        list.setDataWithDetailsMode(new String[][] {{"a"}, {"b"}}, null, new Vector[] {row, new Vector()}, 1, 3); // page 1 of 3
        CGame.cargoSlots = new GameItem[] {new GameItem(0x3001, 0), null};
        Character shop = new Character();
        shop.shopItems = new Page[] {new GameItem(0x3002, 0), null};
        form.setExitHandler(shop);
        // three items: conditions 63 (the row's name is not the selected unit's), 69 (a cargo slot), 73 (a shop's goods)
        int[] m = menu(0, 0, 3023, 41, 4);
        System.arraycopy(new int[] {63, 41, 4, 3024, 69, 41, 4, 3025, 73, 41, 4}, 0, m, 6, 11);
        CGame.templateData[80] = pack(m, new int[] {100, 41, 0, 0, 900});
        try {
            key(1); // the leading row ↑: no row of the page
            assertEquals(-1, list.getSelectedRow());
            CForm menuForm = CGame.openForm(1, (short) 80);
            for (int i = 0; i < 3; i++)
                assertNull(menuForm.getMenu().getBoundsArray(i));
            CGame.closeForm(menuForm.getCursor());
            key(2); // row 0, "a", whose slot and goods are there
            assertEquals(0, list.getSelectedRow());
            menuForm = CGame.openForm(1, (short) 80);
            for (int i = 0; i < 3; i++)
                assertNotNull(menuForm.getMenu().getBoundsArray(i));
            assertEquals(7, CGame.selectedSkillId);
        } finally {
            CGame.cargoSlots = null;
        }
    }

    /** Draws the form with the game's graphics (and its font) on a 480x320 bitmap of its own. */
    Bitmap draw() {
        Bitmap b = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b), screen = GLLib.screenGraphics.getCanvas();
        c.save();
        GLLib.screenGraphics.setCanvas(c);
        form.draw(GLLib.screenGraphics);
        GLLib.screenGraphics.setCanvas(screen);
        return b;
    }

    static int yellowPixels(Bitmap b, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++) {
                int p = b.getPixel(i, j);
                if ((p >> 16 & 0xFF) > 200 && (p >> 8 & 0xFF) > 200 && (p & 0xFF) < 100)
                    n++;
            }
        return n;
    }

    @Test
    public void rulesWhoseTargetIsMissingLeaveItsActionsOut() {
        open(new int[] {1, 2, 20, 20, 0, 20, 0, 0, 0, 0, 200, 24, 1, 2800, 0, 0, 1, 0, 0, N, 0, 0, N, N, 0},
                new int[] {8, 3, 50, 60, 0, 3, 0, 0, 0, 0, 380, 26, 1, 0, 1, 1, 3001, N, 3002, N, N, 0, N, 0, N, 0, N, 0, N, 0, N, 0, N, 0, N, 0, 0, N, N},
                new int[] {101, 30, 0, 0, 99, 0, 0, 2, 1 << 6 | 1 << 8 | 1 << 12, 0, 0}, // no widget 99
                new int[] {101, 31, 0, 0, 99, 0, 0, 3, 1 << 9, 0, 0});
        frame();
        assertEquals(1, ((CTopBar) form.getWidgetById(3)).getMode()); // not attached to the form
    }

    @Test
    public void theSelectedTabShowsTheSelectedColourAndTabsNeedNoTables() {
        open(new int[] {8, 3, 50, 36, 0, 3, 0, 0, 0, 0, 380, 26, 1, 0, 1, 0, 3001, 50, 3002, 51, 3003, 52, N, 0, N, 0, N, 0, N, 0, N, 0, N, 0, N, 0, 0, N, N});
        CTopBar bar = (CTopBar) form.getWidgetById(3); // no tables 50-52 in the form
        bar.selectIndex(1);
        assertEquals(1, bar.getSelected());
        Bitmap b = draw(); // columns from the right: tab 2 at 304, tab 1 at 178, tab 0 at 52
        assertTrue(yellowPixels(b, 186, 42, 110, 14) > 0);
        assertEquals(0, yellowPixels(b, 60, 42, 110, 14) + yellowPixels(b, 312, 42, 110, 14));
    }

    @Test
    public void onlyTheFocusedObjectBoxTakesTheConfirmKeyAndAMapBoxMayHaveNoMap() {
        open(new int[] {11, 2, 20, 20, 3 | 0x4000, 20, 0, 0, 0, 3, 100, 100, 1, 0, N, N, 20, 0},
                new int[] {11, 3, 200, 20, 1 | 0x4000, 20, 0, 0, 2, 0, 100, 100, 1, 0, N, N, 21, 0},
                new int[] {100, 20, 0, 0, 900}, new int[] {100, 21, 0, 0, 901});
        key(5);
        Vector<Integer> sent = events();
        assertTrue(sent.contains(900));
        assertFalse(sent.contains(901));
        CObjectBox box = (CObjectBox) form.getWidgetById(3);
        box.setMap(null, null); // mode 5 without a map: no unit to follow, no touch to take
        frame();
        tap(250, 70);
    }

    @Test
    public void aLabelsLinesMoveBeforeTheirRectanglesExist() {
        open(new int[] {1, 2, 20, 20, 3, 20, 0, 0, 0, 0, 200, 60, 1, 2800, 0, 0, 1, 0, 0, N, 0, 0, N, N, 0});
        CStringItem lines = (CStringItem) form.getWidgetById(2);
        lines.setTextAndLines("选项", "甲;乙;丙"); // not wrapped: no line rectangles
        frame();
        key(2);
        assertEquals(1, lines.getText().getSelectedLine());
        tap(60, 40);
        assertEquals(1, lines.getText().getSelectedLine());
    }

    @Test
    public void aDigitBoxTellsItsLinkOfADeletionAndARefusedDigitWithoutTheKeyboard() {
        open(new int[] {4, 3, 20, 20, 3, 6, 0, 0, 0, 0, 90, 28, 1, 0, 4, 0, 0, N, N, 20, 0, 0}, // zero not allowed
                new int[] {100, 20, 0, 0, 900});
        CTextBox box = (CTextBox) form.getWidgetById(3);
        key(7); // the digit 1
        assertEquals("1", box.getText());
        assertEquals(java.util.Arrays.asList(900), events());
        key(16); // delete
        assertEquals("", box.getText());
        assertEquals(java.util.Arrays.asList(900), events());
        assertFalse(CGame.inputPanel.isActive());
        key(6); // the digit 0 is refused
        assertEquals("", box.getText());
    }
}
