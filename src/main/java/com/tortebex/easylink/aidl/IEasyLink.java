/*
 * Defines a Binder interface with four calls (exchanging bytes for a client, checking a client,
 * and adding or removing a report listener) along with both ends of its transport. A caller turns
 * an IBinder into an IEasyLink with EasyLinkStub.asInterface, which gives either the in-process
 * object or an EasyLinkProxy. The proxy writes the token, a presence flag and a ClientInfo, then a
 * byte array or a listener binder, and transacts with codes 1 to 4. EasyLinkStub.onTransact reads
 * these values in the same order, calls the subclass, and writes an exception header followed by
 * the result.
 */
package com.tortebex.easylink.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEasyLink extends android.os.IInterface {

    boolean checkClient(ClientInfo clientInfo) throws RemoteException;
    byte[] exchangeData(ClientInfo clientInfo, byte[] inParam) throws RemoteException;
    void registerReportListener(IRemoteReportListener listener) throws RemoteException;
    void unregisterReportListener(IRemoteReportListener listener) throws RemoteException;

    public static abstract class EasyLinkStub extends Binder implements IEasyLink {

        public EasyLinkStub() {
        }

        /**
         * A null binder yields null. A binder whose queryLocalInterface returns an IEasyLink is
         * used directly, without parceling. Any other binder is wrapped in a proxy that transacts
         * across processes.
         */
        public static IEasyLink asInterface(IBinder b) {
            if (b == null) {
                return null;
            } else {
                IInterface localIInterface = b.queryLocalInterface("com.tortebex.easylink.aidl.IEasyLink");
                return ((localIInterface != null) && (localIInterface instanceof IEasyLink) ?
                        ((IEasyLink) localIInterface) : new EasyLinkProxy(b));
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            final String DESCRIPTOR = "com.tortebex.easylink.aidl.IEasyLink";
            ClientInfo clientInfoObj;
            // The codes must match the proxy: 1 is exchangeData, 2 is checkClient, 3 is
            // registerReportListener and 4 is unregisterReportListener.
            switch (code) {
                case 1: {
                    // enforceInterface rejects a parcel whose leading token is not this
                    // descriptor; the proxy writes that token first on every call.
                    data.enforceInterface(DESCRIPTOR);
                    // The proxy writes 1 before a serialized ClientInfo and 0 for null. A zero
                    // flag therefore passes null to the implementation, and no ClientInfo fields
                    // are read.
                    if (0 != data.readInt()) {
                        clientInfoObj = ClientInfo.CREATOR.createFromParcel(data);
                    } else {
                        clientInfoObj = null;
                    }
                    byte[] outParam = exchangeData(clientInfoObj, data.createByteArray());
                    // The exception header is written before the result because the proxy calls
                    // readException before createByteArray.
                    reply.writeNoException();
                    reply.writeByteArray(outParam);

                    return true;
                }

                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    if (0 != data.readInt()) {
                        clientInfoObj = ClientInfo.CREATOR.createFromParcel(data);
                    } else {
                        clientInfoObj = null;
                    }
                    boolean checkResult = checkClient(clientInfoObj);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; the proxy maps
                    // any nonzero value to true.
                    reply.writeInt(checkResult ? 1 : 0);

                    return true;
                }

                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a raw binder. asInterface returns the local listener
                    // when it lives in this process, a proxy otherwise, and null for a null
                    // binder.
                    registerReportListener(IRemoteReportListener.RemoteReportListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterReportListener(IRemoteReportListener.RemoteReportListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }

                // Returns the descriptor and, unlike the call cases, checks no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                default: {
                    // Unknown codes fall back to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }

        }

        /**
         * This is the client side. Each method fills a parcel in the order onTransact reads it,
         * calls transact on the held binder with the matching code, and unpacks the reply.
         */
        private static class EasyLinkProxy implements IEasyLink {
            private IBinder binder;

            EasyLinkProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public byte[] exchangeData(ClientInfo clientInfo, byte[] inParam) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] outParam;
                // Both parcels come from the Parcel pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                try {
                    data.writeInterfaceToken("com.tortebex.easylink.aidl.IEasyLink");
                    if (clientInfo != null) {
                        data.writeInt(1);
                        clientInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeByteArray(inParam);
                    // Flags 0 make this a blocking call that waits for the reply.
                    this.binder.transact(1, data, reply, 0);
                    // readException rethrows an exception that the stub side reported in place of
                    // a result, before the byte array is read.
                    reply.readException();
                    outParam = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return outParam;
            }

            @Override
            public boolean checkClient(ClientInfo clientInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean checkResult;
                try {
                    data.writeInterfaceToken("com.tortebex.easylink.aidl.IEasyLink");
                    if (clientInfo != null) {
                        data.writeInt(1);
                        clientInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                    checkResult = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return checkResult;
            }

            @Override
            public void registerReportListener(IRemoteReportListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tortebex.easylink.aidl.IEasyLink");
                    // A null listener is sent as a null binder, which the stub's asInterface turns
                    // back into null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterReportListener(IRemoteReportListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.tortebex.easylink.aidl.IEasyLink");
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
