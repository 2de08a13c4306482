/*
 * Value type for a met device and its user, passed from the engine to a channel through IChannel's
 * onPeerConnected and onPeerDisconnected.
 */
package ro.landerex.acs.hyccups.opportunistic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote device met by the engine, and the user on it.
 */
public class Peer implements Parcelable {
    private final String mDeviceId;
    private final String mUserId;

    public Peer(String deviceId, String userId) {
        mDeviceId = deviceId;
        mUserId = userId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the order CREATOR reads them: device id, user id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mUserId);
    }

    /**
     * IChannel's onTransact reads a peer back with this creator.
     */
    public static final Parcelable.Creator<Peer> CREATOR = new Parcelable.Creator<Peer>() {
        @Override
        public Peer createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString is the device id,
            // matching the order writeToParcel wrote; swapping the writes would swap the fields.
            return new Peer(source.readString(), source.readString());
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };
}
