package ro.landerex.acs.hyccups.opportunistic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Broadcast-based link to an opportunistic channel.
 * <p>
 * This class is used as an access point to the functionality of the
 * opportunistic channel with the provided name. It will allow the communication
 * between the {@link Channel} and any other project.
 */
public class Proxy {

    /**
     * The name of the action sent by our proxy when communicating with the
     * channel
     */
    private final String PROXY_ACTION;

    /**
     * The context given when the class was constructed
     */
    private Context mContext;

    /**
     * The broadcast receiver for communication with the channel
     */
    private BroadcastReceiver mListener = null;


    /**
     * Constructor
     *
     * @param context      the application context
     * @param channelName  the name of the opportunistic channel
     */
    public Proxy(Context context, String channelName) {
        mContext = context;
        // For example, package "com.example.app" and channel "chat" give the action
        // "com.example.app.proxy.chat".
        PROXY_ACTION = context.getPackageName() + ".proxy." + channelName;
    }

    /**
     * Requests the forwarding of a message
     *
     * @param destination  destination address
     * @param content      message payload
     */
    public void forward(String destination, String content) {
        // Arguments are checked here because the receiver passes the extras to the listener
        // without checking them.
        if (destination == null) {
            throw new IllegalArgumentException("Forwarding destination cannot be null");
        }
        if (content == null) {
            throw new IllegalArgumentException("Forwarding content cannot be null");
        }

        Intent intent = new Intent(PROXY_ACTION);
        // Delivery is limited to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        // The "type" value selects the branch in register's receiver, so the strings on both sides
        // must match.
        intent.putExtra("type", "forward");
        intent.putExtra("destination", destination);
        intent.putExtra("content", content);

        mContext.sendBroadcast(intent);
    }

    /**
     * Requests the dissemination of a message
     *
     * @param content  message payload
     * @param tags     list of topics for the message (varargs array)
     */
    public void disseminate(String content, String... tags) {
        if (content == null) {
            throw new IllegalArgumentException("Dissemination content cannot be null");
        }
        if (tags == null) {
            throw new IllegalArgumentException("Dissemination tags cannot be null");
        }

        Intent intent = new Intent(PROXY_ACTION);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("type", "disseminate");
        intent.putExtra("content", content);
        // This is sent as a String[] extra and read back with getStringArrayExtra.
        intent.putExtra("tags", tags);

        mContext.sendBroadcast(intent);
    }

    /**
     * Notify the opportunistic channel of interest changes
     */
    public void notifyInterestsChanged() {
        Intent intent = new Intent(PROXY_ACTION);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("type", "interests");

        mContext.sendBroadcast(intent);
    }

    /**
     * Notify the opportunistic channel of friendship changes
     */
    public void notifyFriendsChanged() {
        Intent intent = new Intent(PROXY_ACTION);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("type", "friends");

        mContext.sendBroadcast(intent);
    }

    /**
     * Listener interface
     */
    public interface Listener {
        /**
         * Function to be called when a message forwarding is requested
         * @param destination  destination of the new message
         * @param content      payload of the new message
         */
        public void onForward(String destination, String content);

        /**
         * Function to be called when a message dissemination is requested
         * @param content  payload of the new message
         * @param tags     list of topics for the new message
         */
        public void onDisseminate(String content, String[] tags);

        /**
         * Function to be called when the channel's interests change
         */
        public void onInterestsChanged();

        /**
         * Function to be called when the channel's friendship status change
         */
        public void onFriendsChanged();
    }

    /**
     * Sets the listener to provide the two-way communication
     * @param listener the listener receiving the requests
     */
    protected void register(final Listener listener) {
        // One receiver dispatches all four request types to the listener.
        mListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This repeats the filter's action check before any extras are read.
                if (PROXY_ACTION.equals(intent.getAction()) == false) {
                    return;
                }
                String what = intent.getStringExtra("type");

                if ("forward".equals(what)) {
                    listener.onForward(intent.getStringExtra("destination"),
                            intent.getStringExtra("content"));
                } else if ("disseminate".equals(what)) {
                    listener.onDisseminate(intent.getStringExtra("content"),
                            intent.getStringArrayExtra("tags"));
                } else if ("interests".equals(what)) {
                    listener.onInterestsChanged();
                } else if ("friends".equals(what)) {
                    listener.onFriendsChanged();
                } else {
                    // Unknown or missing types are logged and otherwise ignored.
                    Log.e(PROXY_ACTION, "Unknown action: " + what);
                }

            }
        };
        IntentFilter filter = new IntentFilter(PROXY_ACTION);
        // The export flag exists from API 33. RECEIVER_NOT_EXPORTED stops broadcasts from other
        // apps reaching this receiver. Older versions export it, so it takes only broadcasts from
        // senders that hold this app's signature permission, which the manifest declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mListener, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mListener, filter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Disables the 2-way communication with the opportunistic channel
     */
    protected void unregister() {
        // Calling this again, or without register, does nothing.
        if (mListener != null) {
            mContext.unregisterReceiver(mListener);
            mListener = null;
        }
    }
}
