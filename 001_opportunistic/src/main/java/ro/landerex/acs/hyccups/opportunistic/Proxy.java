package ro.landerex.acs.hyccups.opportunistic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Helper class used to pass requests to a channel implementation
 * through broadcasts on a per-channel action.
 */
public class Proxy {

	private Context mContext;
	private final String PROXY_ACTION;
	private BroadcastReceiver mListener = null;
	
	public Proxy(Context context, String channelName) {
		mContext = context;
		// Per-channel action, e.g. package "com.example.app" and channel "chat" give
		// "com.example.app.proxy.chat".
		PROXY_ACTION = context.getPackageName() + ".proxy." + channelName;
	}

	/**
	 * Forward the embedded message to the specified 
	 * destination.
	 * 
	 * @param destination The destination for this message, cannot be null.
	 * @param content The content of the message, cannot be null.
	 */
	public void forward(String destination, String content) {

		// Nulls are rejected here because the receiver passes the extras to the listener
		// unchecked.
		if(destination == null) {
			throw new IllegalArgumentException("Forwarding destination cannot be null");
		}
		if(content == null) {
			throw new IllegalArgumentException("Forwarding content cannot be null");
		}
		
		Intent forwardBroadcast = new Intent(PROXY_ACTION);
		forwardBroadcast.putExtra("type", "forward");
		forwardBroadcast.putExtra("destination", destination);
		forwardBroadcast.putExtra("content", content);
		// Limits delivery to receivers in this app's own package.
		forwardBroadcast.setPackage(mContext.getPackageName());
		
		mContext.sendBroadcast(forwardBroadcast);
	}

	/**
	 * Disseminate the embedded message 
	 * 
	 * @param source The source of the content.
	 * @param content The content of the message, cannot be null.
	 * @param tags The tags of the message, cannot be null.
	 */
	public void disseminate(String source, String content, String... tags) {
		
		if(content == null) {
			throw new IllegalArgumentException("Dissemination content cannot be null");
		}
		if(tags == null) {
			throw new IllegalArgumentException("Dissemination tags cannot be null");
		}
		
		Intent disseminationIntent = new Intent(PROXY_ACTION);
		disseminationIntent.putExtra("type", "disseminate");
		disseminationIntent.putExtra("source", source);
		disseminationIntent.putExtra("content", content);
		disseminationIntent.putExtra("tags", tags);
		disseminationIntent.setPackage(mContext.getPackageName());
		
		mContext.sendBroadcast(disseminationIntent);
		
	}
	
	/**
	 * Notify the channel that the interests have changed.
	 */
	public void notifyInterestsChanged() {
		
		Intent interestsIntent = new Intent(PROXY_ACTION);
		interestsIntent.putExtra("type", "interests");
		interestsIntent.setPackage(mContext.getPackageName());
		
		mContext.sendBroadcast(interestsIntent);
	}
	
	/**
	 * Notify the channel that a friend has been added or removed.
	 */
	public void notifyFriendsChanged() {
		
		Intent friendsIntent = new Intent(PROXY_ACTION);
		friendsIntent.putExtra("type", "friends");
		friendsIntent.setPackage(mContext.getPackageName());
		
		mContext.sendBroadcast(friendsIntent);
		
	}
	
	/**
	 * Receives the requests sent through the proxy broadcasts.
	 */
	public static interface Listener {
		
		public void onForward(String destination, String content);
		
		public void onDisseminate(String source, String content, String[] tags);
		
		public void onInterestsChanged();
		
		public void onFriendsChanged();

	}
	
	/**
	 * The listener is invoked on the main thread, since the receiver is registered without a
	 * handler.
	 */
	protected void register(final Listener listener) {
		
		mListener = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Only this channel's action is handled, even though the filter already matches
				// it.
				if(PROXY_ACTION.equals(intent.getAction())) {
				
					// The "type" extra selects the listener method. Any other value is logged and
					// ignored.
					String what = intent.getStringExtra("type");
					
					if("forward".equals(what)) {
						
						listener.onForward(intent.getStringExtra("destination"), intent.getStringExtra("content"));
						
					} else if("disseminate".equals(what)) {
					
						listener.onDisseminate(intent.getStringExtra("source"), intent.getStringExtra("content"),
											   intent.getStringArrayExtra("tags"));
						
					} else if("interests".equals(what)) {
						listener.onInterestsChanged();
						
					} else if("friends".equals(what)) {
						listener.onFriendsChanged();
						
					} else {
						Log.e(PROXY_ACTION, "Unknown action: " + what);
					}
				
				}
				
			}
		};
		
		registerLocalReceiver(mListener, new IntentFilter(PROXY_ACTION));
	}
	
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so it does not receive
		// broadcasts from other apps. Older versions export it, so it takes only broadcasts from
		// senders that hold this app's signature permission, which the manifest declares.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter,
					mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	protected void unregister() {
		
		// After the first call, further calls do nothing.
		if(mListener != null) {
			mContext.unregisterReceiver(mListener);
			mListener = null;
		}
	}
}
