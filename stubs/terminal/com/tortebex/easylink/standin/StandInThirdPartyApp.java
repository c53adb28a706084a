package com.tortebex.easylink.standin;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tortebex.easylink.aidl.ClientInfo;
import com.tortebex.easylink.aidl.IEasyLink;
import com.tortebex.easylink.aidl.IRemoteReportListener;

import org.robolectric.Shadows;

/**
 * Stand-in for a third-party app's IEasyLink service, a host program that can't be had here. It
 * accepts one client id and answers with its listener's handleReport of the input, or the input.
 */
public class StandInThirdPartyApp extends IEasyLink.EasyLinkStub {
    private final String acceptedClientId;
    private IRemoteReportListener listener;

    public StandInThirdPartyApp(String acceptedClientId) {
        this.acceptedClientId = acceptedClientId;
    }

    /** Makes Robolectric bind every service to a new stand-in. */
    public static void register(Application app, String packageName, String serviceName, String acceptedClientId) {
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(packageName, serviceName), new StandInThirdPartyApp(acceptedClientId));
    }

    @Override
    public boolean checkClient(ClientInfo clientInfo) {
        if (null == clientInfo) {
            return false;
        }
        // ClientInfo has no getters: its client id is the first string it writes.
        Parcel parcel = Parcel.obtain();
        try {
            clientInfo.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return acceptedClientId.equals(parcel.readString());
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public byte[] exchangeData(ClientInfo clientInfo, byte[] inParam) throws RemoteException {
        if (!checkClient(clientInfo)) {
            return null;
        }
        return null == listener ? inParam : listener.handleReport(inParam);
    }

    @Override
    public void registerReportListener(IRemoteReportListener listener) {
        this.listener = listener;
    }

    @Override
    public void unregisterReportListener(IRemoteReportListener listener) {
        this.listener = null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
