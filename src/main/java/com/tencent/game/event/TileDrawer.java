/*
 * Static wrappers forward drawing calls to a Graphics object, and a three-slot cache holds 32x32
 * solid-colour tile images. selectTile records the colour and places it in a slot, reusing a
 * matching slot or overwriting the next one in turn, then builds the image if the slot has none.
 * fillTiled clips to the part of the area inside the current clip, draws the selected colour's
 * image in a 32-pixel grid, then restores the old clip. selectTile must run first so that
 * cachedImage finds the selected colour.
 */
package com.tencent.game.event;

abstract class TileDrawer
{
    /**
     * Keys start at 0, so colour 0 first matches slot 0, whose image is still null; selectTile
     * then builds the image.
     */
    private static int[] slotKeys = new int[3];
    private static Image[] slotImages = new Image[3];
    private static int nextSlot = 0;
    private static int selectedColor;

    static final void setColor(Graphics graphics, int color)
    {
        graphics.setColor(color);
    }

    /**
     * Replaces the clip; fillTiled uses it to narrow the clip and then restore it.
     */
    static final void setClip(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.pushClip(x, y, w, h);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static final void drawRect(Graphics graphics, int x, int y, int w, int h)
    {
        graphics.drawRectOutline(x, y, w, h);
    }

    static final void fillArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static final void drawArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        graphics.drawArcOutline(x, y, w, h, startAngle, arcAngle);
    }

    static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor)
    {
        try
        {
            graphics.drawImage(image, x, y, anchor);
        }
        catch (Exception ignored)
        {}
    }

    /**
     * Trims the source rectangle to the image's bounds. For example, x = -5 with width 20 becomes
     * x 0 and width 15; with an image 10 wide, 0 + 15 >= 10 cuts width to 10. Nothing is drawn if
     * width or height ends at zero or below.
     */
    static final void drawImageClipped(Graphics graphics, Image image, int x, int y, int width, int height, int transform, int xdst, int ydst, int anchor)
    {
        if (x < 0)
        {
            width += x;
            x = 0;
        }

        if (x + width >= image.getWidth())
            width += image.getWidth() - (x + width);

        if (y < 0)
        {
            height += y;
            y = 0;
        }

        if (y + height >= image.getHeight())
            height += image.getHeight() - (y + height);

        if (height > 0 && width > 0)
            try
            {
                graphics.drawRegion(image, x, y, width, height, transform, xdst, ydst, anchor);
            }
            catch (IllegalArgumentException ignored)
            {}
            catch (Exception ignored)
            {}
    }

    static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void selectTile(int color)
    {
        selectedColor = color;
        int slot = findSlot(color);
        if(color != slotKeys[slot])
        {
            slotKeys[slot] = color;
            slotImages[slot] = null;
        }
        if(slotImages[slot] == null)
            slotImages[slot] = GLLib.createImageFromPixels(newTilePixels(color), 32, 32, true);
    }

    /**
     * Example: clip 0,0,100,100 and area 80,-10,50,50 give drawX 80, drawY 0, endX 100, endY 40,
     * so the drawn width is 20 and the height 40. The last tiles overhang the edges, and the
     * narrowed clip cuts them.
     */
    public static void fillTiled(Graphics graphics, int x, int y, int width, int height)
    {
        int clipX0 = graphics.getClipX();
        int clipY0 = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        int drawX = x > clipX0 ? x : clipX0;
        int drawY = y > clipY0 ? y : clipY0;

        int endX = x + width < clipX0 + clipW ? x + width : clipX0 + clipW;
        int endY = y + height < clipY0 + clipH ? y + height : clipY0 + clipH;
        width = endX - drawX;
        height = endY - drawY;
        if(width <= 0 || height <= 0)
            return;

        // clip to the visible part of the area
        setClip(graphics, drawX, drawY, width, height);

        Image img = cachedImage(selectedColor);
        endX = width + drawX;
        endY = height + drawY;
        for(x = drawX; x < endX; x += 32)
            for(y = drawY; y < endY; y += 32)
                drawImage(graphics, img, x, y, 20);

        // restore the previous clip
        setClip(graphics, clipX0, clipY0, clipW, clipH);
    }

    /**
     * Returns the slot already holding the colour, else the next slot in rotation. A fourth
     * distinct colour reuses slot 0, and selectTile then discards that slot's image.
     */
    private static int findSlot(int color)
    {
        for(int i = 0; i < 3; i++)
            if(slotKeys[i] == color)
                return i;

        int i = nextSlot;
        nextSlot++;
        nextSlot %= 3;
        return i;
    }

    /**
     * 1024 is 32 times 32. When ASprite's shared buffer exists it is filled instead of a new
     * array.
     */
    private static int[] newTilePixels(int color)
    {
        int[] px;
        if(ASprite.sharedBuffer != null)
            px = ASprite.getSharedBuffer();
        else
            px = new int[1024];
        for(int i = 0; i < 1024; i++)
            px[i] = color;

        return px;
    }

    private static Image cachedImage(int slotKey)
    {
        for(int i = 0; i < 3; i++)
            if(slotKeys[i] == slotKey)
                return slotImages[i];

        return null;
    }
}
