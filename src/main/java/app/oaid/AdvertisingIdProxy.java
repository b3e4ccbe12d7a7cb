/*
 * Reads an advertising identifier string from a remote binder with one raw transaction, first
 * writing the interface token decoded in the constructor. Errors are logged and give an empty
 * string, as does a null context.
 */
package app.oaid;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import p0.CommonUtils;
import v3.LogUtil;

public class AdvertisingIdProxy implements IInterface {

    private IBinder remote;
    private String descriptor;

    public AdvertisingIdProxy(IBinder iBinder) {
        this.remote = iBinder;
        this.descriptor = CommonUtils.decodeString("NZZdxIY39aBpJdeuRJ0VLp5xPlLZJqfiSSPak26ACVv4Y6EB33Z8c96zLnz4UMIR2tR6ldXn18NaPke3N1cdFQ==");
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    public String getAdvertisingId(Context context) {
        String result = "";
        if (context == null)
            return result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            try {
                data.writeInterfaceToken(descriptor);
                // Transaction code 1 is sent with flags 0, a synchronous call that blocks until
                // the remote side replies; readException then rethrows any remote error so it is
                // logged instead of being read as the result.
                remote.transact(1, data, reply, 0);
                reply.readException();
                result = reply.readString();
            } catch (Throwable e) {
                LogUtil.logError("SumsungAdvertisingInterface", "get Ids-o error: " + e.getMessage());
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
