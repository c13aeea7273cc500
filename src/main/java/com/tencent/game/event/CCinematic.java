/*
 * Runs scripted tutorial sequences: each script is a byte array whose last two bytes hold a
 * little-endian start offset, and update walks every script in turn, decoding a record's stage
 * number, a command count and the commands that follow. Commands of 100 and above go through
 * executeCommand. These commands open forms and maps, set messages, hints and a highlight area, or
 * wait. A wait raises failures, which keeps that record's offset in place so it is retried on the
 * next update unless skipping. The static message, subtitle, hint and area fields are shared by
 * all instances and drawn by the static paint; load must run before update.
 */
package com.tencent.game.event;

import java.util.Vector;

/*
 *  脚本演出
 */

public class CCinematic {
	static int messageWidth, messageHeight;// 消息框的宽和高
	static String message;// 要显示的消息
	static int subtitleHeight;// 要显示的字幕的高
	static String subtitle = "";
	/**
	 * Also written by drawHint with the hint key's rect, and used by handleKeyPress as the region
	 * a press must hit; null means no highlight.
	 */
	static int[] area;// 要框中物件的边框
	static int cmdIndex = -1;// 快捷操作的索引号 0～11
	static String hintText;// 快捷操作的提示信息
	static int hintWidth, hintHeight;// 快捷操作提示信息的宽高

