package com.tencent.game.event;

import java.util.Vector;

/**
 * Widget whose content is chosen by mode: -1 draws nothing; 0 text, 1 image, 2 and 4 text
 * animation with optional icon, 3 a bare animation, 5 a selectable terrain, 6 delegated drawing, 7
 * icon only.
 */
public class CObjectBox
  extends CWidget
{
  CObjectBox() {}
  
  CObjectBox(short[] data, CForm form)
  {
    setForm(form);
    loadData(data);
  }
  
  /**
   * Expects at least 18 entries; fields 13 to 17 follow the common widget data. Clears text and
   * image and sets dirty so the next update sends the hover event.
   */
  public void loadData(short[] data)
  {
    loadFields(data);
    bordered = (data[13] > 0);
    normalWidgetIndex = data[14];
    hoverWidgetIndex = data[15];
    pressWidgetIndex = data[16];
    flags3 = data[17];
    text = null;
    image = null;
    dirty = true;
  }
  
  public void setIconView(AnimationPlayer animPlayer, Character iconChar, boolean loop)
  {
    iconView = animPlayer;
    iconSetting = iconChar;
    // Icon mode is taken only when no mode was chosen, so an icon added to a text mode (2 or 4)
    // keeps that mode, which draws the icon too.
    if (mode == -1) {
      mode = 7;
    }
    if (iconChar != null) {
      iconChar.requestMountUpdate(loop);
    }
  }
  
  public void setTextView(AnimationPlayer animPlayer, Character textChar)
  {
    setTextViewWithFlag(animPlayer, textChar, false);
  }
  
  public void setTextViewWithFlag(AnimationPlayer animPlayer, Character textChar, boolean loop)
  {
    textView = animPlayer;
    textSetting = textChar;
    mode = 2;
    if (textChar != null) {
      textChar.requestEquipmentUpdate(loop);
    }
  }
  
  public void setTextLabel(AnimationPlayer animPlayer, Character textChar, String text)
  {
    setTextLabelWithFlag(animPlayer, textChar, text, false);
  }
  
  public void setTextLabelWithFlag(AnimationPlayer animPlayer, Character textChar, String text, boolean loop)
  {
    textView = animPlayer;
    textSetting = textChar;
    // A null text keeps the previously wrapped text; otherwise it is wrapped to the widget width
    // with font 0.
    if (text != null) {
      this.text = CGame.fonts[0].wrapText(text, width);
    }
    mode = 4;
    if (textChar != null) {
      textChar.requestEquipmentUpdate(loop);
    }
  }
  
  public void setViewOnly(AnimationPlayer animPlayer)
  {
    textView = animPlayer;
    mode = 3;
  }
  
  public void setText2(String text)
  {
    this.text = text;
    mode = 0;
  }
  
  public void setImage(Image image)
  {
    this.image = image;
    mode = 1;
  }
  
  public void setFrame(MapLayer frame, AnimationPlayer animPlayer)
  {
    this.frame = frame;
    if (this.frame != null)
    {
      textView = animPlayer;
      // resetDrag must run before centerView, because it sets selectedX/selectedY from the chosen
      // unit. A null frame still switches to mode 5.
      resetDrag();
      CGame.centerView(this.frame, selectedX, selectedY, true);
    }
    mode = 5;
  }
  
  public void setFrameParam(MapLayer frame, int param)
  {
    this.frame = frame;
    paramValue = param;
    mode = 6;
  }
  
  @Override
  public void update(int dt)
  {
    // The hover event fires once per dirty state or global refresh request; both flags are cleared
    // here so it is not resent every frame.
    if ((isFocusedInForm()) && ((dirty) || (CGame.refreshFocus) || (form.getFocusId() != getId())) && (hoverWidget != null))
    {
      notifyEvent(hoverWidget);
      dirty = false;
      CGame.refreshFocus = false;
    }
    // The confirm key presses only the focused box.
    if (isFocusedInForm() && GLLib.isKeyPressed(5)) {
      notifyEvent(pressWidget);
    }
    selectItem(dt, frame);
  }
  
  public void selectItem(int dt, MapLayer frame)
  {
    switch (mode)
    {
    // Outside terrain mode, a touch inside the bounds counts as a press only while the form's
    // focus id is this widget's id.
    default: 
      if (form.getFocusId() == getId()) {
        if (containsPoint(touchX, touchY)) {
          notifyEvent(pressWidget);
        }
      }
      break;
    case 5: 
      // The cursor position is re-synced to the selected unit every update; a null frame has
      // none and takes no touch.
      if (selectedItem != null) {
        selectedX = selectedItem.posX;
        selectedY = selectedItem.posY;
      }
      if (frame != null)
      {
        frame.update();
        CGame.updateView(frame);
      }
      // -1 in either touch coordinate means no touch this frame.
      if ((frame == null) || (touchX == -1) || (touchY == -1)) {
        break;
      }
      Unit closest = null;
      for (int i = 0; i < frame.objects[5].length; i++)
      {
        Unit obj = frame.objects[5][i];
        // Positions carry 8 fraction bits. The magnitude is shifted and the sign restored, so the
        // result truncates toward zero: -300 gives -1, not -2. The hit cell is 32x32, centred on
        // the unit's screen position, and the first match wins.
        if ((obj != null) && (obj.type == 10008) && (CGame.isPointInRect(touchX, touchY, (obj.posX - CGame.scrollX < 0 ? -1 : 1) * ((obj.posX - CGame.scrollX < 0 ? -(obj.posX - CGame.scrollX) : obj.posX - CGame.scrollX) >> 8) - (cellWidth >> 1), (obj.posY - CGame.scrollY < 0 ? -1 : 1) * ((obj.posY - CGame.scrollY < 0 ? -(obj.posY - CGame.scrollY) : obj.posY - CGame.scrollY) >> 8) - (cellHeight >> 1), cellWidth, cellHeight)))
        {
          closest = obj;
          break;
        }
      }
      // Selection moves only when the touch point is not blocked, and the old unit's flag is
      // cleared before the new one is set.
      if ((closest != null) && (!CGame.isPointBlocked(touchX, touchY)))
      {
        selectedItem.setFlag(false);
        selectedItem = closest;
        selectedItem.setFlag(true);
        notifyEvent(pressWidget);
      }
      break;
    }
  }
  
  @Override
  public void draw(Graphics g)
  {
    if (bordered)
    {
      CGame.resetClip(g);
      // Border colour priority: focus or flag 8, then flag 1, then the default entry.
      if ((isFocusedInForm()) || (hasBits(flags3, 8))) {
        drawFrameWithCorners(g, x, y, width, height, palette[19]);
      } else if (hasBits(flags3, 1)) {
        drawFrameWithCorners(g, x, y, width, height, palette[37]);
      } else {
        drawFrameWithCorners(g, x, y, width, height, palette[18]);
      }
    }
    if ((hasBits(flags3, 4)) && (isFocusedInForm())) {
      form.drawFrame(g, 7, x - 4, y - 4, width + 8, height + 8);
    }
    if (hasBits(flags3, 2)) {
      CGame.drawMask(g, x, y, width, height);
    }
    if (hasBits(flags3, 16)) {
      CGame.drawRect(g, x, y, width, height, -65536);
    }
    if (hasBits(flags3, 32)) {
      form.drawFrame(g, 7, x - 4, y - 4, width + 8, height + 8);
    }
    int x0 = x;
    int y0 = y;
    // Content is clipped to the widget bounds; the clip is reset after drawing.
    g.pushClip(x, y, width, height);
    switch (mode)
    {
    case 0: 
      CGame.drawText(g, CGame.fonts[0], 0, text, x0 + (width >> 1), y0 + (height >> 1), 3, false);
      break;
    case 1: 
      g.drawImage(image, x, y, 0);
      break;
    case 7: 
      if ((iconView != null) && (iconSetting != null))
      {
        iconView.playTimes(0, -1);
        iconView.getSprite().setPaletteIndex(CGame.getPaletteFor(iconSetting));
        // Icon centred horizontally at 6/7 of the height, e.g. height 70 gives y + 60.
        iconView.setPosition(x0 + (width >> 1), y0 + height * 6 / 7);
        iconView.paint(g);
        iconView.update();
      }
      break;
    case 5: 
      if (frame != null)
      {
        frame.render(g);
        if (selectedItem != null)
        {
          drawSelection(g, selectedItem);
          if (isSelected(selectedItem)) {
            selectedItem.drawTooltip(g);
          }
        }
      }
      break;
    case 2: 
      if ((textView != null) && (textSetting != null))
      {
        if ((iconView != null) && (iconSetting != null))
        {
          iconView.playTimes(0, -1);
          iconView.getSprite().setPaletteIndex(CGame.getPaletteFor(iconSetting));
          // The icon sits at a quarter of the width and the text at two thirds, e.g. width 120
          // gives 30 and 80. Without an icon the text is centred.
          iconView.setPosition(x0 + getIconX(), y0 + height - 40);
          iconView.paint(g);
          iconView.update();
        }
        CGame.syncCharacter(textSetting, true);
        textView.playTimes(textSetting.mapAction(isFocusedInForm() ? 1 : 0), -1);
        textView.setPosition(x0 + getTextX(), y0 + height - 10);
        textView.paint(g);
        textView.update();
      }
      break;
    case 3: 
      if (textView != null)
      {
        textView.setPosition(x0 + (width >> 1), y0 + height - 10);
        textView.paint(g);
        textView.update();
      }
      break;
    case 4: 
      if ((textView != null) && (textSetting != null))
      {
        if ((iconView != null) && (iconSetting != null))
        {
          iconView.playTimes(0, -1);
          iconView.getSprite().setPaletteIndex(CGame.getPaletteFor(iconSetting));
          iconView.setPosition(x0 + getIconX(), y0 + height - height / 8);
          iconView.paint(g);
          iconView.update();
        }
        CGame.syncCharacter(textSetting, true);
        textView.playTimes(textSetting.mapAction(isFocusedInForm() ? 1 : 0), -1);
        textView.setPosition(x0 + getTextX(), y0 + height - height / 8);
        textView.paint(g);
        textView.update();
        // The clip is reset before the label, so the label may extend above the box.
        CGame.resetClip(g);
        if (text != null)
        {
          // The label is raised by the animation's frame reference so it sits above the animation.
          int h = textView.getFrameRef();
          CGame.drawText(g, CGame.fonts[0], 0, text, x0 + (width >> 1), y0 + height - 10 - h, 3, false);
        }
      }
      break;
    case 6: 
      CGame.drawObjectBox(g, this, paramValue);
      break;
    case -1: 
      break;
    }
    CGame.resetClip(g);
  }
  
  @Override
  public void release()
  {
    if (textView != null) {
      textView = null;
    }
    image = null;
    frame = null;
    selectedItem = null;
  }
  
  @Override
  public void bindWidgets()
  {
    if (form != null)
    {
      normalWidget = form.getWidgetById(normalWidgetIndex);
      hoverWidget = form.getWidgetById(hoverWidgetIndex);
      pressWidget = form.getWidgetById(pressWidgetIndex);
    }
    // Sent even when form is null, using whatever normalWidget already holds.
    notifyEvent(normalWidget);
  }
  
  public Character getTextSetting()
  {
    return textSetting;
  }
  
  public int getSelectedId()
  {
    return selectedItem == null ? -1 : selectedItem.getId();
  }
  
  public boolean hasSelectedItem()
  {
    // A selected unit counts only when its level is above zero.
    return (selectedItem != null) && (selectedItem.getLevel() > 0);
  }
  
  private void setSelectedPos(Unit item)
  {
    selectedX = item.posX;
    selectedY = item.posY;
  }
  
  /**
   * Prefers the type 10008 unit in objects[5] whose id matches the player's current id, otherwise
   * the first such unit. Expects at least one to exist when the list is present.
   */
  private void resetDrag()
  {
    selectedItem = null;
    if ((frame == null) || (frame.objects == null) || (frame.objects[5] == null)) {
      return;
    }
    Unit first = null;
    for (int i = 0; i < frame.objects[5].length; i++)
    {
      Unit obj = frame.objects[5][i];
      if ((obj != null) && (obj.type == 10008))
      {
        if (first == null) {
          first = obj;
        }
        if (obj.getId() == CGame.player.sceneId)
        {
          selectedItem = obj;
          break;
        }
      }
    }
    if (selectedItem == null) {
      selectedItem = first;
    }
    selectedItem.setFlag(true);
    setSelectedPos(selectedItem);
  }
  
  private void drawSelection(Graphics g, Unit obj)
  {
    if ((textView == null) || (obj == null)) {
      return;
    }
    textView.setPosition((selectedX < 0 ? -1 : 1) * ((selectedX < 0 ? -selectedX : selectedX) >> 8) - CGame.altCameraX, (selectedY < 0 ? -1 : 1) * ((selectedY < 0 ? -selectedY : selectedY) >> 8) - CGame.altCameraY);
    textView.playTimes(obj.getFrameX() + 1, -1);
    textView.paint(g);
    textView.update();
  }
  
  private boolean isSelected(Unit obj)
  {
    // True only when the cursor sits exactly on the unit's fixed-point position.
    return (selectedX == obj.posX) && (selectedY == obj.posY);
  }
  
  public void refreshText()
  {
    if ((mode == 4) || (mode == 2))
    {
      if (textSetting != null) {
        textSetting.applyEquipment();
      }
    }
    else
    {
      return;
    }
    return;
  }
  
  public void refreshIcon()
  {
    if ((mode == 4) || (mode == 2) || (mode == 7))
    {
      if (iconSetting != null) {
        iconSetting.applyMount();
      }
    }
    else
    {
      return;
    }
    return;
  }
  
  public MapLayer getFrame()
  {
    return frame;
  }
  
  void addFlags(int flag)
  {
    flags3 |= flag;
  }
  
  void removeFlags(int flag)
  {
    // Clears exactly the bits of flag that are set: 0b1010 with flag 0b0011 gives 0b1000.
    flags3 ^= flags3 & flag;
  }
  
  int getFlags2()
  {
    return flags3;
  }
  
  private int getTextX()
  {
    return (iconView != null) && (iconSetting != null) ? width * 2 / 3 : width >> 1;
  }
  
  private int getIconX()
  {
    return width / 4;
  }
  
  public void setWidgetId(int index)
  {
    pressWidgetIndex = index;
    // Without a form, only the index is stored; bindWidgets resolves it later.
    if (form != null) {
      pressWidget = form.getWidgetById(index);
    }
  }
  
  public void setPressWidget(CWidget widget)
  {
    // Null clears the press widget. A non-null widget is accepted only with type 100; others are
    // ignored.
    if (widget == null) {
      pressWidget = widget;
    } else if (widget.getType() == 100) {
      pressWidget = widget;
      pressWidgetIndex = widget.getId();
    }
  }
  
  public void sendEventWithArray(int id, int[] data)
  {
    CEvent e = new CEvent();
    e.setAll(id, data, null);
    setPressWidget(e);
    removeFlag(64);
  }
  
  public void sendEventWithList(int id, Vector data)
  {
    CEvent e = new CEvent();
    e.setAll(id, null, data);
    setPressWidget(e);
    removeFlag(64);
  }
  
  static final int[] normalColors = { -2426, -16777216, -2426, -16777216 };
  static final int[] focusColors = { -1441912, -16777216, -1441912, -16777216 };
  private static int cellWidth = 32;
  private static int cellHeight = 32;
  private String text;
  private boolean bordered;
  private int normalWidgetIndex;
  private int hoverWidgetIndex;
  private int pressWidgetIndex;
  private CWidget normalWidget;
  private CWidget hoverWidget;
  private CWidget pressWidget;
  private Character textSetting;
  private Character iconSetting;
  private MapLayer frame;
  private Unit selectedItem;
  private int selectedX;
  private int selectedY;
  private int mode = -1;
  private int paramValue;
  private int flags3;
  private boolean dirty = true;
  private AnimationPlayer textView;
  private AnimationPlayer iconView;
  private Image image;
}
