package com.tencent.game.event;

import java.util.Vector;

public class CString
{
  CString()
  {
    initialize(null, 0, 16, null);
  }
  
  CString(String text, String attr)
  {
    initialize(text, 0, 16, attr);
  }
  
  public int getLineCount()
  {
    return lineCount;
  }
  
  public int getTextWidth()
  {
    return textWidth;
  }
  
  public int getTextHeight()
  {
    return textHeight;
  }
  
  public int getLineHeight()
  {
    return font.getLineHeight();
  }
  
  public String getText()
  {
    return text;
  }
  
  /**
   * Any exception during setup is caught and dropped, which can leave the object partly set up.
   */
  public void initialize(String text, int fontSize, int colorSize, String attr)
  {
    try
    {
      // Runs first so a font exists before setRawText measures the text.
      initDefaults();
      setRawText(text);
      initFont(fontSize, colorSize);
      setLines(attr);
    }
    catch (Exception localException) {}
  }
  
  private void initDefaults()
  {
    if (font == null) {
      font = CGame.fonts[0];
    }
    selectedLine = -1;
    lineCount = 0;
  }
  
  public void setTextAndLines(String text, String attr)
  {
    setRawText(text);
    setLines(attr);
  }
  
  public void setRawText(String text)
  {
    this.text = (text != null ? text.replace('§', '\u0019') : text);
    layoutLines();
  }
  
  public void initFont(int fontSize, int fontColorSize)
  {
    if (font == null) {
      font = CGame.fonts[0];
    }
  }
  
  public void setColor(int color)
  {
    font.setCurrent(color);
    font.setColorIndex(color);
  }
  
  /**
   * A null or empty attr empties an existing list and does nothing when there is none. Otherwise
   * it splits on ';', keeping empty middle entries but not a trailing empty one: "a;;b;" gives
   * "a", "" and "b". The first entry is preselected only when the owner widget has focus.
   */
  public void setLines(String attr)
  {
    if ((attr == null) || (attr.equals("")))
    {
      if (lines != null)
      {
        lines.removeAllElements();
        lineCount = 0;
        return;
      }
    }
    else
    {
      if (attr != null) {
        attr = attr.replace('§', '\u0019');
      }
      if (lines == null) {
        lines = new Vector();
      } else {
        lines.removeAllElements();
      }
      int separator = 0;
      int pos = 0;
      while ((separator = attr.indexOf(";", pos)) > -1)
      {
        String entry = attr.substring(pos, separator);
        lines.addElement(entry);
        pos = separator + ";".length();
      }
      String entry = attr.substring(pos);
      if ((entry != null) && (!entry.equals(""))) {
        lines.addElement(entry);
      }
      lineCount = lines.size();
      if ((lineCount > 0) && (owner != null) && (owner.isFocusedInForm())) {
        selectedLine = 0;
      }
    }
  }
  
  public void setForm(CForm form)
  {
    this.form = form;
  }
  
  public void setOwner(CWidget owner)
  {
    this.owner = owner;
  }
  
  /**
   * True only for a valid code whose state byte is 1 or at least 15; a missing state array gives
   * false.
   */
  static final boolean isKeyActive(int keyCode)
  {
    byte[] states = GLLib.getKeyStates();
    return (states != null) && (keyCode >= 0) && (keyCode < states.length) && ((states[keyCode] == 1) || (states[keyCode] >= 15));
  }
  
  final void clear()
  {
    if (lines != null)
    {
      lines.removeAllElements();
      lines = null;
    }
    lineCount = 0;
    text = null;
    lineRects = null;
  }
  
  final void draw(Graphics g, int x, int y, int anchor)
  {
    if ((text == null) || (font == null)) {
      return;
    }
    drawHighlight(g, x, y, anchor);
    font.setOutlined(false);
    font.drawStringAligned(g, text, x, y, anchor, true, selectedLine);
  }
  
  final void drawTranslated(Graphics g, int x, int y, int anchor, boolean translate)
  {
    if ((text == null) || (font == null)) {
      return;
    }
    drawHighlight(g, x, y, anchor);
    String textToDraw = text;
    if (translate)
    {
      // Without a form the text is formatted with a null handler.
      Character handler = form != null ? form.getEnterHandler() : null;
      textToDraw = CGame.formatText(text, handler);
    }
    font.setOutlined(false);
    font.drawStringAligned(g, textToDraw, x, y, anchor, true, selectedLine);
  }
  
