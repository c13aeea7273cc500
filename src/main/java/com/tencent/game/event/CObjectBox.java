/*
 * A form widget that shows one kind of content at a time: text, an image, a character or bare
 * animation, a map with a selectable unit, or drawing done elsewhere. Each setter stores what its
 * mode needs, and draw paints that content inside a clip of the widget's bounds, over frame, mask
 * and outline layers picked by styleFlags. loadData reads three widget ids, which bindWidgets
 * later turns into normal, hover and press widgets that update and selectItem fire through
 * notifyEvent. In map mode, setMap picks a default unit; each update then re-syncs the cursor,
 * scrolls the view and lets a touch pick another unit.
 */
package com.tencent.game.event;

import java.util.Vector;

/**
 * Widget whose content is chosen by mode: -1 draws nothing; 0 text, 1 image, 2 and 4 a
 * character's animation with its optional mount (4 also with a label), 3 a bare animation, 5 a
 * map with a selectable unit, 6 delegated drawing, 7 the mount only.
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
   * Reads entries 13 to 17 itself, so data needs at least 18 entries; loadFields handles the
   * earlier ones. The mode is not reset, so earlier content choices survive a reload, and dirty
   * forces a hover notification on the next focused update.
   */
  public void loadData(short[] data)
  {
    loadFields(data);
    // Zero or a negative value means no frame is drawn.
    bordered = (data[13] > 0);
    normalWidgetId = data[14];
    hoverWidgetId = data[15];
    pressWidgetId = data[16];
    styleFlags = data[17];
    text = null;
    image = null;
    dirty = true;
  }
  
  public void setMountView(AnimationPlayer animPlayer, Character mountOwner, boolean loop)
  {
    mountAnimation = animPlayer;
    this.mountOwner = mountOwner;
    // Mount mode is taken only when no mode was chosen, so a mount added to a character mode (2
    // or 4) keeps that mode, which draws the mount too.
    if (mode == -1) {
      mode = 7;
    }
    if (mountOwner != null) {
      mountOwner.requestMountUpdate(loop);
    }
  }
  
  public void setCharacterView(AnimationPlayer animPlayer, Character character)
  {
    setCharacterViewWithFlag(animPlayer, character, false);
  }
  
  /**
   * Always switches to mode 2 but leaves mountAnimation alone, so a mount set earlier is still
   * drawn beside the character.
   */
  public void setCharacterViewWithFlag(AnimationPlayer animPlayer, Character character, boolean loop)
  {
    animation = animPlayer;
    this.character = character;
    mode = 2;
    if (character != null) {
      character.requestEquipmentUpdate(loop);
    }
  }
  
  public void setCharacterLabel(AnimationPlayer animPlayer, Character character, String text)
  {
    setCharacterLabelWithFlag(animPlayer, character, text, false);
  }
  
  /**
   * A null text keeps the previous label; otherwise the label is wrapped to the widget width with
   * the first font.
   */
  public void setCharacterLabelWithFlag(AnimationPlayer animPlayer, Character character, String text, boolean loop)
  {
    animation = animPlayer;
    this.character = character;
    if (text != null) {
      this.text = CGame.fonts[0].wrapText(text, width);
    }
    mode = 4;
    if (character != null) {
      character.requestEquipmentUpdate(loop);
    }
  }
  
  /**
   * No sequence is chosen here or in draw, so the player keeps whatever sequence it already has.
   */
  public void setViewOnly(AnimationPlayer animPlayer)
  {
    animation = animPlayer;
    mode = 3;
  }
  
  public void showText(String text)
  {
    this.text = text;
    mode = 0;
  }
  
  public void setImage(Image image)
  {
    this.image = image;
    mode = 1;
  }
  
  public void setMap(MapLayer map, AnimationPlayer animPlayer)
  {
    this.map = map;
    if (this.map != null)
    {
      animation = animPlayer;
      // selectDefaultUnit must run before centerView, because it sets selectedX/selectedY from the
      // chosen unit. A null map still switches to mode 5.
      selectDefaultUnit();
      CGame.centerView(this.map, selectedX, selectedY, true);
    }
    mode = 5;
  }
  
  /**
   * The map is only stored for getMap; mode 6 passes paramValue to CGame.drawObjectBox instead of
   * rendering the map.
   */
  public void setMapParam(MapLayer map, int param)
  {
    this.map = map;
    paramValue = param;
    mode = 6;
  }
  
  @Override
  public void update(int dt)
  {
    // Hover fires only when the widget is focused and hoverWidget is bound, and only if dirty or
    // the global refreshFocus flag is set, or the form's focus id differs from this widget's id;
    // both flags are then cleared.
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
    // Runs every update with the stored map, so map scrolling and touch picking happen without a
    // separate call.
    selectItem(dt, map);
  }
  
  public void selectItem(int dt, MapLayer map)
  {
    switch (mode)
    {
    // Outside map mode, a touch inside the bounds counts as a press only while the form's
    // focus id is this widget's id.
    default: 
      if (form.getFocusId() == getId()) {
        if (containsPoint(touchX, touchY)) {
          notifyEvent(pressWidget);
        }
      }
      break;
    case 5: 
      // The cursor position is re-synced to the selected unit every update; a null map has
      // none and takes no touch.
      if (selectedItem != null) {
        selectedX = selectedItem.posX;
        selectedY = selectedItem.posY;
      }
      if (map != null)
      {
        map.update();
        CGame.updateView(map);
      }
      if ((map == null) || (touchX == -1) || (touchY == -1)) {
        break;
      }
      Unit closest = null;
      // Picks the first type-10008 unit whose cell holds the touch point, not the nearest one.
      // Each cell is cellWidth by cellHeight and centred on the unit's screen position.
      for (int i = 0; i < map.objects[5].length; i++)
      {
        Unit obj = map.objects[5][i];
        // The screen offset is the world offset shifted right by 8 on its magnitude with the sign
        // put back, so it rounds toward zero: an offset of -300 gives -1, where a plain -300 >> 8
        // would give -2. The half cell (16) is then subtracted to centre the cell.
        if ((obj != null) && (obj.type == 10008) && (CGame.isPointInRect(touchX, touchY, (obj.posX - CGame.scrollX < 0 ? -1 : 1) * ((obj.posX - CGame.scrollX < 0 ? -(obj.posX - CGame.scrollX) : obj.posX - CGame.scrollX) >> 8) - (cellWidth >> 1), (obj.posY - CGame.scrollY < 0 ? -1 : 1) * ((obj.posY - CGame.scrollY < 0 ? -(obj.posY - CGame.scrollY) : obj.posY - CGame.scrollY) >> 8) - (cellHeight >> 1), cellWidth, cellHeight)))
        {
          closest = obj;
          break;
        }
      }
      // A hit is ignored where CGame.isPointBlocked reports the touch as blocked. Otherwise the
      // flag moves from the old unit to the new one before the press is sent.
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
    // Frame colour: palette[19] when focused or style bit 8 is set, else palette[37] for bit 1,
    // else palette[18].
    if (bordered)
    {
      CGame.resetClip(g);
      if ((isFocusedInForm()) || (hasBits(styleFlags, 8))) {
        drawFrameWithCorners(g, x, y, width, height, palette[19]);
      } else if (hasBits(styleFlags, 1)) {
        drawFrameWithCorners(g, x, y, width, height, palette[37]);
      } else {
        drawFrameWithCorners(g, x, y, width, height, palette[18]);
      }
    }
    // Bit 4 draws the outer frame only while focused; bit 32 draws the same frame every time.
    if ((hasBits(styleFlags, 4)) && (isFocusedInForm())) {
      form.drawFrame(g, 7, x - 4, y - 4, width + 8, height + 8);
    }
    if (hasBits(styleFlags, 2)) {
      CGame.drawMask(g, x, y, width, height);
    }
    if (hasBits(styleFlags, 16)) {
      CGame.drawRect(g, x, y, width, height, -65536);
    }
    if (hasBits(styleFlags, 32)) {
      form.drawFrame(g, 7, x - 4, y - 4, width + 8, height + 8);
    }
    int x0 = x;
    int y0 = y;
    // Content is clipped to the widget bounds; the final resetClip undoes this for later widgets.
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
      if ((mountAnimation != null) && (mountOwner != null))
      {
        mountAnimation.playTimes(0, -1);
        mountAnimation.getSprite().setPaletteIndex(CGame.getPaletteFor(mountOwner));
        // Mount centred horizontally at 6/7 of the height, e.g. height 70 gives y + 60.
        mountAnimation.setPosition(x0 + (width >> 1), y0 + height * 6 / 7);
        mountAnimation.paint(g);
        mountAnimation.update();
      }
      break;
    case 5: 
      if (map != null)
      {
        map.render(g);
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
      if ((animation != null) && (character != null))
      {
        if ((mountAnimation != null) && (mountOwner != null))
        {
          mountAnimation.playTimes(0, -1);
          mountAnimation.getSprite().setPaletteIndex(CGame.getPaletteFor(mountOwner));
          // The mount sits at a quarter of the width and the character at two thirds, e.g. width
          // 120 gives 30 and 80. Without a mount the character is centred.
          mountAnimation.setPosition(x0 + getMountX(), y0 + height - 40);
          mountAnimation.paint(g);
          mountAnimation.update();
        }
        CGame.syncCharacter(character, true);
        // The character's action depends on focus, mapped from 1 when focused and 0 otherwise, so
        // a focused box animates differently.
        animation.playTimes(character.mapAction(isFocusedInForm() ? 1 : 0), -1);
        animation.setPosition(x0 + getCharacterX(), y0 + height - 10);
        animation.paint(g);
        animation.update();
      }
      break;
    case 3: 
      if (animation != null)
      {
        animation.setPosition(x0 + (width >> 1), y0 + height - 10);
        animation.paint(g);
        animation.update();
      }
      break;
    case 4: 
      if ((animation != null) && (character != null))
      {
        if ((mountAnimation != null) && (mountOwner != null))
        {
          mountAnimation.playTimes(0, -1);
          mountAnimation.getSprite().setPaletteIndex(CGame.getPaletteFor(mountOwner));
          // Mode 4 raises both figures by an eighth of the height instead of fixed offsets, e.g.
          // height 80 puts them at y + 70.
          mountAnimation.setPosition(x0 + getMountX(), y0 + height - height / 8);
          mountAnimation.paint(g);
          mountAnimation.update();
        }
        CGame.syncCharacter(character, true);
        animation.playTimes(character.mapAction(isFocusedInForm() ? 1 : 0), -1);
        animation.setPosition(x0 + getCharacterX(), y0 + height - height / 8);
        animation.paint(g);
        animation.update();
        // The clip is dropped before the label so text placed above the figure may extend past the
        // box. With height 100 and a frame box height of 50, the label centre is at y + 40.
        CGame.resetClip(g);
        if (text != null)
        {
          int h = animation.getFrameBoxHeight();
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
  
  /**
   * Character, mount references and text are kept; only animation, image, map and selection are
   * dropped.
   */
  @Override
  public void release()
  {
    if (animation != null) {
      animation = null;
    }
    image = null;
    map = null;
    selectedItem = null;
  }
  
  @Override
  public void bindWidgets()
  {
    // Without a form the widget references stay as they were, but normalWidget is still notified.
    if (form != null)
    {
      normalWidget = form.getWidgetById(normalWidgetId);
      hoverWidget = form.getWidgetById(hoverWidgetId);
      pressWidget = form.getWidgetById(pressWidgetId);
    }
    notifyEvent(normalWidget);
  }
  
  public Character getCharacter()
  {
    return character;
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
   * Prefers the type-10008 unit whose id equals the player's sceneId, falling back to the first
   * such unit. It returns with no selection when the map or its unit layer is missing.
   */
  private void selectDefaultUnit()
  {
    selectedItem = null;
    if ((map == null) || (map.objects == null) || (map.objects[5] == null)) {
      return;
    }
    Unit first = null;
    for (int i = 0; i < map.objects[5].length; i++)
    {
      Unit obj = map.objects[5][i];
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
    if ((animation == null) || (obj == null)) {
      return;
    }
    // The cursor uses the same round-toward-zero conversion as the touch test, but is offset by
    // altCameraX/altCameraY rather than scrollX/scrollY. The sequence played is the unit's frameX
    // plus one.
    animation.setPosition((selectedX < 0 ? -1 : 1) * ((selectedX < 0 ? -selectedX : selectedX) >> 8) - CGame.altCameraX, (selectedY < 0 ? -1 : 1) * ((selectedY < 0 ? -selectedY : selectedY) >> 8) - CGame.altCameraY);
    animation.playTimes(obj.getFrameX() + 1, -1);
    animation.paint(g);
    animation.update();
  }
  
  private boolean isSelected(Unit obj)
  {
    // The tooltip is drawn only while the stored cursor position equals the unit's position.
    return (selectedX == obj.posX) && (selectedY == obj.posY);
  }
  
  /**
   * Only the character modes 2 and 4 reapply equipment; other modes do nothing.
   */
  public void refreshEquipment()
  {
    if ((mode == 4) || (mode == 2))
    {
      if (character != null) {
        character.applyEquipment();
      }
    }
    else
    {
      return;
    }
    return;
  }
  
  public void refreshMount()
  {
    // Mount refresh also covers mode 7, the mount-only view.
    if ((mode == 4) || (mode == 2) || (mode == 7))
    {
      if (mountOwner != null) {
        mountOwner.applyMount();
      }
    }
    else
    {
      return;
    }
    return;
  }
  
  public MapLayer getMap()
  {
    return map;
  }
  
  void addFlags(int flag)
  {
    styleFlags |= flag;
  }
  
  void removeFlags(int flag)
  {
    // Clears exactly the bits set in flag: 0b1011 with flag 0b0010 gives 0b1001. Bits of flag that
    // were not set stay unset.
    styleFlags ^= styleFlags & flag;
  }
  
  int getStyleFlags()
  {
    return styleFlags;
  }
  
  private int getCharacterX()
  {
    // With a mount, the character moves right to make room; otherwise it is centred.
    return (mountAnimation != null) && (mountOwner != null) ? width * 2 / 3 : width >> 1;
  }
  
  private int getMountX()
  {
    return width / 4;
  }
  
  public void setPressWidgetId(int id)
  {
    pressWidgetId = id;
    // Without a form, only the id is stored; bindWidgets resolves it later.
    if (form != null) {
      pressWidget = form.getWidgetById(id);
    }
  }
  
  /**
   * Null clears the press widget. A non-null widget is accepted, along with its id, only when its
   * type is 100; any other type leaves the previous press widget in place.
   */
  public void setPressWidget(CWidget widget)
  {
    if (widget == null) {
      pressWidget = widget;
    } else if (widget.getType() == 100) {
      pressWidget = widget;
      pressWidgetId = widget.getId();
    }
  }
  
  /**
   * Wraps id and the array in a new CEvent, offers it as the press widget, then calls
   * removeFlag(64).
   */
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
  /**
   * Side in pixels of the square hit cell around each map unit in touch picking.
   */
  private static int cellWidth = 32;
  private static int cellHeight = 32;
  private String text;
  private boolean bordered;
  private int normalWidgetId;
  private int hoverWidgetId;
  private int pressWidgetId;
  private CWidget normalWidget;
  private CWidget hoverWidget;
  private CWidget pressWidget;
  private Character character;
  private Character mountOwner;
  private MapLayer map;
  private Unit selectedItem;
  /**
   * Cursor position in world units, the same units as Unit.posX/posY, which are shifted right by 8
   * to get pixels.
   */
  private int selectedX;
  private int selectedY;
  /**
   * -1 until a setter chooses content; draw paints nothing in that case.
   */
  private int mode = -1;
  private int paramValue;
  private int styleFlags;
  /**
   * True after loading so the first focused update sends the hover event.
   */
  private boolean dirty = true;
  private AnimationPlayer animation;
  private AnimationPlayer mountAnimation;
  private Image image;
}
