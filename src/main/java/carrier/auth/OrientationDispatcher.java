/*
 * Tracks the configuration's orientation, starting from the value given to the constructor. It
 * calls each registered listener with the new value only when that value differs from the last one
 * seen.
 */
package carrier.auth;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import storage.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrientationDispatcher implements ComponentCallbacks {
    private int orientation;
    private List<OrientationListener> listeners = new ArrayList();

    public OrientationDispatcher(int orientation) {
        this.orientation = orientation;
    }

    private void notifyOrientationChanged(int orientation) {
        Iterator<OrientationListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            OrientationListener listener = iterator.next();
            // Null entries are skipped, and a listener added twice is called twice.
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }

    }

    public void addListener(OrientationListener listener) {
        // Adding a listener from inside a callback makes the ArrayList iterator throw
        // ConcurrentModificationException.
        this.listeners.add(listener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logDebug("CMComponentCallback", "[onConfigurationChanged] new config = " + newConfig);
        // Example: built with 1, a config with 1 does nothing, while one with 2 stores 2 and
        // notifies.
        if (this.orientation != newConfig.orientation) {
            this.orientation = newConfig.orientation;
            this.notifyOrientationChanged(this.orientation);
        }

    }

    @Override
    public void onLowMemory() {
    }
}
