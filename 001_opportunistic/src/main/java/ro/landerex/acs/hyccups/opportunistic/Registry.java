package ro.landerex.acs.hyccups.opportunistic;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Helper class that stores whether a channel should be registered with the
 * engine and broadcasts changes of that state to the channel.
 */
public final class Registry {

	private Context mContext;
	private BroadcastReceiver mListener;
	private final String KEY_SHOULD_REGISTER;
	private SharedPreferences mSharedPrefs;

	/**
	 * @param context The context application will be running within.
	 * @param channelName The name of the channel.
	 */
	@SuppressLint("InlinedApi")
	public Registry(Context context, String channelName) {
		mContext = context;
		// Serves as both the preference key and the broadcast action, e.g.
		// "com.example.app.registry._chat" for channel "chat".
		KEY_SHOULD_REGISTER = context.getPackageName() + ".registry._" + channelName;
		// All channels in the package share one "registry" preferences file and are told apart by
		// the key.
		mSharedPrefs = context.getSharedPreferences("registry", Context.MODE_PRIVATE);
	}

	protected boolean shouldRegister() {
		// A channel is not registered until register() has been called at least once.
		return mSharedPrefs.getBoolean(KEY_SHOULD_REGISTER, false);
	}

	public void register() {

		// The flag is committed synchronously before the broadcast, so a bind that happens
		// meanwhile reads the new state through shouldRegister.
		mSharedPrefs.edit().putBoolean(KEY_SHOULD_REGISTER, true).commit();

		Intent stateIntent = new Intent(KEY_SHOULD_REGISTER);
		stateIntent.putExtra("register", true);
		stateIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(stateIntent);
	}

	public void unregister() {

		mSharedPrefs.edit().putBoolean(KEY_SHOULD_REGISTER, false).commit();

		Intent stateIntent = new Intent(KEY_SHOULD_REGISTER);
		stateIntent.putExtra("register", false);
		stateIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(stateIntent);
	}

	/**
	 * Starts receiving the register/unregister broadcasts for this channel.
	 * 
	 * @param listener The object which will be called on these events.
	 */
	protected void startListening(final Listener listener) {

		mListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if(KEY_SHOULD_REGISTER.equals(intent.getAction())) {

					// A broadcast without the extra is treated as unregister.
					boolean register = intent.getBooleanExtra("register", false);

					if(register) {
						listener.onEnabled();
					} else {
						listener.onDisabled();
					}
				}
			}
		};

		registerLocalReceiver(mListener, new IntentFilter(KEY_SHOULD_REGISTER));
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Below API 33, only senders holding this app's signature permission, as in Proxy.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter,
					mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	/**
	 * Call this method if you stop the service using the library.
	 */
	protected void stopListening() {
		// After the first call, further calls do nothing.
		if(mListener != null) {
			mContext.unregisterReceiver(mListener);
			mListener = null;
		}
	}
	
	/* Registry.Listener */

	/**
	 * Notified when the channel gets registered or unregistered.
	 */
	protected static interface Listener {

		/**
		 * Called when the channel has been registered.
		 */
		public void onEnabled();

		/**
		 * Called when the channel has been unregistered.
		 */
		public void onDisabled();

	}
	
}
