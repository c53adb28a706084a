/*
 * Defines a Binder callback with a single call, handleReport, which takes bytes and returns bytes,
 * along with both ends of its transport. A receiver subclasses RemoteReportListenerStub, which
 * attaches itself under DESCRIPTOR; a sender gets an IRemoteReportListener from a binder through
 * asInterface. RemoteReportListenerProxy writes the token and the bytes, transacts with
 * TRANSACTION_report, and reads the bytes that onTransact writes after an exception header.
 */
package com.tortebex.easylink.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote listener that receives report data and returns a response
 */
public interface IRemoteReportListener extends android.os.IInterface{
    byte[] handleReport(byte[] inParam) throws RemoteException;

    public static abstract class RemoteReportListenerStub extends Binder
            implements IRemoteReportListener {
        private static final String DESCRIPTOR = "com.tortebex.easylink.aidl.IRemoteReportListener";
        /**
         * The proxy and onTransact both use this constant, so the report call always carries the
         * first user transaction code.
         */
        private static final int TRANSACTION_report = FIRST_CALL_TRANSACTION;

        public RemoteReportListenerStub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface in asInterface find this object
            // in-process and return it without a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteReportListener asInterface(IBinder b) {
            if (b == null) {
                return null;
            } else {
                IInterface localIInterface = b.queryLocalInterface(DESCRIPTOR);
                return ((localIInterface != null) && (localIInterface instanceof IRemoteReportListener) ?
                        ((IRemoteReportListener) localIInterface) : new RemoteReportListenerProxy(b));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_report: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the bytes the proxy wrote after the token and passes them to
                    // handleReport. The exception header is written before the returned bytes so
                    // the proxy can check for an error first.
                    byte[] outParam = handleReport(data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(outParam);
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class RemoteReportListenerProxy implements IRemoteReportListener {
            private IBinder binder;

            RemoteReportListenerProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public byte[] handleReport(byte[] inParam) throws RemoteException {
                // Parcels are recycled in finally. transact blocks until the listener replies, and
                // readException rethrows a reported remote exception before the result is read.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(inParam);
                    binder.transact(TRANSACTION_report, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
