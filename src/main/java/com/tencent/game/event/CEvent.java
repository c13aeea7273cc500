/*
 * Builds one widget from a short array and then acts in one of two ways, by its type: it posts a
 * vector event, or it runs a rule over other widgets of its form. load reads the type and id, then
 * parseEvent or parseCommand fills args. For type 101, update calls processCommand, which looks up
 * the target and source by id, tests every set condition bit against the target, and applies every
 * set action bit to the source with the combined result. For type 100, send packs code, args and
 * extra into a Vector for CGame.postEvent and sets flag 256. Actions 6 and 8 share lastText across
 * calls so a label is re-set only when its text changes.
 */
package com.tencent.game.event;

import java.util.Vector;

/**
 * An event widget with two kinds. Type 100 is an event that carries a code and args and
 * is posted through send; type 101 is a command that update evaluates each frame against other
 * widgets of the form.
 */
public class CEvent extends CWidget {

	// text ids selectable by the set-text action
	final public static int[] textIds = { 182, 187, 224, 953, 223, 1301 };

	/**
	 * Event code read from data[4] for type 100; parseEvent also uses it to choose how many args
	 * to allocate.
	 */
	private int code;
	/**
	 * For type 100 these are the event arguments; for type 101 they are the seven rule slots
	 * filled by parseCommand, indexed as the comments there show.
	 */
	private int[] args;
	/**
	 * Optional trailing element that send appends as a single item after the args.
	 */
	private Vector extra;
	/**
	 * Last text written to a label by actions 6 and 8; because it starts empty, an empty computed
	 * text causes no setText call.
	 */
	private String lastText = "";

	/**
	 * Bare event of type 100 with no form, code 0 and null args; actions 13 and 14 build such
	 * events as targets for a command bar.
	 */
	CEvent() {
		type = 100;
	}

	/**
	 * Binds the form before decoding; processCommand and sendFrom read form later.
	 */
	CEvent(short[] data, CForm form) {
		setForm(form);
		load(data);
	}

	/**
	 * Reads the type from data[0] and the id from data[1]; both parse methods start their fields
	 * at data[4]. Any other type leaves code and args as they were.
	 */
	public void load(short[] data) {
		type = data[0];
		id = data[1];

		switch (type) {
		case 100:
			parseEvent(data);
			break;
		case 101:
			parseCommand(data);
			break;
		default:
			break;
		}

	}

	public void parseEvent(short[] data) {
		// get args
		code = data[4];
		// Each listed code fixes the arg count: codes 3 and 149 get four slots, 211 gets seven,
		// the rest get one or two. An unlisted code keeps whatever array args already held.
		switch (code) {
		case 2:
			args = new int[1];
			break;
		case 3:
			args = new int[4];
			break;
		case 4:
			args = new int[1];
			break;
		case 5:
			args = new int[2];
			break;
		case 13:
			args = new int[1];
			break;
		case 18:
			args = new int[2];
			break;
		case 23:
			args = new int[1];
			break;
		case 104:
			args = new int[2];
			break;
		case 112:
		case 114:
		case 143:
		case 146:
			args = new int[1];
			break;
		case 149:
			args = new int[4];
			break;
		case 150:
			args = new int[1];
			break;
		case 153:
			args = new int[2];
			break;
		case 155:
		case 156:
		case 161:
		case 163:
		case 164:
		case 171:
		case 208:
			args = new int[1];
			break;
		case 211:
			args = new int[7];
			break;
		case 300:
		case 311:
		case 320:
		case 374:
		case 388:
		case 405:
			args = new int[1];
			break;
		case 406:
			args = new int[2];
			break;
		case 424:
			args = new int[1];
			break;
		case 451:
			args = new int[2];
			break;
		case 461:
			args = new int[1];
			break;
		case 543:
		case 550:
			args = new int[2];
			break;
		case 554:
		case 563:
		case 587:
		case 950:
		case 1135:
			args = new int[1];
			break;
		default:
			break;
		}

		// Values are copied from data[5] onward, capped at five. Code 211 reserves seven slots,
		// so its last two stay 0. Codes not listed above leave args unassigned here.
		if (args != null) {
			// at most five arguments are read from the data
			int bound = 5;
			// Example: code 3 gives length 4, so bound drops to 4 and data[5] to data[8] are read;
			// data must be long enough for 5 + bound entries.
			if (bound > args.length) {
				bound = args.length;
			}
			for (int i = 0; i < bound; i++) {
				args[i] = data[i + 5];
			}
		}
	}