	static final int[] colors = { -6258325, 0xff000000 };
	/**
	 * Only its length, 12, is used here: it bounds cmdIndex for paint and command 119.
	 */
	static final String keyLabels[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

	/**
	 * Maps a command code to the number of argument bytes after it, indexed from 100 into
	 * argCounts; codes past the table take none. For example 101 gives argCounts[1] = 6, three
	 * shorts, and 125 gives argCounts[25] = 5, two shorts and a byte.
	 */
	static int getArgCount(int cmd) {
		cmd -= 100;
		if (cmd < CCinematic.argCounts.length) {
			return CCinematic.argCounts[cmd];
		}

		return 0;
	}

	public boolean suspended;// 是否暂停执行
	public boolean running;// 是否正在进行
	public boolean skipping;// 是否跳过
	/**
	 * When set, stop reloads the same scripts instead of detaching this cinematic from CGame.
	 */
	public boolean restartable;
	public boolean finished;// 是否已经完成

	// runtime
	public short position;
	/**
	 * Per-script read position of the next record; a script is done once this reaches its length
	 * minus 2, where the trailing start offset lives.
	 */
	public int[] offsets;
	public int formId;// 激活的表单ID
	public int menuFormId;// 激活的菜单表单ID
	byte[][] scripts;

	/**
	 * Counts unmet waits while one record runs; update clears it before each record and advances
	 * only when it stays 0.
	 */
	private int failures;
	// 命令 100 起各自参数所占的字节数
	static final int[] argCounts = { 2, 6, 2, 2, 0, 0, 4, 0, 4, 1, 4, 1, 1, 0, 1, 0, 4, 1, 0, 4, 0, 2, 0, 6, 0, 5, 5, 0 };
	private int timeout;

	public CCinematic() {
		failures = 0;
		timeout = 15000;
	}

	/**
	 * Null leaves the current state untouched. Each script needs at least 2 bytes, since its last
	 * two are read little-endian as the start offset: trailing bytes 4 and 1 give 4 + 256 = 260.
	 * cmdIndex is static, so loading any cinematic clears the shared hint index.
	 */
	public void load(byte[][] scripts) {
		if (scripts == null) {
			return;
		}

		this.position = -1;
		this.formId = -1;
		this.menuFormId = -1;
		cmdIndex = -1;
		this.suspended = false;
		this.skipping = false;
		this.restartable = false;
		this.finished = false;
		this.scripts = scripts;
		this.offsets = new int[this.scripts.length];

		for (int i = 0; i < this.scripts.length; i++) {
			byte[] script = this.scripts[i];
			this.offsets[i] = ((script[script.length - 2] & 0xFF) + ((script[script.length - 1] & 0xFF) << 8));
		}

		resetTimeout();
	}

	/**
	 * load overwrites the 0 written here with -1, so the reloaded cinematic reports not running
	 * until position is set again.
	 */
	public void restart() {
		running = false;
		position = 0;
		load(scripts);
		return;
	}

	/**
	 * Unlike restart it keeps offsets, so each script resumes at its current record with the stage
	 * counter back at 0.
	 */
	public void rewind() {
		skipping = false;
		position = 0;
		failures = 1;
		return;
	}

	/**
	 * position -2 makes isRunning false and makes update return at once; area is static, so the
	 * highlight disappears for every instance.
	 */
	public void stop() {
		running = false;
		skipping = false;
		position = -2;
		area = null;

		if (restartable) {
			restart();
		} else {
			// Only clears CGame's current cinematic if it is still this one; dropping scripts
			// makes later updates do nothing.
			if (CGame.currentCinematic == this) {
				CGame.currentCinematic = null;
			}

			offsets = null;
			scripts = null;
		}
		return;
	}

	public boolean isRunning() {
		return scripts != null && position >= 0;
	}

	public void update() {
		if (suspended && !skipping) {
			return;
		}

		if (scripts == null || position < 0) {
			return;
		}

		// 逐个事例脚本进行解释执行
		int position = this.position;
		boolean completed = true;

		// 逐个解释执行脚本
		for (int i = 0; i < scripts.length; i++) {
			byte[] script = scripts[i];
			int ofs = 0;

			// Scripts whose offset has reached the trailing two bytes are finished and skipped.
			if (offsets[i] < script.length - 2) {
				int repeat = script[ofs++];
				int part = script[ofs++];
				int end = offsets[i];
				// 比较位置是否相符
				short pos = (short) ((script[end] & 0xFF) + ((script[end + 1] & 0xFF) << 8));
				end += 2;
				failures = 0;

				int cmd = script[end++];
				int nArgc = 0;

				int layout = -1;
				int mode = -1;
				int pad = -1;

				// 执行每条命令
				while (cmd-- > 0) {
					// Commands of 100 and above advance by the fixed size from argCounts, whatever
					// executeCommand actually read, so the table must match the byte layout.
					// executeCommand runs for every visited record, whether or not its stage
					// matches.
					int arg = script[end++];
					if (arg >= 100) {
						end += executeCommand(arg, script, end, position, pos);
					} else {
						// Codes below 100 other than 37 to 39 carry no argument bytes.
						switch (arg) {
						case 37:
						case 38:
						case 39:
							// 37, 38 and 39 carry 1, 2 and 3 little-endian shorts: for 38, (38 -
							// 34) % 3 = 1, so nArgc = 2.
							nArgc = 1 + (arg - 34) % 3;

							// 取出参数
							layout = -1;
							mode = -1;
							pad = -1;

							if (nArgc >= 1) {
								layout = (script[end] & 0xFF) + ((script[end + 1] & 0xFF) << 8);
								end += 2;
							}

							if (nArgc >= 2) {
								mode = (script[end] & 0xFF) + ((script[end + 1] & 0xFF) << 8);
								end += 2;
							}

							if (nArgc >= 3) {
								pad = (script[end] & 0xFF) + ((script[end + 1] & 0xFF) << 8);
								end += 2;
							}

							// Only a matching stage passes the decoded shorts on; unused slots
							// stay -1.
							if (pos == position)
								dispatchEvent(layout, mode, pad, nArgc);
							break;
						}
					}
				}

				// A record advances when none of its commands failed, or always while skipping.
				// offsets[i] moves past it only if its stage is at or below the captured position,
				// yet the shared counter rises by one either way.
				if ((failures == 0) || skipping) {
					// 判断该脚本序列是否完成
					if (pos == position) {
						offsets[i] = end;
					} else if (pos < position) {
						offsets[i] = end;
					}

					this.position = (short) (this.position + 1);
				}

				if (offsets[i] < script.length - 2) {
					completed = false;
				}

			}
		}

		// 所有序列都执行完毕
		if (completed) {
			stop();
		}
	}
	
	private void dispatchEvent(int layout, int mode, int pad, int nArgc) {
	}

	/**
	 * Arguments are read at off, but the size returned comes from getArgCount, and update adds it
	 * to its cursor. Most cases end by clearing key states and the pointer through CGame.
	 */
	private int executeCommand(int cmd, byte[] script, int off, int curstage, int stage) {
		// 处理命令
		short sId;
		short sValue;
		switch (cmd) {
		case 100:
			sId = GLLib.readShortAt(script, off);
			off += 2;

			// Opens the map only when it is not already open.
			if (!CGame.isMapOpen(sId)) {
				CGame.openMap(sId);
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 101:
			sId = GLLib.readShortAt(script, off);
			off += 2;
			short sMapId = GLLib.readShortAt(script, off);
			off += 2;
			sValue = GLLib.readShortAt(script, off);
			off += 2;

			CGame.enterMap(sId, sMapId, sValue);
			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 102: // 激活表单
			sId = GLLib.readShortAt(script, off);
			off += 2;

			// Type 0 opens a form and type 1 a menu; the opened form's cursor is kept for later
			// getForm lookups, and a failed open counts as a failure so the record retries.
			CForm form = CGame.openForm(0, sId);
			if (form != null) {
				this.formId = form.getCursor();
				CGame.clearKeyStates();
				CGame.resetPointer();
			} else {
				this.failures++;
			}
			break;

		case 103: // 激活菜单
			sId = GLLib.readShortAt(script, off);
			off += 2;

			form = CGame.openForm(1, sId);
			if (form != null) {
				this.menuFormId = form.getCursor();
				CGame.clearKeyStates();
				CGame.resetPointer();
			} else {
				this.failures++;
			}
			break;

		case 104: // 等待表单关闭
			// Keeps failing while the stored form is still open; with formId below 0 it passes at
			// once.
			if ((this.formId >= 0) && (CGame.getForm(this.formId) != null)) {
				this.failures++;
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 105: // 等待菜单关闭
			if ((this.menuFormId >= 0) && (CGame.getForm(this.menuFormId) != null)) {
				this.failures++;
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 106: // 显示消息
			sId = GLLib.readShortAt(script, off);
			off += 2;
			sValue = GLLib.readShortAt(script, off);
			off += 2;

			// -1 clears the text, while an id whose string is null keeps the previous message.
			// Messages wrap at 200 and subtitles at 320, the subtitle panel's width in paint.
			if (sId != -1) {
				String text = CGame.getString(sId);
				if (text != null) {
					message = CGame.fonts[0].wrapText(text, 200);
				}
			} else {
				message = "";
			}

			if (sValue != -1) {
				if (CGame.getString(sValue) != null) {
					subtitle = CGame.fonts[0].wrapText(CGame.getString(sValue), 320);
				}
			} else {
				subtitle = "";
			}

			// measure
			CGame.fonts[0].prepareMetrics(message);
			messageWidth = CFont.textWidth;
			messageHeight = CFont.textHeight;

			CGame.fonts[0].prepareMetrics(subtitle);
			subtitleHeight = CFont.textHeight;

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 107: // 清除提示信息
			// Empty strings make paint draw neither subtitle nor bubble.
			messageWidth = messageHeight = -1;
			message = "";
			subtitle = "";
			subtitleHeight = -1;

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 108: // 调整表单控件的值
			// Arguments are read only while a form is active; the returned table size skips them
			// either way.
			if (formId >= 0) {
				sId = GLLib.readShortAt(script, off);
				off += 2;

				sValue = GLLib.readShortAt(script, off);
				off += 2;

				setWidgetValue(sId, sValue);
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 109: // 调整菜单
			if (menuFormId >= 0) {
				byte value = GLLib.readByteAt(script, off++);

				form = CGame.getForm(menuFormId);
				if (form != null) {
					((CMenu) form.getMenu()).select(value);
				}
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 110: // set window, = 框中物件
			if (formId >= 0) {
				sId = GLLib.readShortAt(script, off);
				off += 2;

				sValue = GLLib.readShortAt(script, off);
				off += 2;

				form = CGame.getForm(formId);
				if (form != null) {
					// Highlights part of widget sId, passing sValue as the position to its
					// getBoundsArray.
					area = form.getWidgetById(sId).getBoundsArray(sValue);
				}
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 111: // set window, == 框中列表
			if (menuFormId >= 0) {
				byte list = GLLib.readByteAt(script, off++);

				form = CGame.getForm(menuFormId);
				if (form != null) {
					area = ((CMenu) form.getMenu()).getBoundsArray(list);
				}
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 112: // check, = 点一下screen
			// handleKeyPress forwards the key only when a press landed, inside area if one is set;
			// otherwise it counts a failure.
			int button = GLLib.readByteAt(script, off++);

			handleKeyPress(button, false);
			break;

		case 113: // clear window
			area = null;
			break;

		case 114: // 框中指定的区域
			int index = GLLib.readByteAt(script, off++);

			// Before loadArea replaces the highlight.
			CGame.resetGuide();

			loadArea(index);

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 115:
			if (CGame.currentScriptId >= 0) {
				CGame.jumpToScript(CGame.currentScriptId);
			}
			break;

		case 116: // 调整表单的表格
			if (formId >= 0) {
				sId = GLLib.readShortAt(script, off);
				off += 2;

				index = GLLib.readUShortAt(script, off);
				off += 2;

				form = CGame.getForm(formId);
				if (form != null) {
					CWidget w = form.getWidgetById(sId);
					// Type 5 is handled as a CGrid; the highlight follows the grid cursor only
					// when selectById finds the id.
					if ((w != null) && (w.getType() == 5)) {
						form.setFocus(w);
						if (((CGrid) w).selectById(index)) {
							area = ((CGrid) w).getCursorBounds();
						}
					}
				}

			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 117: // check, = 点一下window
			int subtype = GLLib.readByteAt(script, off++);

			// Only checks that the press fell inside area, or that any press happened when area is
			// null, without forwarding a key.
			handleKeyPress(subtype, true);
			break;

		case 118:
			if (Unit.player != null) {
				Unit.player.findClosestEnemy();
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 119: // 设置快捷操作的索引号 0～11
			// Stored even when outside 0..11, but then nothing else happens and paint draws no
			// hint; an sValue below 0 or an empty string keeps the previous hint text.
			cmdIndex = GLLib.readShortAt(script, off);
			off += 2;

			sValue = GLLib.readShortAt(script, off);
			off += 2;

			if ((cmdIndex >= 0) && (cmdIndex < CCinematic.keyLabels.length)) {
				CGame.resetGuide();
				if (sValue >= 0) {
					hintText = CGame.getString(sValue);

					if ((hintText != null) && (!hintText.equals(""))) {
						hintText = CGame.fonts[0].wrapText(hintText, 200);

						CGame.fonts[0].prepareMetrics(hintText);
						CCinematic.hintWidth = CFont.textWidth;
						hintHeight = CFont.textHeight;
					}
				}
				CGame.clearKeyStates();
				CGame.resetPointer();
			}
			break;

		case 120:
			// Hides the key hint; the area set by drawHint stays until command 113 or stop clears
			// it.
			cmdIndex = -1;
			hintText = null;
			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 121: // 检查
			if (formId >= 0) {
				sId = GLLib.readShortAt(script, off);
				off += 2;

				form = CGame.getForm(formId);
				if (form != null) {
					CWidget w = form.getWidgetById(sId);
					// Keeps failing while the widget is empty, so the script waits for it to be
					// filled.
					if ((w != null) && (w.isEmpty())) {
						this.failures++;
					}
				}

			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 122:
			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 123: // check
			sId = GLLib.readShortAt(script, off);
			off += 2;
			sValue = GLLib.readShortAt(script, off);
			off += 2;
			short timer = GLLib.readShortAt(script, off);
			off += 2;

			// Shows dialog sValue for timer only when dialog sId is the current one; otherwise it
			// passes without effect.
			if (CGame.dialogId == sId) {
				CGame.showDialog(sValue, timer);

				CGame.clearKeyStates();
				CGame.resetPointer();
			}
			break;

		case 124: // 等待
			// Fails without clearing input while CGame has a pending event.
			if (CGame.hasPendingEvent()) {
				this.failures++;
				break;
			}

			CGame.clearKeyStates();
			CGame.resetPointer();
			break;

		case 125: // 调整列表的值
			sId = GLLib.readShortAt(script, off);
			off += 2;
			short selection = GLLib.readShortAt(script, off);
			off += 2;
			// A follow byte above 0 also moves the highlight to the selected row.
			int follow = GLLib.readByteAt(script, off++);

			selectListItemByValue(sId, selection, follow > 0);
			break;

		case 126: // 调整列表的值
			sId = GLLib.readShortAt(script, off);
			off += 2;
			selection = GLLib.readShortAt(script, off);
			off += 2;
			follow = GLLib.readByteAt(script, off++);

			selectListItemByIndex(sId, selection, follow > 0);
			break;

		case 127:
			if (CGame.currentScriptId >= 0) {
				CGame.endScript(CGame.currentScriptId);
			}
			break;

		default:
			break;
		}

		return getArgCount(cmd);
	}

	/**
	 * Draws in order: key hint, which also sets area, then highlight, subtitle panel and message
	 * bubble. Positions are centred on 480 by 320, with subtitle text anchored at 240, 160.
	 */
	public static void paint(Graphics g) {
		// 绘制命令的快捷按钮提示信息
		if ((cmdIndex >= 0) && (cmdIndex < CCinematic.keyLabels.length)) {
			drawHint(g);
		}

		// 绘制要框中的窗体
		if (area != null) {
			CGame.drawHighlight(g, area);
		}

		// 绘制消息
		if ((subtitle != null) && (!subtitle.equals(""))) {
			// The panel is centred vertically with 5 pixels of padding. For example, subtitleHeight
			// 40 gives y = 280 >> 1 - 5 = 135 and height 50.
			CGame.fillPanel(g, 80, (320 - subtitleHeight >> 1) - 5, 320, subtitleHeight + 10, CGame.panelColor);
			CGame.drawText(g, CGame.fonts[0], 1, subtitle, 240, 160, 3, false);
		}

		if ((message == null) || (message.equals(""))) {
			return;
		}

		// Centres the bubble horizontally. For example, messageWidth 200 gives x = 140.
		int x = 480 - messageWidth >> 1;
		int y = 0;

		if (area == null) {
			if ((subtitle != null) && (!subtitle.equals(""))) {
				// Places the bubble below the subtitle panel. For example, subtitleHeight 40 gives
				// 180 + 15 = 195. When area is set, y stays 0 and area is passed instead.
				y = (subtitleHeight + 320 >> 1) + 15;
			} else {
				y = 160;
			}
		}

		CGame.drawBubble(g, message, messageWidth, messageHeight, x, y, area);
	}

	/**
	 * Focuses widget id in the active form and applies value by widget type: 5 grid cursor, 10
	 * checkbox toggle, 8 top bar index, 1 string line, 2 list selection. Types 4 and 11 only take
	 * focus, and other types are left alone.
	 */
	private void setWidgetValue(int id, int value) {
		CForm form = CGame.getForm(formId);
		if (form != null) {
			CWidget w = form.getWidgetById(id);
			if (w != null) {
				switch (w.getType()) {
				case 5:
					form.setFocus(w);
					((CGrid) w).setCursorIndex(value);
					break;
				case 10:
					form.setFocus(w);
					((CCheckBox) (w)).toggleItem(value);
					break;
				case 8:
					form.setFocus(w);
					((CTopBar) (w)).selectIndex(value);
					break;
				case 1:
					form.setFocus(w);
					((CStringItem) (w)).selectLine(value);
					break;
				case 2:
					form.setFocus(w);
					((CList) w).setSelectedIndex(value);
					break;
				case 4:
				case 11:
					form.setFocus(w);
					break;
				}
			}
		}
	}

	/**
	 * The existing array is reused and its 4 values are overwritten.
	 */
	private void loadArea(int index) {
		int[] rect = CGame.getAreaRect(index);
		if (rect != null) {
			// Records the current unit target as CGame's focus target; a null rect clears the
			// highlight instead.
			CGame.focusTarget = Unit.currentTarget;

			if (area == null) {
				area = new int[4];
			}

			System.arraycopy(rect, 0, area, 0, 4);
		} else {
			area = null;
		}
	}

	/**
	 * A coordinate of -1 is read as no press. Window checks only count a failure; screen checks
	 * press the key when the press qualifies and fail otherwise. Every branch clears key and
	 * pointer state.
	 */
	private void handleKeyPress(int key, boolean isWindow) {
		int x = CGame.getPressX();
		int y = CGame.getPressY();

		if (area == null) {
			if (isWindow) {
				// check screen
				if ((x == -1) && (y == -1)) {
					failures++;
				}

				CGame.clearKeyStates();
				CGame.resetPointer();
			} else if ((x == -1) || (y == -1)) {
				// check
				CGame.clearKeyStates();
				CGame.resetPointer();
				failures++;
			} else {
				CGame.clearKeyStates();
				CGame.resetPointer();
				CGame.pressKey(key);
			}
		} else {
			if (isWindow) {
				if (!CGame.isPointInRect(x, y, area)) {
					failures++;
				}

				CGame.clearKeyStates();
				CGame.resetPointer();
			} else {
				if (CGame.isPointInRect(x, y, area)) {
					CGame.clearKeyStates();
					CGame.resetPointer();
					CGame.pressKey(key);
				} else {
					// check
					CGame.clearKeyStates();
					CGame.resetPointer();
					failures++;
				}
			}
		}
	}

	/**
	 * Centres the bubble on the key's first coordinate and raises it hintHeight + 10 above the
	 * second: key at 100, 200 with a 60 by 20 hint gives 70, 170. The key rect is then copied into
	 * the shared area, so paint highlights the key and press checks test it.
	 */
	private static void drawHint(Graphics g) {
		int[] keyRect = CGame.getKeyRect(cmdIndex);
		int hx = keyRect[0] - (hintWidth >> 1);
		int hy = keyRect[1] - (hintHeight + 10);

		if (area == null) {
			area = new int[4];
		}

		if (keyRect != null) {
			area[0] = keyRect[0];
			area[1] = keyRect[1];
			area[2] = keyRect[2];
			area[3] = keyRect[3];
		}

		CGame.drawBubble(g, hintText, hintWidth, hintHeight, hx, hy, area);
	}

	/**
	 * Applies only to form 7 and a type-2 list. Each row's value depends on widgetId: the first
	 * Integer of the row for 61, 37 and 22, the team member id for 25, slotTable[0][i][0] for 20.
	 * Any other id or missing data returns without selecting.
	 */
	public void selectListItemByValue(int widgetId, int value, boolean isToFollow) {
		if (value >= 0) {
			CForm form = CGame.getForm(formId);

			if (form != null) {
				if (form.getFormId() == 7) {
					CWidget widget = form.getWidgetById(widgetId);

					if ((widget != null) && (widget.getType() == 2)) {
						CList list = (CList) widget;

						if (!list.isEmpty()) {
							int count = list.getItemCount();
							int foundIt = -1;

							for (int i = 0; i < count; i++) {
								int fv = -1;
								switch (widgetId) {
								case 61:
								case 37:
								case 22:
									Vector v = list.getItemsAt(i);
									if ((v != null) && (v.size() > 0)) {
										fv = ((Integer) v.elementAt(0)).intValue();
									}

									break;
								case 25:
									if (CGame.teamData == null) {
										return;
									}

									if ((CGame.teamData.members == null) || (i >= CGame.teamData.members.length) || (CGame.teamData.members[i] == null)) {
										return;
									}

									fv = CGame.teamData.members[i].id;
									break;
								case 20:
									if ((CGame.slotTable != null) && (CGame.slotTable[0] != null) && (i < CGame.slotTable[0].length) && (CGame.slotTable[0][i] != null)) {
										fv = CGame.slotTable[0][i][0];
									} else {
										return;
									}
									break;
								default:
									return;
								}

								// The last matching row wins: row values 3, 5, 5 with value 5
								// select row 2.
								if (fv == value) {
									foundIt = i;
								}
							}

							if (foundIt >= 0) {
								list.setSelectedIndex(foundIt);

								form.setFocus(widget);

								if (isToFollow) {
									area = list.getBoundsArray(foundIt);
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Applies only to form 30; index is translated by CGame.indexOfItem, and a negative result
	 * selects nothing.
	 */
	public void selectListItemByIndex(int widgetId, int index, boolean isToFollow) {
		if (index >= 0) {
			CForm form = CGame.getForm(formId);

			if (form != null) {
				if (form.getFormId() == 30) {
					CWidget widget = form.getWidgetById(widgetId);

					if ((widget != null) && (widget.getType() == 2)) {
						CList list = (CList) widget;

						if (!list.isEmpty()) {
							int newIndex = CGame.indexOfItem(index);
							if (newIndex >= 0) {
								list.setSelectedIndex(newIndex);

								form.setFocus(widget);

								if (isToFollow) {
									area = list.getBoundsArray(newIndex);
								}
							}

						}
					}
				}
			}
		}
	}

	void resetTimeout() {
		timeout = 15000;
	}
}
