/*
 * Client-side binder proxy for ObjectWrapper, tagged with the same interface descriptor as its
 * stub.
 */
package app.dynamic;

import android.os.IBinder;

import app.binder.BaseProxy;

public final class ObjectWrapperProxy extends BaseProxy implements ObjectWrapper {
    ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
