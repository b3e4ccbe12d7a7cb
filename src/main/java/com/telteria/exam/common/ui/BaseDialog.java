package com.telteria.exam.common.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs: a Dialog with the theme its subclass names.
 */
public class BaseDialog extends Dialog {

	/**
	 * themeResId goes straight to Dialog; the subclass picks it.
	 */
	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
