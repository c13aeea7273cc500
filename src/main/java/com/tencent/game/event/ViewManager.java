/*
 * Manages CTextEdit views added to a RelativeLayout, each tagged with a form id and a widget id.
 * Lookups, removal and visibility changes scan the layout's children, not the edits array.
 * Per-form show and hide toggle between VISIBLE and INVISIBLE and leave GONE edits as they are;
 * hideAllEdits sets every edit to GONE, so only showAllEdits brings those back.
 */
package com.tencent.game.event;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class ViewManager {
	private Context context;

	private RelativeLayout layout;

	/**
	 * Records the first five edits added; no method here reads or clears it.
	 */
	private CTextEdit[] edits;

	public ViewManager(Context context, RelativeLayout layout) {
		this.context = context;
		this.layout = layout;
		this.edits = new CTextEdit[5];
	}

	/**
	 * Returns the first match in child order, or null; with duplicate ids, later matches are never
	 * found.
	 */
	public CTextEdit findEdit(int formId, int editId) {
		int childCount = this.layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.layout.getChildAt(i);
			if (child instanceof CTextEdit) {
				CTextEdit edit = (CTextEdit) child;
				if (edit.getFormId() == formId && edit.getWidgetId() == editId) {
					return edit;
				}
			}
		}
		return null;
	}

	public void addEdit(int formId, int editId, int x, int y, int width, int height,
			int inputMode, int maxLength) {
		CTextEdit edit = new CTextEdit(context, inputMode, maxLength, formId, editId, x, y, width,
				height);

		// A sixth edit is still added to the layout but not recorded in edits.
		for (int i = 0; i < 5; i++) {
			if (this.edits[i] == null) {
				this.edits[i] = edit;
				break;
			}
		}
		this.layout.addView(edit);
	}

	/**
	 * Removes only the first matching child; the edits array is left as it was.
	 */
	public void removeEdit(int formId, int editId) {
		int childCount = this.layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.layout.getChildAt(i);
			if (child instanceof CTextEdit) {
				CTextEdit edit = (CTextEdit) child;
				if (edit.getFormId() == formId && edit.getWidgetId() == editId) {
					this.layout.removeView(edit);
					return;
				}
			}
		}
	}

	public void setEditText(int formId, int editId, String text) {
		CTextEdit edit = this.findEdit(formId, editId);
		if (edit != null) {
			edit.setTextIfChanged(text);
		}
	}

	public void showEdits(int formId) {
		int childCount = this.layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.layout.getChildAt(i);
			if (child instanceof CTextEdit) {
				CTextEdit edit = (CTextEdit) child;
				// Gone edits stay gone here, unlike showAllEdits.
				if (edit.getFormId() == formId && edit.getVisibility() != View.GONE) {
					edit.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void hideEdits(int formId) {
		int childCount = this.layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.layout.getChildAt(i);
			if (child instanceof CTextEdit) {
				CTextEdit edit = (CTextEdit) child;
				if (edit.getFormId() == formId && edit.getVisibility() != View.GONE) {
					// Gone edits are left gone.
					edit.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Includes GONE edits, which showEdits would skip.
	 */
	public void showAllEdits() {
		int childCount = this.layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.layout.getChildAt(i);
			if (child instanceof CTextEdit) {
				CTextEdit edit = (CTextEdit) child;
				edit.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * GONE edits stay hidden through showEdits(formId) until showAllEdits runs.
	 */
	public void hideAllEdits() {
		int childCount = this.layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = this.layout.getChildAt(i);
			if (child instanceof CTextEdit) {
				CTextEdit edit = (CTextEdit) child;
				edit.setVisibility(View.GONE);
			}
		}
	}
}
