/*
 * Panel for a scanned QR result: inflates a layout with a result text and search, copy and return
 * buttons, and forwards each click to a QrResultListener, passing the shown text for search and
 * copy.
 */
package com.telteria.exam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteria.exam.R;

import qrcode.QrResultListener;

public class QrResultView extends RelativeLayout implements View.OnClickListener {

    private QrResultListener resultListener;
    private TextView resultText;

    public QrResultView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_qr_result, this);

        resultText = (TextView) findViewById(R.id.result_text);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                // Without a listener each click does nothing.
                if (null != resultListener)
                    resultListener.onSearch(resultText.getText().toString());
                break;
            case R.id.btn_return:
                if (null != resultListener)
                    resultListener.onReturn();
                break;
            case R.id.btn_copy:
                if (null != resultListener)
                    resultListener.onCopy(resultText.getText().toString());

                break;
            default:
                break;
        }
    }


    /**
     * Can be set at any time; a new listener replaces the old one and null turns clicks into
     * no-ops.
     */
    public void setResultDelegate(QrResultListener resultListener) {
        this.resultListener = resultListener;
    }


}
