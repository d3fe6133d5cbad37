package app.binder;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Base of a proxy to a remote binder: holds the remote object and its interface descriptor.
 */
public class BaseProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    /**
     * The descriptor is stored beside the remote binder; only the remote object is ever handed
     * out.
     */
    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        // Returns the remote object, not this proxy, so passing the proxy on passes the remote
        // binder.
        return remote;
    }
}
