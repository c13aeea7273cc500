/*
 * A text widget that holds one CString and scrolls it by keys, by drag, or on its own as a
 * bouncing or wrapping ticker. The constructor calls setForm before loadData, because loadData
 * creates the CString with the item's form. bindWidgets must run once the form's widgets exist: it
 * resolves the previous and next ids and fills the text from the caption. Each tick, update moves
 * the text by keys, navigates its lines and notifies the next widget on key 5 or a touch, while
 * draw advances the automatic scrolls and paints. Both use the shared offsets scroll (vertical)
 * and scrollPos (horizontal).
 */
package com.tencent.game.event;

public class CStringItem extends CWidget {
   static final int[] palette2;
   private CWidget nextWidget;
   private int fontIndex;
   private CString text;
   private String subtext;
   private String caption;
   private int nextId;
   private int prevId;
   /**
    * Bit 1 allows canScrollUp to report true and bit 2 allows canScrollDown.
    */
   private int lineScrollFlags;
   /**
    * When true, the caption goes through CGame.formatText with the form's enter handler, both at
    * bind time and again on every draw.
    */
   private boolean localized;
   private boolean useBorder;
   private CWidget prevWidget;
   /**
    * Sign of the horizontal ticker step, +1 or -1; autoScrollForward flips it at either end of the
    * travel range.
    */
   private int scrollDir = 1;
   private int[] borderColors;
   /**
    * Horizontal text offset added to the x of draw and navigate; reset to 0 by layoutText(true).
    */
   private int scrollPos;
   private int scrollStep = 1;
   private int upKey = 1;
   private int downKey = 2;
   private boolean touchEnabled = false;

   static {
      palette2 = new int[]{0xFFE9DAAF, -16777216, -1, -16777216};
   }

   CStringItem() {
   }

   CStringItem(short[] arr, CForm form) {
      this.setForm(form);
      this.loadData(arr);
   }

   public int getScrollDir() {
      return this.scrollDir;
   }

   public void setTouchEnabled(boolean enabled) {
      this.touchEnabled = enabled;
   }

   /**
    * Reads entries 13 to 24 after loadFields has consumed the common ones. A negative string id
    * leaves caption unchanged and sets subtext to null. The CString is created only when none
    * exists, so a reload keeps the same text object.
    */
   public void loadData(short[] arr) {
      this.loadFields(arr);
      if (arr[13] >= 0) {
         this.caption = CGame.getString(arr[13]);
      }

      this.fontIndex = arr[14];
      this.useBorder = arr[15] > 0;
      this.scrollStep = arr[16];
      // A step of zero or less would leave key and ticker scrolling stuck, so it is forced up to
      // 1.
      if (this.scrollStep <= 0) {
         this.scrollStep = 1;
      }

      this.scrollDir = 1;
      this.localized = arr[18] > 0;
      this.prevId = arr[22];
      this.nextId = arr[23];
      this.lineScrollFlags = arr[24];
      if (arr[19] >= 0) {
         this.subtext = CGame.getString(arr[19]);
      } else {
         this.subtext = null;
      }

      // Key values outside 1..24 keep the defaults, 1 (up) and 2 (down).
      if (arr[20] > 0 && arr[20] < 25) {
         this.upKey = arr[20];
      }

      if (arr[21] > 0 && arr[21] < 25) {
         this.downKey = arr[21];
      }

      if (this.scrollDir == 0) {
         this.scrollDir = 1;
      }

      if (this.text == null) {
         this.text = new CString();
         this.text.setForm(this.form);
         this.text.setOwner(this);
      }

      if (this.hasFlag(SCROLLABLE)) {
         this.anchor = 20;
      }
   }

   /**
    * Besides the touch rectangle, the item must have focus in a form that is on top, and
    * setTouchEnabled(true) must have been called.
    */
   public void updateScrollAndTouch(int tick) {
      if (this.text != null) {
         this.dragScroll(tick);
         this.autoScrollForward(tick);
      }

      // A touch on the item (with a small vertical margin) triggers the linked widget
      if (CGame.isPointInRect(this.touchX, this.touchY, this.x, this.y - 8, this.width, this.height + 16)
            && this.isFocusedInForm()
            && this.form.isTopForm()
            && this.touchEnabled) {
         this.notifyEvent(this.nextWidget);
      }
   }

   /**
    * Passes the full text height so the inherited handleScroll can bound the scroll offset against
    * the content.
    */
   void dragScroll(int tick) {
      this.handleScroll(this.bounds, this.text.getTextHeight());
   }

