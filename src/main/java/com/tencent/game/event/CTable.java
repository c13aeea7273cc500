/*
 * A panel widget that draws a background in one of seven styles and moves, hides or shows the
 * form's widgets lying on it. The first setPosition call gathers those widgets into a cached list,
 * and every later call reuses it. Showing or moving shifts each cached widget by the table's own
 * delta and clears flag 4096. Hiding sets flag 4096 on the table and its widgets, and text boxes
 * and lists get extra handling in each direction.
 */
package com.tencent.game.event;

import java.util.Vector;

public class CTable extends CWidget {
   /**
    * Selects the draw style 0 to 6; any other value draws nothing.
    */
   private int styleIndex;
   /**
    * Null until the first collectChildren call, after which widgets added to the form are never
    * picked up.
    */
   private Vector children;

   CTable() {
   }

   CTable(short[] data, CForm form) {
      this.setForm(form);
      this.loadData(data);
   }

   public void loadData(short[] data) {
      this.loadFields(data);
      this.styleIndex = data[13];
   }

   @Override
   public void update(int tick) {
   }

   @Override
   public void draw(Graphics graphics) {
      switch (this.styleIndex) {
         case 0:
            this.drawFrame(graphics, this.x, this.y, this.width, this.height, this.sliderColors);
            break;
         case 1:
            this.drawFrame(graphics, this.x, this.y, this.width, this.height, this.frameColors);
            break;
         case 2:
            CGame.fillRect(graphics, this.x, this.y, this.width, this.height, this.palette[3]);
            break;
         case 3:
            CGame.fillRect(graphics, this.x, this.y, this.width, this.height, this.palette[4]);
            break;
         case 4:
            this.drawFrameWithCorners(graphics, this.x, this.y, this.width, this.height, this.palette[18]);
            break;
         case 5:
            this.paintHeader(graphics, this.x, this.y, this.width);
            break;
         case 6:
            this.drawTitleBar(graphics, this.x, this.y, this.width, this.height);
      }
   }

   @Override
   public void release() {
   }

   @Override
   public void bindWidgets() {
   }

   // Lazily collects the form's widgets lying within this table's bounds
   private int collectChildren() {
      int count;
      // The table itself, widgets with flag 128 and null slots are skipped; a widget joins when
      // its rectangle intersects the table's bounds.
      if (this.children != null) {
         count = this.children.size();
      } else {
         this.children = new Vector();
         if (this.form != null) {
            int widgetCount = this.form.getWidgetCount();

            for (int i = 0; i < widgetCount; i++) {
               CWidget widget = this.form.getWidgetAt(i);
               if (widget == null) {
                  continue;
               }
               // CGame.tempRect is a shared scratch rect, refilled for each widget.
               CGame.tempRect[0] = widget.getX();
               CGame.tempRect[1] = widget.getY();
               CGame.tempRect[2] = widget.getWidth();
               CGame.tempRect[3] = widget.getHeight();
               if (widget != null
                     && widget.getId() != this.getId()
                     && !widget.hasFlag(128)
                     && CGame.rectIntersects(CGame.tempRect, this.bounds)) {
                  this.children.addElement(widget);
               }
            }
         }

         count = this.children.size();
      }

      return count;
   }

