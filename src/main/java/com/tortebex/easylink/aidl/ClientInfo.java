/*
 * Carries a client id and secret across a Binder call as a Parcelable: the values are set through
 * the setters, written to a parcel, and rebuilt on the other side through CREATOR.
 */
package com.tortebex.easylink.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientInfo implements Parcelable {
    private String clientId;
    private String clientSecret;

    public ClientInfo() {
    }

    protected ClientInfo(Parcel in) {
        clientId = in.readString();
        clientSecret = in.readString();
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads clientId and then
        // clientSecret; reordering either side swaps the two fields.
        dest.writeString(clientId);
        dest.writeString(clientSecret);
    }

    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

}
