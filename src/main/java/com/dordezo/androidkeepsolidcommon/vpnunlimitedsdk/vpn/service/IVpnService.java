/*
 * Defines the binder contract for driving a remote VPN service (configure, start, stop, status
 * queries, reconnect mode, clearing configuration), with a server-side stub and a client-side
 * proxy. The stub decodes each incoming transaction into a call on its own abstract methods. The
 * proxy encodes each call into a parcel and sends it. Callers obtain an IVpnService through
 * asInterface. It hands back the local object when the binder lives in the same process and a
 * proxy otherwise. Stub and proxy must agree on transaction code, argument order and result
 * encoding, and the proxy's leading descriptor token is checked by the stub before any argument is
 * read.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.entities.VPNUProtoConfig;

/**
 * Every method declares RemoteException because, through the proxy, each call is a cross-process
 * transaction that can fail, for example when the hosting process dies.
 */
public interface IVpnService extends IInterface {

    /**
     * The int result comes from the service implementation. The protoConfig may be null.
     */
    int configure(String config, String hostname, String regionFull, String regionDescription, VPNUProtoConfig protoConfig) throws RemoteException;

    int stopVpn() throws RemoteException;

    void setReconnectMode(int mode) throws RemoteException;

    /**
     * Booleans cross the process boundary as an int, 1 for true and 0 for false, because that is
     * how the stub writes and the proxy reads them.
     */
    boolean isVpnEnabled() throws RemoteException;

    int getStatusCode() throws RemoteException;

    boolean isConfigurationSetupCompleted() throws RemoteException;

    void clearConfiguration() throws RemoteException;

    int startVpn() throws RemoteException;


    /**
     * Abstract stub that a hosting service subclasses, implementing the IVpnService methods. The
     * binder it returns from onBind is this object itself.
     */
    abstract class IVpnUnlimitedService extends Binder implements IVpnService {
        /**
         * Interface token shared by both sides. The proxy writes it first in every request, and
         * the stub's enforceInterface rejects a parcel carrying a different token, so both ends
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.service.IRemoteVPNUService";
        /**
         * These codes are the wire contract, not the declaration order: +4 and +6 stay unused.
         * Changing or reusing a value makes older clients call the wrong method.
         */
        static final int TRANSACTION_configure = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopVpn = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isVpnEnabled = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getStatusCode = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isConfigurationSetupCompleted = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setReconnectMode = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_clearConfiguration = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_startVpn = IBinder.FIRST_CALL_TRANSACTION + 9;

        public IVpnUnlimitedService() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on this binder
            // return it, which lets asInterface skip the proxy for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local binder whose interface is an IVpnService is returned
         * as is, so calls become plain method calls with no parceling. Any other binder is wrapped
         * in a proxy, and every call becomes a transact round trip.
         */
        public static IVpnService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVpnService))) {
                return ((IVpnService) iin);
            }
            return new IVpnUnlimitedServiceProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread for each incoming call. Each case checks the token, reads
         * arguments in exactly the order the proxy wrote them and calls the subclass method. It
         * then writes the no-exception header before any result, because the proxy's readException
         * consumes that header first. Codes not handled here fall through to Binder's default
         * handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's interface-descriptor query. No token check is done for
                // this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_configure: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    VPNUProtoConfig _arg4;
                    // A leading int says whether a VPNUProtoConfig follows. Nonzero means the
                    // object was written after it; zero means the caller passed null. This mirrors
                    // the proxy's 1/0 marker.
                    if ((0 != data.readInt())) {
                        _arg4 = VPNUProtoConfig.CREATOR.createFromParcel(data);
                    } else {
                        _arg4 = null;
                    }
                    int _result = this.configure(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.stopVpn();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setReconnectMode: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _arg1;
                    _arg1 = data.readInt();
                    this.setReconnectMode(_arg1);
                    // Void methods write only the no-exception header; the proxy's matching method
                    // reads nothing after readException.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isVpnEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isVpnEnabled();
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0; the proxy treats any nonzero int as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getStatusCode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getStatusCode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isConfigurationSetupCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isConfigurationSetupCompleted();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_clearConfiguration: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearConfiguration();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.startVpn();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for a binder in another process. It holds only the remote binder, so each
         * method is a synchronous round trip that blocks the calling thread until the service
         * replies.
         */
        private static class IVpnUnlimitedServiceProxy implements IVpnService {
            private IBinder remote;

            IVpnUnlimitedServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, the four strings, then either 1 followed by the parceled config or
             * 0 for null. This order must match the stub's reads in its configure case.
             */
            @Override
            public int configure(String config, String hostname, String regionFull, String regionDescription, VPNUProtoConfig protoConfig) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(config);
                    _data.writeString(hostname);
                    _data.writeString(regionFull);
                    _data.writeString(regionDescription);
                    if (protoConfig != null) {
                        _data.writeInt(1);
                        protoConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so the reply parcel is filled before
                    // transact returns.
                    this.remote.transact(TRANSACTION_configure, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply in place of the
                    // no-exception header. It must run before reading the result, which comes
                    // after that header.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int stopVpn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_stopVpn, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setReconnectMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The mode is passed through as a raw int; its meaning is up to the service
                    // implementation.
                    _data.writeInt(mode);
                    this.remote.transact(TRANSACTION_setReconnectMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isVpnEnabled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isVpnEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, so the stub's 1 gives true and its 0 gives
                    // false.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getStatusCode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getStatusCode, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isConfigurationSetupCompleted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_isConfigurationSetupCompleted, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void clearConfiguration() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_clearConfiguration, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startVpn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_startVpn, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
