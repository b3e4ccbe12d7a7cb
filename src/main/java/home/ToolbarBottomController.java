/*
 * Handles the bottom toolbar's exam and my buttons, both through ordinary clicks and through raw
 * touch events passed in by its owner. For each gesture, onTouchDown, onTouchMove and onTouchUp
 * must be called in that order: down presses the button under the finger, a move of 20dp or more
 * on either axis cancels the press, and up clicks whichever button lies under the lifting x.
 * Clicks reach the ToolbarCallback with the button's id. The controller also listens on the
 * SettingsManager singleton for TOOLBAR_POS changes until release is called.
 */
package home;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.telteria.exam.R;
import com.telteria.exam.common.ui.CircleBtn;

import listener.SettingsListener;
import contract.ToolbarCallback;
import contract.ToolbarPositionHandler;
import impl.DefaultToolbarPositionHandler;
import app.settings.SettingsManager;
import storage.DensityUtil;
import storage.Logger;

/**
 * 底部工具条控制器，监听其位置变化，并作分别处理
 */
public class ToolbarBottomController implements View.OnClickListener, SettingsListener {
    private ToolbarCallback callback;
    private Activity activity;
    /**
     * True from a touch down until the finger strays 20dp or the gesture ends; onTouchUp only
     * clicks while it is set.
     */
    private boolean pressing = false;
    private View pressedView;
    private float downX, downY;
    private CircleBtn examButton;
    private CircleBtn myButton;
    private DelayedClickTask pendingClick;
    private ToolbarPositionHandler positionHandler = new DefaultToolbarPositionHandler();

    public ToolbarBottomController(Activity activity, ToolbarCallback callback) {
        this.activity = activity;
        this.callback = callback;
        initButtons();
    }

    /**
     * Maps a window x coordinate to a button by dividing the span between the two buttons' left
     * edges into halves. Example: exam at 100, my at 300 gives slots of 100; x = 120 or 250 yields
     * index 0 or 1 (exam), x = 320 or 450 yields 2 or 3 (my). Anything a slot or more before the
     * exam button's position, or beyond the fourth slot, yields null.
     */
    private View findButtonAt(float x) {
        int[] location = new int[2];
        examButton.getLocationInWindow(location);
        float examPos = location[0];
        myButton.getLocationInWindow(location);
        float myPos = location[0];
        int index = (int) ((x - examPos) / ((myPos - examPos) / 2));

        View button;
        switch (index) {
            case 0:
            case 1:
                button = examButton;
                break;
            case 2:
            case 3:
                button = myButton;
                break;
            default:
                button = null;
                break;
        }

        return button;
    }

    private void initButtons() {
        examButton = (CircleBtn) activity.findViewById(R.id.btn_tb_exam);
        myButton = (CircleBtn) activity.findViewById(R.id.btn_tb_my);

        examButton.setOnClickListener(this);
        myButton.setOnClickListener(this);

        // The listener is added to a singleton, so release must be called to remove this
        // controller from it.
        SettingsManager.getInstance().addListener(this);
    }

    @Override
    public void onIntChanged(String key, int value) {
        if (key.equals("TOOLBAR_POS")) {
            // Only the TOOLBAR_POS int key is acted on, and its value goes to the position handler
            // unchanged.
            positionHandler.applyPosition(value);
        }
    }

    @Override
    public void onBooleanChanged(String key, boolean value) {

    }

    public void release() {
        SettingsManager.getInstance().removeListener(this);
    }

    public void onTouchDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        pressing = true;

        // Only the x coordinate picks the button; y is recorded just for the move threshold.
        pressedView = findButtonAt(downX);
        if (pressedView != null) {
            if (pressedView.isEnabled()) {
                pressedView.setPressed(true);
            }
        }

        if (pendingClick == null) {
            pendingClick = new DelayedClickTask();
        }
    }

    public boolean onTouchMove(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        // Both axes must stay within 20dp of the reference point for the press to survive; the
        // threshold is converted to pixels on each call.
        if (pressing && Math.abs(downX - x) < DensityUtil.dpToPx(activity.getApplicationContext(), 20.0F)
                && Math.abs(downY - y) < DensityUtil.dpToPx(activity.getApplicationContext(), 20.0F)) {
            pressing = true;
            Logger.logWarning("ToolbarBottomController", "mToolbarBottomClick=true");
            return true;
        }
        Logger.logWarning("ToolbarBottomController", "mToolbarBottomClick=false");
        pressing = false;
        if (pressedView != null && pressedView.isEnabled()) {
            pressedView.setPressed(false);
        }
        // Once the press is cancelled, the reference point follows the finger, but pressing stays
        // false until the next onTouchDown, so moving back cannot re-arm the click.
        downX = x;
        downY = y;
        return false;
    }

    public boolean onTouchUp(MotionEvent event) {
        if (pressing) {
            Logger.logWarning("ToolbarBottomController", "performClick");
            // The target is found again from the lifting x, so it can differ from the pressedView
            // chosen at touch down; only that down-time view has its pressed state cleared.
            View button = findButtonAt(event.getX());
            if (button != null && button.isEnabled()) {
                onClick(button);
            }
            pressing = false;
            if (pressedView != null && pressedView.isEnabled()) {
                pressedView.setPressed(false);
            }
            // Returns true when the gesture was consumed as a toolbar click, and false when the
            // press had already been cancelled.
            return true;
        }

        return false;
    }

    public void onPendingClick() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids other than the two buttons' are ignored, so only these two buttons ever reach the
        // callback.
        switch (v.getId()) {
            case R.id.btn_tb_exam:
                examButton.handleClick();
                callback.onToolbarClick(id);
                break;
            case R.id.btn_tb_my:
                myButton.handleClick();
                callback.onToolbarClick(id);
                break;
            default:
                break;
        }
    }

    private class DelayedClickTask implements Runnable {
        @Override
        public void run() {
            onPendingClick();
        }
    }
}
