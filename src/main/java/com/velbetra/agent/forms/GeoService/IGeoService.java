/*
 * Defines a Binder IPC contract for a location service: a caller in another process gets a Proxy
 * that packs each call into a Parcel tagged with a numeric transaction code, and the service side
 * extends Stub, whose onTransact unpacks the code and calls its own implementation. Both ends must
 * agree on DESCRIPTOR and on every code. Each request opens with the interface token. Each reply
 * opens with an exception header that readException consumes before any result is read. Booleans
 * travel as ints 1 or 0, a GeoInfo as a presence flag followed by its fields, and the callback and
 * message binder as strong binders.
 */
package com.velbetra.agent.forms.GeoService;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGeoService extends IInterface {

    /**
     * An implementation extends Stub and supplies the interface methods; the same object answers
     * in-process callers directly and remote callers through onTransact.
     */
    public static abstract class Stub extends Binder implements IGeoService {

        /**
         * Codes run 1 to 9 in the order the interface methods are declared; a client and a service
         * that disagree on a number would dispatch a call to the wrong method.
         */
        static final int TRANSACTION_getLastKnownLocation = 9;

        static final int TRANSACTION_getMessageBinder = 2;

        static final int TRANSACTION_isGpsProviderEnabled = 3;

        static final int TRANSACTION_isLocationTracking = 8;

        static final int TRANSACTION_isNetworkProviderEnabled = 4;

        static final int TRANSACTION_isWifiEnabled = 5;

        static final int TRANSACTION_setGeoResultCallback = 1;

        static final int TRANSACTION_startLocationTracking = 6;

        static final int TRANSACTION_stopLocationTracking = 7;

        /**
         * Written by the Proxy as the interface token, checked by enforceInterface on the service
         * side, and used as the lookup key for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.velbetra.agent.forms.GeoService.IGeoService";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it when the
            // binder lives in the caller's own process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IGeoService interface, generating a
         * proxy if needed.
         */
        public static IGeoService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this finds the Stub itself, so calls become plain Java calls
            // with no parceling; across processes it is null and the binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IGeoService)) {
                return ((IGeoService) iin);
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
                // Answers the framework's descriptor query, used for example by
                // getInterfaceDescriptor on a remote binder.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setGeoResultCallback: {
                    // Reads the token the Proxy wrote first; a mismatch throws SecurityException
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    IGeoServiceResult _arg0;
                    // A null binder from the caller gives a null callback here, which is passed on
                    // to the implementation unchanged.
                    _arg0 = IGeoServiceResult.Stub.asInterface(data.readStrongBinder());
                    this.setGeoResultCallback(_arg0);
                    // The exception header must come before any result because every Proxy method
                    // calls readException before reading values.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getMessageBinder: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _result = this.getMessageBinder();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_isGpsProviderEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isGpsProviderEnabled();
                    reply.writeNoException();
                    // Encoded as 1 or 0; the Proxy treats any nonzero int as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isNetworkProviderEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isNetworkProviderEnabled();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isWifiEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isWifiEnabled();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_startLocationTracking: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startLocationTracking();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopLocationTracking: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopLocationTracking();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isLocationTracking: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isLocationTracking();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getLastKnownLocation: {
                    data.enforceInterface(DESCRIPTOR);
                    GeoInfo _result = this.getLastKnownLocation();
                    reply.writeNoException();
                    // A leading 1 or 0 marks whether a GeoInfo follows, so a null location costs
                    // one int and the Proxy knows whether to call the CREATOR.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // Flag value 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the
                        // object as a return value.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGeoService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of IGeoService; reports the same descriptor the Stub registers.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setGeoResultCallback(IGeoServiceResult resultInteface) throws RemoteException {
                // Both parcels come from Android's pool and are recycled in finally, so they go
                // back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing.
                    _data.writeStrongBinder((((resultInteface != null)) ? (resultInteface.asBinder()) : (null)));
                    // Flag 0 makes this a synchronous call that waits for the service's reply.
                    mRemote.transact(Stub.TRANSACTION_setGeoResultCallback, _data, _reply, 0);
                    // Rethrows, in this process, an exception the service wrote into the reply
                    // instead of the no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getMessageBinder() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMessageBinder, _data, _reply, 0);
                    _reply.readException();
                    // Reads a binder handle for an object held by the service; a null written by
                    // the service reads back as null.
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isGpsProviderEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isGpsProviderEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero value counts as true, matching the Stub's 1-or-0 encoding.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isNetworkProviderEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isNetworkProviderEnabled, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isWifiEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isWifiEnabled, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void startLocationTracking() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startLocationTracking, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopLocationTracking() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopLocationTracking, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isLocationTracking() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isLocationTracking, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public GeoInfo getLastKnownLocation() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                GeoInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLastKnownLocation, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the Stub: flag 1 means GeoInfo fields follow, flag 0 means the
                    // service returned null.
                    if ((0 != _reply.readInt())) {
                        // Relies on GeoInfo's CREATOR reading the fields in the same order its
                        // writeToParcel wrote them on the service side.
                        _result = GeoInfo.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Through a Proxy every method can throw RemoteException when the transaction fails, for
     * example after the service process dies.
     */
    public void setGeoResultCallback(IGeoServiceResult resultInteface) throws RemoteException;

    public IBinder getMessageBinder() throws RemoteException;

    public boolean isGpsProviderEnabled() throws RemoteException;

    public boolean isNetworkProviderEnabled() throws RemoteException;

    public boolean isWifiEnabled() throws RemoteException;

    public void startLocationTracking() throws RemoteException;

    public void stopLocationTracking() throws RemoteException;

    public boolean isLocationTracking() throws RemoteException;

    public GeoInfo getLastKnownLocation() throws RemoteException;
}
