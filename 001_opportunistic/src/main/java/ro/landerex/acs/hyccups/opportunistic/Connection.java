package ro.landerex.acs.hyccups.opportunistic;

import android.content.Context;

/**
 * Helper class used to talk to a channel implementation through its
 * {@link Registry} and {@link Proxy}.
 */
public class Connection {

	private Context mContext;
	
	private Registry mRegistry;
	private Proxy mProxy;
	
	/**
	 * Registry and Proxy use the same channel name and package, so they reach the Channel service
	 * whose getName() returns this name.
	 */
	public Connection(Context context, String channelName) {
		mContext = context;
		
		mRegistry = new Registry(mContext, channelName);
		mProxy = new Proxy(mContext, channelName);
	}
	
	/**
	 * Marks this channel as one that should be registered with the
	 * engine and notifies the channel.
	 */
	public void register() {
		mRegistry.register();
	}
	
	/**
	 * Marks this channel as one that should not be registered with the
	 * engine and notifies the channel.
	 */
	public void unregister() {
		mRegistry.unregister();
	}

	/**
	 * Forward the message to destination.
	 * <br/><br/>
	 * Use {@link #disseminate(String, String, String[])} if you don't want to
	 * address a particular user.
	 * 
	 * @param destination The destination user for this message.
	 * @param content The content of the message.
	 */
	public void forward(String destination, String content) {
		mProxy.forward(destination, content);
	}
	
	/**
	 * Disseminate the message through the channel.
	 * 
	 * @param source The source/producer of the content.
	 * @param content The content to disseminate between peers.
	 * @param tags The tags of the message; {@code null} is treated as no tags.
	 */
	public void disseminate(String source, String content, String[] tags) {
		// Proxy.disseminate rejects null tags, so null is replaced with an empty array first.
		if(tags == null) {
			tags = new String[]{};
		}
		mProxy.disseminate(source, content, tags);
	}
	
	/**
	 * Notifies the channel that the interests have changed.
	 */
	public void notifyInterestsChanged() {
		mProxy.notifyInterestsChanged();
	}
	
	/**
	 * Notifies the channel that the friends have changed.
	 */
	public void notifyFriendsChanged() {
		mProxy.notifyFriendsChanged();
	}

}