   /**
    * Bouncing ticker for flag 32 without SCROLLABLE. When the text is wider than the item,
    * scrollPos moves by scrollDir and the direction reverses once it leaves the range width -
    * textWidth to 0. Example: width 100 and text width 160 give a range of -60 to 0; stepping from
    * 0 to 1 flips the direction to -1.
    */
   void autoScrollForward(int tick) {
      if (this.hasFlag(32) && !this.hasFlag(SCROLLABLE) && this.text != null && this.text.getText() != null) {
         // Line layout runs only on demand, when no width has been measured yet.
         if (this.text.getTextWidth() <= 0) {
            this.text.layoutLines();
         }

         if (this.text.getTextWidth() > this.width) {
            this.scrollPos = this.scrollPos + this.scrollDir;
            if (this.scrollPos > 0 || this.scrollPos < this.width - this.text.getTextWidth()) {
               this.scrollDir = -this.scrollDir;
            }
         }
      }
   }

   @Override
   public void update(int tick) {
      if (this.text != null) {
         this.handleKeyScroll(tick);
         if (this.text.getLineCount() > 0) {
            this.text.navigate(this.toScreenX(this.x, this.width) + this.scrollPos, this.toScreenY(this.y, this.height) + this.scroll, tick, -1, -1, this.bounds, this.upKey, this.downKey, this.anchor);
         }
      }

      if (GLLib.isKeyPressed(5)) {
         this.notifyEvent(this.nextWidget);
      }

      this.updateScrollAndTouch(tick);
   }

   /**
    * Vertical scroll stays between height - textHeight and 0, and it reads key codes 1 and 2
    * directly rather than upKey and downKey. Example: height 80 and text height 200 keep scroll in
    * -120 to 0; up adds scrollStep and stops at 0, down subtracts it and stops at -120.
    */
   void handleKeyScroll(int tick) {
      if (this.hasFlag(SCROLLABLE) && this.text != null && this.text.getText() != null) {
         if (this.text.getTextHeight() <= 0) {
            this.text.wrapToWidth(this.width);
         }

         // When the text fits, the focus may leave both ways; otherwise it may leave up once the top
         // is reached and down once the bottom is reached.
         if (this.text.getTextHeight() <= this.height) {
            this.setCanExitUp(true);
            this.setCanExitDown(true);
         } else {
            if (this.isKeyActive(1)) {
               this.scroll = this.scroll + this.scrollStep;
               if (this.scroll >= 0) {
                  this.scroll = 0;
               }
            }

            if (this.isKeyActive(2)) {
               this.scroll = this.scroll - this.scrollStep;
               if (this.scroll <= this.height - this.text.getTextHeight()) {
                  this.scroll = this.height - this.text.getTextHeight();
               }
            }

            this.setCanExitUp(this.scroll == 0);
            this.setCanExitDown(this.scroll == this.height - this.text.getTextHeight());
         }
      }
   }

   /**
    * Wrapping ticker: scrollPos moves against scrollDir, and once the text has passed fully left
    * (below -textWidth) it restarts at width, so the text re-enters from the right edge. Example:
    * width 100 and text width 160 run from 100 down past -160, then back to 100.
    */
   void autoScrollBackward() {
      if (this.hasFlag(32) && !this.hasFlag(SCROLLABLE) && this.text != null && this.text.getText() != null) {
         if (this.text.getTextWidth() <= 0) {
            this.text.layoutLines();
         }

         if (this.text.getTextWidth() > this.width) {
            this.scrollPos = this.scrollPos - this.scrollDir;
            if (this.scrollPos < -this.text.getTextWidth()) {
               this.scrollPos = this.width;
            }
         }
      }
   }

   @Override
   public void draw(Graphics graphics) {
      // The border frame is drawn 3 pixels outside the item; the custom-colour frame fits the
      // item's own size, shifted 1 pixel left.
      if (this.useBorder) {
         this.drawFrame(graphics, this.x - 3, this.y - 3, this.width + 6, this.height + 6, this.frameColors);
      } else if (this.borderColors != null) {
         this.drawFrame(graphics, this.x - 1, this.y, this.width, this.height, this.borderColors);
      }

      if (this.hasFlag(SCROLLABLE) || this.hasFlag(32) || this.hasFlag(2048)) {
         graphics.pushClip(this.x, this.y, this.width, this.height);
         CFont.setClipRect(this.x, this.y, this.width, this.height);
      }

      // Flag 2048 rolls the text upward by scrollStep on each draw. Once its bottom has passed the
      // top (scroll + textHeight <= 0), it restarts at height, below the box. Example: height 80
      // and text height 200 run from 40, set by layoutText, down to -200, then jump to 80.
      if (this.hasFlag(2048) && this.text.getTextHeight() > this.height) {
         this.scroll = this.scroll - this.scrollStep;
         if (this.scroll + this.text.getTextHeight() <= 0) {
            this.scroll = this.height;
         }
      }

      this.autoScrollBackward();
      if (this.localized && this.caption != null) {
         // Passing false keeps the current scroll offsets while the formatted caption is refreshed
         // each frame.
         this.setTextWithLayout(CGame.formatText(this.caption, this.form.getEnterHandler()), false);
      }

      int textX = this.toScreenX(this.x, this.width);
      int textY = this.toScreenY(this.y, this.height);
      this.text.setColor(this.fontIndex);
      this.text.draw(graphics, textX + this.scrollPos, textY + this.scroll, this.anchor);
      // The font clip is set back to the whole screen so that later drawing is not cut to this
      // item.
      CFont.setClipRect(0, 0, CGame.SCREEN_W, CGame.SCREEN_H);
      CGame.resetClip(graphics);
      if (!this.hasFlag(2048)) {
         // The scroll bar always receives a non-negative offset, even though scroll runs negative.
         this.drawScrollBar(graphics, this.bounds, this.text.getTextHeight(), this.scroll < 0 ? -this.scroll : this.scroll);
      }
   }

