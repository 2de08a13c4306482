package ro.landerex.acs.hyccups.opportunistic;

import android.content.Context;

/**
 * Main management class for a connection to an opportunistic channel.
 * <p>
 * This class is used as an access point to the functionality of the
 * opportunistic channel with the provided name. It will allow the communication
 * between the {@link Channel} and any other project.
 */
public class Connection {

    /**
     * Registry for controlling the opportunistic channel
     */
    private Registry mRegistry;

    /**
     * Proxy for communication with the opportunistic channel
     */
    private Proxy mProxy;


    /**
     * Constructor
     *
     *  @param context      the application context
     * @param channelName  the name of the opportunistic channel
     */
    public Connection(Context context, String channelName) {
        // Both objects derive their action and key names from this context's package and the
        // channel name. They only reach a Channel service in the same package that returns the
        // same getName().
        mRegistry = new Registry(context, channelName);
        mProxy = new Proxy(context, channelName);
    }

    /**
     * Enables the opportunistic channel
     */
    public void register() {
        mRegistry.register();
    }

    /**
     * Disables the opportunistic channel
     */
    public void unregister() {
        mRegistry.unregister();
    }

    /**
     * Requests the forwarding of a message
     *
     * @param destination  destination address
     * @param content      message payload
     */
    public void forward(String destination, String content) {
        mProxy.forward(destination, content);
    }

    /**
     * Requests the dissemination of a message
     *
     * @param content  message payload
     * @param tags     list of topics for the message
     */
    public void disseminate(String content, String[] tags) {
        // Proxy.disseminate rejects null tags, so null is turned into an empty array here.
        if (tags == null) {
            tags = new String[0];
        }
        mProxy.disseminate(content, tags);
    }

    /**
     * Notify the opportunistic channel of interest changes
     */
    public void notifyInterestsChanged() {
        mProxy.notifyInterestsChanged();
    }

    /**
     * Notify the opportunistic channel of friendship changes
     */
    public void notifyFriendsChanged() {
        mProxy.notifyFriendsChanged();
    }

}