  void layoutLines()
  {
    if ((text == null) || (font == null)) {
      return;
    }
    font.prepareMetrics(text);
    textWidth = CFont.textWidth;
    textHeight = CFont.textHeight;
  }
  
  /**
   * Measuring again after wrapping keeps textWidth, textHeight and the markers in step with the
   * wrapped text before rectangles are built.
   */
  void wrapToWidth(int fullWidth)
  {
    if ((text == null) || (font == null)) {
      return;
    }
    text = font.wrapText(text, fullWidth);
    layoutLines();
    buildLineRects(fullWidth);
  }
  
  void removeNewlines()
  {
    if ((text != null) && (!text.equals(""))) {
      text = CGame.replace(text, "\n", "");
    }
  }
  
  void selectLineAt(int x, int y, int line, int[] bounds, int anchor)
  {
    if ((line >= 0) && (line < lineCount) && (fitsRect(x, y, line, bounds, anchor))) {
      selectedLine = line;
    }
  }
  
  void setSelectedLine(int line)
  {
    selectedLine = line;
  }
  
  int getSelectedLine()
  {
    return selectedLine;
  }
  
  /**
   * Each entry gets one rectangle per text row it spans, relative to the text origin, with row
   * height equal to line spacing plus line height. Example: rows 1 to 2, start 40, end 30, width
   * 200, height 12 give (40,12,160,12) and (0,24,30,12).
   */
  void buildLineRects(int width)
  {
    if ((lineCount <= 0) || (CFont.markers == null)) {
      return;
    }
    if (lineRects != null) {
      lineRects = null;
    }
    lineRects = new int[lineCount][][];
    int i = 0;
    int h = font.getLineSpacing() + font.getLineHeight();
    int index = 0;
    while (i < lineCount << 2)
    {
      // four markers per line: first row, start x, last row, end x
      int firstRow = CFont.markers[(i++)];
      int indentWidth = CFont.markers[(i++)];
      int lastRow = CFont.markers[(i++)];
      int endX = CFont.markers[(i++)];
      int numLines = lastRow - firstRow + 1;
      lineRects[index] = new int[numLines][4];
      if (lastRow < firstRow) {
        continue;
      }
      if (firstRow != lastRow)
      {
        int j;
        for (j = 0; j < numLines - 1; j++)
        {
          lineRects[index][j][0] = indentWidth;
          lineRects[index][j][1] = ((firstRow + j) * h);
          lineRects[index][j][2] = (width - indentWidth);
          lineRects[index][j][3] = h;
          indentWidth = 0;
        }
        lineRects[index][j][0] = 0;
        lineRects[index][j][1] = (lastRow * h);
        lineRects[index][j][2] = endX;
        lineRects[index][j][3] = h;
      }
      else
      {
        lineRects[index][0][0] = indentWidth;
        lineRects[index][0][1] = (firstRow * h);
        lineRects[index][0][2] = (endX - indentWidth);
        lineRects[index][0][3] = h;
      }
      index++;
      if (index >= lineCount) {
        return;
      }
    }
  }
  
  /**
   * Paints only while dirty and then clears it, so each navigate or selectAtPoint call leads to
   * one highlight pass.
   */
  void drawHighlight(Graphics g, int x, int y, int anchor)
  {
    if ((lineCount > 0) && (dirty) && (lineRects != null) && (selectedLine < lineRects.length) && (selectedLine >= 0))
    {
      int length = lineRects[selectedLine].length;
      TileDrawer.selectTile(-36352);
      for (int i = 0; i < length; i++)
      {
        int[] rect = getLineRect(x, y, selectedLine, i, anchor);
        if (rect != null) {
          CGame.fillRect(g, rect[0], rect[1], rect[2], rect[3], -16755457);
        }
      }
      dirty = false;
    }
  }
  