	/**
	 * data needs at least 11 entries; each short widens to int with its sign kept, so a negative
	 * id or mask stays negative.
	 */
	public void parseCommand(short[] data) {
		// parse
		args = new int[7];
		args[0] = data[4];// target id
		args[1] = data[5];// condition
		args[2] = data[6];// condition value
		args[3] = data[7];// source id
		args[4] = data[8];// actions
		args[5] = data[9];// action args 1
		args[6] = data[10];// action args 2
	}

	public void processCommand() {
		// Runs only for a command that belongs to a form and has parsed args.
		if (form == null || type != 101 || args == null) {
			return;
		}

		// Either lookup can give null; checkCondition and applyAction check for a null target or
		// source themselves.
		CWidget target = form.getWidgetById(args[0]);
		CWidget source = form.getWidgetById(args[3]);

		// check condition
		boolean pass = true;
		int condition = args[1];
		int value = args[2];
		// Only bits 0 to 14 are tested, and every set bit must pass, stopping at the first
		// failure. Example: mask 9 (bits 0 and 3) needs the target enabled and visible. A zero
		// mask leaves pass true.
		for (int check = 0; check < 15; check++) {
			if ((1 << check & condition) == 0) {
				continue;
			}
			if (!checkCondition(target, check, value)) {
				pass = false;
				break;
			}
		}

		// apply actions
		int actions = args[4];
		int actionArg1 = args[5];
		int actionArg2 = args[6];
		// Actions run even when pass is false, since most choose between two opposite effects by
		// pass; bits apply in ascending order.
		for (int action = 0; action < 15; action++) {
			if ((1 << action & actions) == 0) {
				continue;
			}
			applyAction(source, target, action, actionArg1, actionArg2, pass);
		}

	}

