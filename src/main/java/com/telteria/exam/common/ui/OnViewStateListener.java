/*
 * A single-method callback that receives a view with a boolean visibility flag.
 */
package com.telteria.exam.common.ui;

import android.view.View;

public interface OnViewStateListener {

	public void onStateChanged(View v, boolean visibility);
}
