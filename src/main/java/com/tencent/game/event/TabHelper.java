package com.tencent.game.event;

/**
 * Which rows of a tabbed list are tab headers, and the row of the body each header opens. The
 * game fills bodies when it builds such a list; without it no row is a header.
 */
class TabHelper {
    /** Per list row: -2 not a header, -1 a header without a body, else the body's row. */
    static int[] bodies;

    static boolean isTabHeader(int row) {
        return bodies != null && row >= 0 && row < bodies.length && bodies[row] != -2;
    }

    static int getTabBody(int row) {
        return isTabHeader(row) ? bodies[row] : -1;
    }
}
