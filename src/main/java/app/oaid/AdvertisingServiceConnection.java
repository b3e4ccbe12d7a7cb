/*
 * Hands the binder from a service connection to another thread through a one-slot blocking queue,
 * from which a caller can take to wait until the bind completes.
 */
package app.oaid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

import logging.Logger;

public class AdvertisingServiceConnection implements ServiceConnection {
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            // put blocks while the slot is full, for example on a second connect before the first
            // binder was taken.
            binderQueue.put(iBinder);
        } catch (Throwable e) {
            Logger.error("SumsungSericeConnection", "service connect error: " + e.getMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
}
