package com.telteria.exam.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Round button of a one-choice row (bottom tabs, subject, train/test mode): selecting it clears
 * the selection of the CircleBtns beside it in the same parent.
 */
public class CircleBtn extends Button {

	public CircleBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void select() {
		// Only CircleBtns in the same parent are cleared; without a ViewGroup parent the button is
		// just selected.
		if (getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child instanceof CircleBtn && child != this) {
					child.setSelected(false);
				}
			}
		}
		// Set last, after the others are cleared.
		setSelected(true);
	}

	public void handleClick() {
		select();
	}
}