   @Override
   public void release() {
      if (this.text != null) {
         this.text.clear();
         this.text = null;
      }
   }

   @Override
   public void bindWidgets() {
      if (this.form != null) {
         this.prevWidget = this.form.getWidgetById(this.prevId);
         if (this.prevWidget != null) {
            this.notifyEvent(this.prevWidget);
         }

         this.nextWidget = this.form.getWidgetById(this.nextId);
      }

      if (this.caption != null) {
         String label;
         if (this.localized) {
            label = CGame.formatText(this.caption, this.form.getEnterHandler());
         } else {
            label = this.caption;
         }

         if (this.subtext == null) {
            this.setPlainText(label);
         } else {
            this.setTextAndLines(label, this.subtext);
         }
      }
   }

   /**
    * Scrolling modes wrap the text 20 pixels narrower than the item. A reset zeroes both offsets,
    * except that flag 2048 with overflowing text starts halfway down the box.
    */
   public void layoutText(boolean reset) {
      if (this.text != null && this.text.getText() != null) {
         if (this.hasFlag(SCROLLABLE) || this.hasFlag(2048)) {
            this.text.wrapToWidth(this.width - 20);
         }

         if (reset) {
            this.setCanExitUp(true);
            this.scrollPos = 0;
            this.scroll = 0;
            if (this.hasFlag(2048) && this.text.getTextHeight() > this.height) {
               this.scroll = this.height >> 1;
            }
         }
      }
   }

   @Override
   public void setText(String t) {
      // Unlike the internal setters, this also replaces the caption that bindWidgets and draw
      // reformat.
      this.caption = t;
      this.setPlainText(this.caption);
   }

   public String getCaption() {
      return this.caption;
   }

   public void setCaptionId(int id) {
      this.caption = CGame.getString(id);
      this.setText(this.caption);
   }

   public void setTextAndLines(String value, String lines) {
      if (this.text == null) {
         this.text = new CString();
         this.text.setForm(this.form);
         this.text.setOwner(this);
      }

      this.text.setTextAndLines(value, lines);
      this.layoutText(true);
   }

   private void setPlainText(String value) {
      this.setTextWithLayout(value, true);
   }

   private void setTextWithLayout(String value, boolean reset) {
      if (this.text == null) {
         this.text = new CString();
         this.text.setForm(this.form);
         this.text.setOwner(this);
      }

      this.text.setRawText(value);
      this.layoutText(reset);
   }

   public int getContentHeight() {
      // After release has cleared the text, the item's own height is returned instead.
      return this.text != null ? this.text.getTextHeight() : this.height;
   }

   public boolean isLocalized() {
      return this.localized;
   }

   public boolean hasText() {
      return this.text != null && this.text.getLineCount() != 0;
   }

   @Override
   public int[] getBoundsArray(int line) {
      int[] rect;
      if (this.text != null && this.text.getLineCount() > 0) {
         rect = new int[4];
         int[] lineRect = this.text.getLineRect(this.x, this.y, line, 0, this.anchor);
         if (lineRect == null) {
            rect = null;
         } else {
            System.arraycopy(lineRect, 0, rect, 0, 4);
         }
      } else {
         rect = null;
      }

      return rect;
   }

   public void selectLine(int line) {
      if (this.text != null && this.text.getLineCount() > 0) {
         this.text.selectLineAt(this.x, this.y, line, this.bounds, this.anchor);
      }
   }

   /**
    * A null array is ignored; otherwise the custom frame replaces the loaded border setting.
    */
   public void setBorderColors(int[] colors) {
      if (colors != null) {
         this.useBorder = false;
         this.borderColors = colors;
      }
   }

   public CString getText() {
      return this.text;
   }

   public boolean canScrollUp() {
      // Only true while the up key is still the default 1 and the current line is not the first.
      return this.upKey == 1 && (this.lineScrollFlags & 1) != 0 && !this.text.isFirstLine();
   }

   public boolean canScrollDown() {
      return this.downKey == 2 && (this.lineScrollFlags & 2) != 0 && !this.text.isLastLine();
   }
}
