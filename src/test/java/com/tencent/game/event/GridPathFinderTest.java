package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;

public class GridPathFinderTest {
    @Test
    public void findsWayAroundWall() {
        // 5x5 with a wall in column 2 from row 0 to row 3: the way passes row 4.
        byte[] map = new byte[25];
        for (int y = 0; y < 4; y++)
            map[y * 5 + 2] = 1;
        GridPathFinder finder = new GridPathFinder();
        finder.init(5, 5, map, 10, 14, 0, 4);
        finder.findPath(0, 0, 0, 4, 0);
        int n = finder.getPathLength();
        assertEquals(4, finder.getPathX(0));
        assertEquals(0, finder.getPathY(0));
        boolean passedBelow = false;
        for (int i = 0; i < n; i++) {
            assertEquals(0, map[finder.getPathY(i) * 5 + finder.getPathX(i)]);
            passedBelow |= finder.getPathX(i) == 2 && finder.getPathY(i) == 4;
        }
        assertTrue(passedBelow);
        assertEquals(13, n); // 12 steps and the start cell
    }
}
