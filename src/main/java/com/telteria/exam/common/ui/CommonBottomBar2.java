/*
 * Builds a horizontal row of three plain Buttons in code, in the order Cancel, Option, OK, with
 * Option set to GONE; no click listeners are set here, so the getters are how the buttons are
 * reached.
 */
package com.telteria.exam.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * CommonDialog's button row: Cancel and OK side by side, and an Option button that stays hidden.
 */
public class CommonBottomBar2 extends LinearLayout {
	private final Button buttonCancel;
	private final Button buttonOK;
	private final Button buttonOption;

	public CommonBottomBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		buttonCancel = addButton(context, "取消");
		buttonOption = addButton(context, "");
		buttonOption.setVisibility(View.GONE);
		buttonOK = addButton(context, "确定");
	}

	private Button addButton(Context context, String text) {
		Button button = new Button(context);
		button.setText(text);
		// Zero width with weight 1 splits the row evenly among the visible buttons; a GONE button
		// takes no share.
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public Button getButtonOK() {
		return buttonOK;
	}

	public Button getButtonCancel() {
		return buttonCancel;
	}

	public Button getButtonOption() {
		return buttonOption;
	}
}
