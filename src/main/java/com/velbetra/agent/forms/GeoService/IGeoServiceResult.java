/*
 * Carries two calls across a binder, locationChanged and serviceDestroyed. On the calling side,
 * Proxy writes the interface token and the arguments into a Parcel and transacts with a code. On
 * the receiving side, Stub.onTransact checks the token, reads the arguments back in the same
 * order, calls the implementation and writes a no-exception reply. asInterface decides which side
 * a caller gets: the Stub itself within one process, otherwise a Proxy around the binder.
 */
package com.velbetra.agent.forms.GeoService;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface through which the geo service reports fixes and its own shutdown to the
 * manager. Same hand-written binder pattern as IGeoService: the proxy and stub sides must agree on
 * DESCRIPTOR, the transaction codes and the order of values in each parcel.
 */
public interface IGeoServiceResult extends IInterface {

    /**
     * Implementations extend Stub and supply both methods; the constructor registers the object
     * under DESCRIPTOR.
     */
    public static abstract class Stub extends Binder implements IGeoServiceResult {

        /**
         * If a code is changed on one side only, calls from the other side fall through to
         * super.onTransact and are not handled.
         */
        static final int TRANSACTION_locationChanged = 1;

        static final int TRANSACTION_serviceDestroyed = 2;

        private static final String DESCRIPTOR = "com.velbetra.agent.forms.GeoService.IGeoServiceResult";

        public Stub() {
            // This registration is what lets asInterface in the same process return this object
            // instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IGeoServiceResult interface, generating a
         * proxy if needed.
         */
        public static IGeoServiceResult asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // For a binder from the same process this yields the Stub itself, so calls are plain
            // Java calls with no parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IGeoServiceResult)) {
                return ((IGeoServiceResult) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // A descriptor query is answered with DESCRIPTOR and no call is made.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_locationChanged: {
                    // enforceInterface throws when the token the proxy wrote does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    GeoInfo _arg0;
                    // A 1/0 presence flag comes before the GeoInfo so that null can be passed.
                    if ((0 != data.readInt())) {
                        _arg0 = GeoInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.locationChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_serviceDestroyed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.serviceDestroyed();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGeoServiceResult {

            /**
             * The binder that every call of this proxy is sent through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void locationChanged(GeoInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token is written first because the stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((info != null)) {
                        // The flag mirrors the stub's readInt: 1 followed by the GeoInfo's own
                        // parcel form, or 0 alone for null.
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so this thread waits until the stub has
                    // replied.
                    mRemote.transact(Stub.TRANSACTION_locationChanged, _data, _reply, 0);
                    // Rethrows here an exception that the stub side recorded in the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void serviceDestroyed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This call carries only the token and no arguments.
                    mRemote.transact(Stub.TRANSACTION_serviceDestroyed, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * A new fix from a provider; info may be null.
     */
    public void locationChanged(GeoInfo info) throws RemoteException;

    public void serviceDestroyed() throws RemoteException;
}
