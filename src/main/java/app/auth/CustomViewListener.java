/*
 * Listener method that is handed a Context together with the View it concerns.
 */
package app.auth;

import android.content.Context;
import android.view.View;

public interface CustomViewListener {
    void onCustomViewCreated(Context context, View view);
}