   /**
    * Hiding sets flag 4096 and moves nothing. Showing computes the delta from the old position and
    * shifts every child by it. Example: moving from (10,20) to (30,15) gives dx 20 and dy -5, so a
    * child at (40,50) goes to (60,45).
    */
   public void setPosition(boolean hidden, int newX, int newY) {
      int count = this.collectChildren();
      int dx;
      int dy;
      if (hidden) {
         this.addFlag(4096);
         dx = 0;
         dy = 0;
      } else {
         this.removeFlag(4096);
         dx = newX - this.x;
         dy = newY - this.y;
         this.setX(newX);
         this.setY(newY);
         this.saveBounds();
      }

      if (count > 0) {
         // Move the contained widgets along with the table
         if (dx != 0 || dy != 0) {
            for (int i = 0; i < count; i++) {
               CWidget child = (CWidget)this.children.elementAt(i);
               if (child != null && !child.hasFlag(128)) {
                  int childX = child.getX() + dx;
                  int childY = child.getY() + dy;
                  child.setX(childX);
                  child.setY(childY);
                  child.saveBounds();
               } else if (child == null || child.hasFlag(128)) {
                  // The index steps back so the element that slides into this slot is not skipped,
                  // and count shrinks to match.
                  this.children.removeElementAt(i--);
                  count = this.children.size();
               }
            }
         }

         // This second pass runs even with a zero delta, so hiding or reshowing in place still
         // updates every child.
         for (int i = 0; i < count; i++) {
            CWidget child = (CWidget)this.children.elementAt(i);
            if (child != null && !child.hasFlag(128)) {
               if (hidden) {
                  child.addFlag(4096);
                  // Free-text boxes (input type 1) drop a pending input request when hidden and
                  // request input when shown.
                  if (child.getType() == 4 && ((CTextBox)child).getInputType() == 1 && ((CTextBox)child).isInputRequested()) {
                     ((CTextBox)child).setInputRequested(false);
                     ((CTextBox)child).sendFocusMessage();
                  }
               } else {
                  child.removeFlag(4096);
                  if (child.getType() == 2) {
                     ((CList)child).resetSelected();
                  }

                  // Children with flag 64 and without flag 4 are bound on show. Clearing flags 64
                  // and 256 afterwards keeps them from binding again on a later show.
                  if (!child.hasFlag(4) && child.hasFlag(64)) {
                     child.bindWidgets();
                     child.removeFlag(64);
                     child.removeFlag(256);
                  }

                  if (child.getType() == 4 && ((CTextBox)child).getInputType() == 1 && !((CTextBox)child).isInputRequested()) {
                     ((CTextBox)child).requestInput();
                     ((CTextBox)child).sendTextMessage();
                  }
               }
            }
         }
      }
   }

   /**
    * Bar height comes from module 0 of sprite 0. The upper three fifths take palette 5 and the
    * lower two fifths palette 6. Example: a height of 20 gives a lower part of 8 and an upper part
    * of 12. Line bands are inset 2 pixels on the left and end 4 pixels before the right edge.
    * Frame 0 caps both ends, the right one drawn with transform 1.
    */
   private void paintHeader(Graphics graphics, int left, int top, int barWidth) {
      int capWidth = CGame.sprites[0].getModuleWidth(0);
      int barHeight = CGame.sprites[0].getModuleHeight(0);
      int lowerHeight = barHeight * 2 / 5;
      CGame.fillRect(graphics, left, top, barWidth, barHeight - lowerHeight, this.palette[5]);
      CGame.fillRect(graphics, left, top + barHeight - lowerHeight, barWidth, lowerHeight, this.palette[6]);
      graphics.setColor(-16777216);
      graphics.drawLine(left + 2, top, left + barWidth - 4, top);
      graphics.setColor(this.palette[9]);
      graphics.drawLine(left + 2, top + 1, left + barWidth - 4, top + 1);
      graphics.drawLine(left + 2, top + 3, left + barWidth - 4, top + 3);
      graphics.setColor(this.palette[10]);
      graphics.drawLine(left + 2, top + 2, left + barWidth - 4, top + 2);
      graphics.setColor(-16777216);
      graphics.drawLine(left + 2, top + barHeight - 1, left + barWidth - 4, top + barHeight - 1);
      graphics.setColor(this.palette[9]);
      graphics.drawLine(left + 2, top + barHeight - 2, left + barWidth - 4, top + barHeight - 2);
      graphics.drawLine(left + 2, top + barHeight - 4, left + barWidth - 4, top + barHeight - 4);
      graphics.setColor(this.palette[11]);
      graphics.drawLine(left + 2, top + barHeight - 3, left + barWidth - 4, top + barHeight - 3);
      CGame.sprites[0].paintFrame(graphics, 0, left, top, 0);
      CGame.sprites[0].paintFrame(graphics, 0, left + barWidth - capWidth, top, 1);
   }

   public void setStyleIndex(int style) {
      this.styleIndex = style;
   }
}
