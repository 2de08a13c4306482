/*
 * Value type for a user id and friend ids that crosses the binder in getSocialInfo answers from
 * the engine and from a channel.
 */
package ro.landerex.acs.hyccups.opportunistic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The social information of a user: the user's id and the ids of the user's
 * friends. The engine keeps one for this device, and a channel can supply its
 * own through {@link Channel#getSocialInfo()}.
 */
public class SocialInfo implements Parcelable {
    private final String mId;
    private final List<String> mFriends;

    /**
     * @param id       the user's id
     * @param friends  the ids of the user's friends
     */
    public SocialInfo(String id, List<String> friends) {
        mId = id;
        // The list is kept as given, not copied, so getFriends returns that same list and later
        // changes to it show through.
        mFriends = friends;
    }

    public String getId() {
        return mId;
    }

    public List<String> getFriends() {
        return mFriends;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the order CREATOR reads them: id, friends.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        // writeStringList pairs with createStringArrayList below: ("alice", [bob]) is written as
        // the string then a one-element list and read back as "alice" and an ArrayList holding
        // bob.
        dest.writeStringList(mFriends);
    }

    public static final Parcelable.Creator<SocialInfo> CREATOR
            = new Parcelable.Creator<SocialInfo>() {
        @Override
        public SocialInfo createFromParcel(Parcel source) {
            return new SocialInfo(source.readString(), source.createStringArrayList());
        }

        @Override
        public SocialInfo[] newArray(int size) {
            return new SocialInfo[size];
        }
    };
}
