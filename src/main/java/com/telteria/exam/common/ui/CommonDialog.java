/*
 * A modal dialog with a title, body text, a top-right close icon and a bar of OK, cancel and
 * option buttons. Construction inflates the layout, binds the views and points every control at
 * one shared listener that dismisses the dialog. The chainable setters rename the OK or cancel
 * button and replace its listener, and each returns the dialog so calls can be joined.
 */
package com.telteria.exam.common.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telteria.exam.R;

public class CommonDialog extends BaseDialog {
	private TextView titleText;
	protected TextView contentText;
	private ImageButton titleRightButton;
	protected CommonBottomBar2 buttonBar;
	

	/**
	 * The content view must be set before bindViews, because findViewById only searches the
	 * inflated layout; touches outside the window do not cancel the dialog.
	 */
	public CommonDialog(Context context) {
		super(context, R.style.common_dialog);
		setContentView(R.layout.common_dialog);
		setCanceledOnTouchOutside(false);
		bindViews();
	}
	
	/**
	 * Delegating to the one-argument constructor first ensures the text views are bound before
	 * their text is set.
	 */
	public CommonDialog(Context context, CharSequence title, CharSequence content){
		this(context);
		titleText.setText(title);
		contentText.setText(content);
	}
	
	private void bindViews() {

		titleText = (TextView) findViewById(R.id.common_txt_title);
		contentText = (TextView)  findViewById(R.id.common_txt_content);
		titleRightButton = (ImageButton) findViewById(R.id.common_img_title_right);
		buttonBar = (CommonBottomBar2)  findViewById(R.id.common_btn_bar);
		
		// 右上角关闭按钮
		titleRightButton.setOnClickListener(dismissListener);
		
		// 确认按钮
		buttonBar.getButtonOK().setOnClickListener(dismissListener);
		
		// 取消按钮
		buttonBar.getButtonCancel().setOnClickListener(dismissListener);
		
		// 选项按钮
		buttonBar.getButtonOption().setOnClickListener(dismissListener);
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * bindViews attaches it.
	 */
	private final View.OnClickListener dismissListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}

	};

	/**
	 * The new listener replaces the default dismiss, so it must call dismiss itself if the dialog
	 * should close; the option button keeps its dismiss behaviour.
	 */
	public CommonDialog setNegativeButton(String title, View.OnClickListener l)
	{
		buttonBar.getButtonCancel().setText(title);
		buttonBar.getButtonCancel().setOnClickListener(l);
		return this;
	}
	
	public CommonDialog setPositiveButton(String title, View.OnClickListener l)
	{
		buttonBar.getButtonOK().setText(title);
		buttonBar.getButtonOK().setOnClickListener(l);
		return this;
	}
	
	/**
	 * Updates both the window title and the layout's own title view so they stay in step.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleText.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getText(titleId));
	}

}