  /**
   * Up and down wrap around: with 3 entries, up from 0 goes to 2. The touch test then uses GLLib's
   * release position instead of pointX and pointY.
   */
  boolean navigate(int x, int y, int reserved, int pointX, int pointY, int[] bounds, int upKey, int downKey, int anchor)
  {
    if (lineCount <= 0) {
      return false;
    }
    if (selectedLine < 0) {
      selectedLine = 0;
    }
    boolean selectValid = false;
    int index = selectedLine;
    dirty = true;
    if (isKeyActive(upKey))
    {
      index--;
      if (index < 0) {
        index = lineCount - 1;
      }
      selectValid = true;
    }
    if (isKeyActive(downKey))
    {
      index++;
      if (index >= lineCount) {
        index = 0;
      }
      selectValid = true;
    }
    int length = lineRects != null ? lineRects[index].length : 0;
    // The selection moves only if every segment of the target line lies inside bounds, or bounds
    // is null, or the rectangles are not built yet.
    if ((bounds == null) || (length == 0) || (fitsRect(x, y, index, bounds, anchor))) {
      selectedLine = index;
    }
    // The press key shows the current entry as a tip and counts as a selection.
    if (GLLib.isKeyPressed(5))
    {
      showTip((String)lines.elementAt(selectedLine));
      selectValid = true;
    }
    selectValid |= selectAtPoint(x, y, reserved, GLLib.getReleaseX(), GLLib.getReleaseY(), bounds, 1, 2, anchor);
    return selectValid;
  }
  
  /**
   * A point of (-1, -1) means no touch. Each rectangle is widened 10 px on both sides and by a
   * margin of 2 px, or 8 px for a single entry, above and below: (50,20,100,12) becomes
   * (40,18,120,16).
   */
  boolean selectAtPoint(int x, int y, int reserved, int pointX, int pointY, int[] bounds, int upKey, int downKey, int anchor)
  {
    if (lineCount <= 0) {
      return false;
    }
    if ((pointX == -1) && (pointY == -1)) {
      return false;
    }
    dirty = true;
    int margin = 2;
    if (lineCount == 1) {
      margin = 8;
    }
    for (int i = 0; i < lineCount; i++)
    {
      // The search stops with false at the first entry without rectangles.
      if ((lineRects == null) || (lineRects[i] == null)) {
        return false;
      }
      int length = lineRects[i].length;
      for (int segment = 0; segment < length; segment++)
      {
        int[] rect = getLineRect(x, y, i, segment, anchor);
        if ((rect != null) && (CGame.isPointInRect(pointX, pointY, rect[0] - 10, rect[1] - margin, rect[2] + 20, rect[3] + (margin << 1))))
        {
          selectedLine = i;
          showTip((String)lines.elementAt(selectedLine));
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Needs lineRects to be built; every segment must fit inside bounds for the line to count.
   */
  boolean fitsRect(int x, int y, int line, int[] bounds, int anchor)
  {
    int length = lineRects[line].length;
    for (int i = 0; i < length; i++)
    {
      int[] rect = getLineRect(x, y, line, i, anchor);
      if (rect == null) {
        return false;
      }
      if (!CGame.rectInside(rect, bounds)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Stored offsets are relative to the text's top-left corner, so the origin is moved by the
   * anchor bits: 8 for right, 1 for horizontal centre, 32 for bottom, 2 for vertical centre. With
   * anchor 3, textWidth 100 and textHeight 40, point (60,50) gives origin (10,30).
   */
  int[] getLineRect(int x, int y, int line, int segment, int anchor)
  {
    if ((lineCount <= 0) || (lineRects == null) || (line >= lineRects.length) || (line < 0) || (segment < 0) || (segment >= lineRects[line].length) || (lineRects[line][segment] == null)) {
      return null;
    }
    int originX = x;int originY = y;
    if ((anchor & 0x2B) != 0)
    {
      if ((anchor & 0x8) != 0) {
        originX -= textWidth;
      } else if ((anchor & 0x1) != 0) {
        originX -= (textWidth >> 1);
      }
      if ((anchor & 0x20) != 0) {
        originY -= textHeight;
      } else if ((anchor & 0x2) != 0) {
        originY -= (textHeight >> 1);
      }
    }
    return new int[] { lineRects[line][segment][0] + originX, lineRects[line][segment][1] + originY, lineRects[line][segment][2], lineRects[line][segment][3] };
  }
  
  void showTip(String tip)
  {
    CGame.showTextTip(tip, posX, posY, form);
  }
  
  /**
   * With no entries both ends count as reached.
   */
  boolean isFirstLine()
  {
    return (lineCount <= 0) || (selectedLine == 0);
  }
  
  boolean isLastLine()
  {
    return (lineCount <= 0) || (selectedLine == lineCount - 1);
  }
  
  private String text;
  private Vector lines;
  private int selectedLine;
  private int lineCount;
  private int[][][] lineRects;
  private int textWidth;
  private int textHeight;
  public CFont font;
  private int posX;
  private int posY;
  private CForm form;
  private CWidget owner;
  /**
   * Set by navigation calls and cleared by drawHighlight after one paint.
   */
  private boolean dirty = false;
}