	public boolean checkCondition(CWidget target, int condition, int value) {
		boolean result = false;

		// Condition 9 reads a key state and needs no target; every other condition stays false for
		// a null target or a target of the wrong type.
		if (condition == 9) {
			result = GLLib.isKeyPressed(value);
		} else if (target != null) {
			switch (condition) {
			case 0: // enabled
				result = !target.hasFlag(4);
				break;
			case 1: // disabled
				result = target.hasFlag(4);
				break;
			case 2: // hidden
				// Flags 8 and 4096 both count as hidden, and visible is the exact negation.
				result = target.hasFlag(8) || target.hasFlag(4096);
				break;
			case 3: // visible
				result = !(target.hasFlag(8) || target.hasFlag(4096));
				break;
			case 4:
				result = target.isFocusedInForm();
				break;
			case 5:
				result = target.hasItems();
				break;
			case 6:
				result = target.isIndexSelected(value);
				break;
			case 7:
				result = !target.isFocusedInForm();
				break;
			case 8:
				result = target.isPreviousPageRowSelected() || target.isNextPageRowSelected();
				break;
			case 10:
				if (target.getType() == 2) {
					CList list = (CList) target;
					int row = list.getSelectedRow();
					result = TabHelper.isTabHeader(row);
				}
				break;

			case 11:
				if (target.getType() == 2) {
					CList list = (CList) target;
					int row = list.getSelectedRow();
					result = TabHelper.getTabBody(row) >= 0;
				}
				break;
			case 12:
				if (target.getType() == 10) {
					CCheckBox checkBox = (CCheckBox) target;
					result = checkBox.isChanged();
					// Reading the changed state consumes it, so the condition passes once per
					// change rather than on every call.
					if (result) {
						checkBox.setChanged(false);
					}
				}

				break;
			case 13:
				if (target.hasItems() && target.getType() == 2) {
					// Passes when the form has no enter handler, or when the selected row index is
					// at least the handler's shop type.
					result = (form.getEnterHandler() == null || ((CList) target).getSelectedRow() >= form.getEnterHandler().getShopType());
				}
				break;

			case 14:
				if (target.hasItems() && target.getType() == 2) {
					result = CGame.canEnterList();
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	public void applyAction(CWidget source, CWidget target, int action, int actionArg1, int actionArg2, boolean pass) {
		// With no source, nothing runs, not even actions that only read the target.
		if (source == null) {
			return;
		}

		switch (action) {
		case 0:
			if (pass) {
				source.removeFlag(4);
			} else {
				source.addFlag(4);
			}
			break;
		case 1:
			if (pass) {
				source.addFlag(4);
			} else {
				source.removeFlag(4);
			}
			break;
		case 2:
			if (pass) {
				source.addFlag(8);
			} else {
				source.removeFlag(8);
			}
			break;
		case 3:
			if (pass) {
				source.removeFlag(8);
			} else {
				source.addFlag(8);
			}
			break;
		case 4:
			// actionArg1 and actionArg2 are indices into textIds and must lie in 0 to 5.
			int textId = pass ? textIds[actionArg1] : textIds[actionArg2];
			String s = CGame.getText(textId);
			if (s != null) {
				source.setText(s);
			}
			break;
		case 5:
			CWidget eventWidget = null;
			if (pass) {
				eventWidget = form.getWidgetById(actionArg1);
			} else {
				eventWidget = form.getWidgetById(actionArg2);
			}

			if (eventWidget != null && eventWidget.getType() == 100 && source.getType() == 3) {
				((CCommandBar) source).setTarget(eventWidget);
			}
			break;
		case 6:
			if (pass && target != null && target.getType() == 5 && source.getType() == 1) {
				CGrid grid = (CGrid) target;
				CStringItem label = (CStringItem) source;
				if (grid != null && label != null) {
					Page page = grid.getCursorItem();
					String text = "";
					int fee = 0;
					// For grid 6 the text is the cursor item's name plus its extra; outside
					// shopMode 4 the extra is formatted as a price together with the item's state.
					if (page != null && 6 == grid.getId()) {
						switch (CGame.shopMode) {
						case 4:
							text = page.getName() + "  " + page.getExtra();
							break;
						default:
							text = page.getName() + "  " + CGame.formatPrice(page.getState(), page.getExtra());
							break;
						}
					}
					if (7 == grid.getId()) {
						// With no selection limit, the fee comes from the cursor item alone;
						// otherwise the fee is summed over every selected entry.
						if (0 >= grid.getSelectionLimit()) {
							if (page != null) {
								switch (page.getType()) {
								case 2:
									fee = ((Skill) page).getPrice();
									break;
								case 3:
									fee = ((GameItem) page).getCost();
									break;
								case 9:
									fee = page.value;
									break;
								default:
									break;
								}
								text = page.getName() + "  " + CGame.getText(794) + CGame.getText(790) + CGame.getText(795) + "  "
										+ Integer.toString(fee) + CGame.getUnitName(1);
							}
						} else {
							// sum the value of all selected items
							final int[] selection = grid.getSelection();
							final Page items[] = grid.getItems();
							for (int i = 0; i < selection.length; i++) {
								// Negative selection entries are skipped; the others index into
								// items. Example: a selected skill with amount 3 and price 10 plus
								// an item of cost 5 give a fee of 35.
								if (selection[i] < 0) {
									continue;
								}
								final Page p = items[selection[i]];
								if (null == p) {
									continue;
								}
								switch (p.getType()) {
								case 2:
									fee += ((Skill) p).getAmount() * ((Skill) p).getPrice();
									break;
								case 3:
									fee += ((GameItem) p).getCost();
									break;
								case 9:
									fee += p.value;
									break;
								default:
									break;
								}
							}
							text = CGame.getText(794) + CGame.getText(791) + CGame.getText(795) + "  " + CGame.getText(797) + fee
									+ CGame.getUnitName(1);
						}
					}

					// Writes only on a change, so an unchanged text is not set again on later
					// calls.
					if (!lastText.equals(text)) {
						label.setText(text);
						lastText = text;
					}
				}
				break;
			}
			// Reached when pass is false or the widget types don't match; clearing lastText makes
			// the next passing call rewrite the label.
			lastText = "";
			break;
		case 7:
			if (pass) {
				moveFocusTo(source);
			}
			break;
		case 8:
			if (target != null && target.getType() == 5 && source.getType() == 1) {
				CGrid grid = (CGrid) target;
				CStringItem label = (CStringItem) source;
				if (grid != null && label != null) {
					if (pass) {
						Page page = grid.getCursorItem();
						String text = "";
						if (page != null && 26 == grid.getId()) {
							text = page.getName();
							if (page.getType() == 3) {
								GameItem item = (GameItem) page;
								// The rank decorates the name only when it indexes inside
								// rankMarks; a non-zero tile X adds a suffix, so tile X 3 turns a
								// name into name+3.
								if (item.getRank() < CGame.rankMarks.length) {
									text = CGame.decorateText(text, CGame.rankMarks[item.getRank()], false);
								}
								if (0 != item.getTileX()) {
									text += "+" + item.getTileX();
								}
							}
						}
						if (!lastText.equals(text)) {
							label.setText(text);
							lastText = text;
						}
					} else {
						// A failed condition empties the label on every call.
						label.setText("");
						lastText = "";
					}
				}

			}

			break;
		case 9:
			// The top bar is only attached or detached while the target widget exists and is not
			// hidden.
			if (source.getType() == 8 && target != null && !(target.hasFlag(8) || target.hasFlag(4096))) {
				CTopBar topBar = (CTopBar) source;
				if (pass) {
					if (null != form) {
						topBar.setMode(0);
						form.setTopBar(topBar);
					}
				} else {
					if (null != form) {
						topBar.setMode(1);
						form.setTopBar(null);
					}
				}
			}
			break;
		case 10:
			if (source.getType() == 10 && pass && target != null) {
				// Looks up args[0] again, which is the target's id; the target's focus picks a row
				// of checkBoxOptions, and column 2 of that row becomes the source's focus.
				CCheckBox checkBox = (CCheckBox) form.getWidgetById(args[0]);
				((CCheckBox) source).setFocus(CGame.checkBoxOptions[checkBox.getFocus()][2]);
			}
			break;
		case 11:
			if (source.getType() == 8) {
				CTopBar topBar = (CTopBar) source;
				if (pass) {
					topBar.disableItem(actionArg1);
				} else {
					topBar.enableItem(actionArg1);
				}
			}
			break;
		case 12:
			if (target != null && target.getType() == 2 && source.getType() == 3) {
				CList list = (CList) target;
				CCommandBar bar = (CCommandBar) source;
				if (pass && !list.isFocusedInForm()) {
					if (list.isPreviousPageRowSelected() || list.isNextPageRowSelected()) {
						bar.removeFlag(8);
						bar.setTextId(187);
					}

					// The bar is shown with text 1563 when the row's column text equals the
					// player's name and element 1 of the selected items is 3, or with 1562 for
					// another name and ranking 1; otherwise it is hidden. A null column text
					// changes nothing.
					String columnString = list.getSelectedColumn().getText(1);
					if (null != list.getSelectedItems()) {
						int ranking = ((Integer) list.getSelectedItems().elementAt(1)).intValue();
						if (null != columnString) {
							if (columnString.equals(CGame.player.getName())) {
								if (3 == ranking) {
									bar.removeFlag(8);
									bar.setTextId(1563);
								} else {
									bar.addFlag(8);
								}
							} else {
								if (1 == ranking) {
									bar.removeFlag(8);
									bar.setTextId(1562);
								} else {
									bar.addFlag(8);
								}
							}
						}
					}

				}
			}
			break;
		case 13:
			if (source.getType() == 3) {
				CCommandBar bar = (CCommandBar) source;
				CWidget focus = getForm().getFocus();
				if (focus.getType() == 11) {
					CObjectBox box = (CObjectBox) focus;
					// Box action 0 hides the bar. 1 shows it with a new event of code 1123
					// carrying the box's event argument. 2 shows it and selects event 30.
					switch (CGame.getBoxAction(box.getId())) {
					case 0:
						bar.addFlag(8);
						break;
					case 1:
						bar.removeFlag(8);
						bar.setTextId(223);

						int eventArg = CGame.boxEventArgs[CGame.getBoxIndex(box.getId())];
						// The new event has no form, so when it is sent, sendFrom posts it with
						// cursor -1.
						CEvent e = new CEvent();
						e.setAll(1123, new int[] { eventArg }, null);
						bar.setTarget(e);
						break;
					case 2:
						bar.removeFlag(8);
						bar.setTextId(1639);
						bar.selectEvent(30);
						break;
					default:
						break;
					}
				}

			}
			break;
		case 14:
			if (source.getType() == 3) {
				CCommandBar bar = (CCommandBar) source;

				// The form's focus must be non-null here, as in case 13; a focus id other than 5,
				// 7 or 20 leaves the bar unchanged.
				int focusId = getForm().getFocus().getId();
				if (focusId == 5) {
					if (CGame.playerInfoMode) {
						bar.setTextId(223);
						bar.selectEvent(15);
					} else {
						bar.setTextId(1734);
						bar.selectEvent(14);
					}

				} else if (focusId == 7) {
					bar.setTextId(1734);
					bar.selectEvent(14);
				} else if (focusId == 20) {
					bar.setTextId(223);
					CEvent e = new CEvent();
					e.setCode(507);
					bar.setTarget(e);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the form's focus to the widget.
	 */
	void moveFocusTo(CWidget widget) {
		form.setFocus(widget);
	}

	@Override
	public void release() {

	}

	@Override
	public void bindWidgets() {

	}

	@Override
	public void update(int dt) {
		// Type 100 events do nothing in update; they act only when send is called.
		switch (type) {
		case 101:
			processCommand();
			break;
		case 100:
			break;
		}
	}

	@Override
	public void draw(Graphics g) {

	}

	public void send(int formCursor, int widgetId) {
		if (type == 100) {
			// an event of code 2 is sent only once
			if (!hasFlag(256) || code != 2) {
				// The posted vector is code, then args in order, then extra if set. For
				// example, code 5 with args {7, 9} posts [5, 7, 9].
				Vector event = new Vector();
				event.addElement(new Integer(code));
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						event.addElement(new Integer(args[i]));
					}
				}
				if (extra != null) {
					event.addElement(extra);
				}
				CGame.postEvent(formCursor, widgetId, event);
				addFlag(256);
			}
		}
	}

	/**
	 * Uses -1 as the form cursor when the event has no form.
	 */
	public void sendFrom(int widgetId) {
		send(form != null ? form.getCursor() : -1, widgetId);
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setArgs(int[] args) {
		this.args = args;
	}

	public int[] getArgs() {
		return args;
	}

	public void setExtra(Vector extra) {
		this.extra = extra;
	}

	public Vector getExtra() {
		// Creates an empty vector on first access so callers can append to it; once it exists,
		// send appends it even while it is empty.
		if (extra == null) {
			extra = new Vector();
		}
		return extra;
	}

	/**
	 * Passing null args and null extra makes send post only the code.
	 */
	public void setAll(int code, int[] args, Vector extra) {
		setCode(code);
		setArgs(args);
		setExtra(extra);
	}

}
