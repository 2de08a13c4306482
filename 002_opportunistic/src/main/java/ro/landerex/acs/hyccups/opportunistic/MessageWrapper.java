/*
 * Carries one message, with sender, receiver, payload, time and tags, across binder calls between
 * channel and engine as a Parcelable. The factories mark a dissemination by setting to to
 * DISSEMINATION and give a forward an empty tag array; both stamp the current time, which
 * Channel's fill methods then overwrite with the caller's timestamp.
 */
package ro.landerex.acs.hyccups.opportunistic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A data structure wrapping the data received from a remote peer or sent to
 * one.
 */
public class MessageWrapper implements Parcelable {
    public String from;
    public String to;

    public String content;
    public long timestamp;
    public String[] tags;

    /**
     * Stands in the to field of every dissemination in place of a real destination.
     */
    public static final String DISSEMINATION = "#";

    public MessageWrapper() {
    }

    public MessageWrapper(Parcel in) {
        readFromParcel(in);
    }

    public static final MessageWrapper createDissemination(String from,
            String content, String... tags) {
        MessageWrapper msg = new MessageWrapper();
        msg.from = from;
        msg.to = DISSEMINATION;
        msg.content = content;
        msg.timestamp = System.currentTimeMillis();
        // An explicit null array becomes empty, so a created message never holds null tags.
        msg.tags = tags == null ? new String[0] : tags;

        return msg;
    }

    public static final MessageWrapper createForwarding(String from, String to,
            String content) {
        MessageWrapper msg = new MessageWrapper();
        msg.to = to;
        msg.from = from;
        msg.content = content;
        msg.timestamp = System.currentTimeMillis();
        msg.tags = new String[0];

        return msg;
    }

    @Override
    public String toString() {
        return "[" + from + ", " + to + ", " + content + ", " + timestamp + ", "
                + Arrays.asList(tags) + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    public void readFromParcel(Parcel in) {
        from = in.readString();
        to = in.readString();

        content = in.readString();
        timestamp = in.readLong();
        // createStringArray gives null when a null array was written, hence the check below.
        tags = in.createStringArray();

        // never leave the tags null
        if (tags == null) {
            tags = new String[0];
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(to);

        dest.writeString(content);
        dest.writeLong(timestamp);
        dest.writeStringArray(tags);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild messages arriving over binder.
     */
    public static final Parcelable.Creator<MessageWrapper> CREATOR
            = new Parcelable.Creator<MessageWrapper>() {
        @Override
        public MessageWrapper createFromParcel(Parcel source) {
            return new MessageWrapper(source);
        }

        @Override
        public MessageWrapper[] newArray(int size) {
            return new MessageWrapper[size];
        }
    };
}
