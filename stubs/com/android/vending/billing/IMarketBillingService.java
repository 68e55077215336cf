package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing (version 2) interface, which Google Play defines in
 * IMarketBillingService.aidl: its one call, as the client side that the AIDL tool would generate.
 */
public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    class Stub {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        /** Wraps the binder of the bound billing service; null gives null. */
        public static IMarketBillingService asInterface(final IBinder remote) {
            if (remote == null) {
                return null;
            }
            return new IMarketBillingService() {
                @Override
                public IBinder asBinder() {
                    return remote;
                }

                @Override
                public Bundle sendBillingRequest(Bundle bundle) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                        remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            };
        }
    }
}
