package ro.landerex.acs.hyccups.opportunistic;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Main management class for an opportunistic channel.
 * <p>
 * This class is used as an access point to the functionality of the
 * opportunistic channel with the provided name. It will allow the control of
 * register/unregister for the channel with the provided name (stays locally).
 *
 */
final class Registry {

    /**
     * The key to store whether the channel should be registered
     */
    private final String KEY_SHOULD_REGISTER;

    /**
     * The context provided when the class was constructed
     */
    private Context mContext;

    /**
     * The {@link SharedPreferences} for storing locally
     * whether the opportunistic channel should be registered
     */
    private SharedPreferences mSharedPrefs;

    /**
     * The broadcast receiver listening for changes in the registration status
     * of this channel
     */
    private BroadcastReceiver mListener;

    /**
     * Constructor
     *
     * @param context      the application context
     * @param channelName  the name of the opportunistic channel
     */
    @SuppressLint("InlinedApi")
    Registry(Context context, String channelName) {
        mContext = context;
        // The same string is the preference key and the broadcast action. For example,
        // "com.example.app" and "chat" give "com.example.app.registry._chat".
        KEY_SHOULD_REGISTER = context.getPackageName() +
                ".registry._" + channelName;
        // All channels of the app share the "registry" file, with one key per channel name.
        mSharedPrefs =
                context.getSharedPreferences("registry", Context.MODE_PRIVATE);
    }

    /**
     * Checks whether the opportunistic channel should be registered
     *
     * @return true if the channel should be registered
     */
    boolean shouldRegister() {
        // A channel that was never enabled reads as not registered.
        return mSharedPrefs.getBoolean(KEY_SHOULD_REGISTER, false);
    }

    /**
     * Enables the opportunistic channel
     */
    void register() {
        // apply updates the in-memory value at once, so a later shouldRegister() sees it before
        // the broadcast is handled.
        mSharedPrefs.edit().putBoolean(KEY_SHOULD_REGISTER, true).apply();

        // The broadcast tells a running Channel to register or unregister now. The stored flag
        // covers an engine that connects later.
        Intent notifier = new Intent(KEY_SHOULD_REGISTER);
        notifier.setPackage(mContext.getPackageName());
        notifier.putExtra("register", true);
        mContext.sendBroadcast(notifier);
    }

    /**
     * Disables the opportunistic channel
     */
    void unregister() {
        mSharedPrefs.edit().putBoolean(KEY_SHOULD_REGISTER, false).apply();

        Intent notifier = new Intent(KEY_SHOULD_REGISTER);
        notifier.setPackage(mContext.getPackageName());
        notifier.putExtra("register", false);
        mContext.sendBroadcast(notifier);
    }

    /**
     * Listener interface
     */
    interface Listener {
        /**
         * Function to be called when the opportunistic channel becomes enabled
         */
        public void onEnabled();
        /**
         * Function to be called when the opportunistic channel becomes disabled
         */
        public void onDisabled();
    }

    /**
     * Sets the listener to the local registration status
     *
     * @param listener the listener to set
     */
    void startListening(final Listener listener) {
        mListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (KEY_SHOULD_REGISTER.equals(intent.getAction()) == false) {
                    return;
                }
                // A missing extra is treated as a request to disable.
                boolean register = intent.getBooleanExtra("register", false);
                if (register) {
                    listener.onEnabled();
                } else {
                    listener.onDisabled();
                }
            }
        };
        IntentFilter filter = new IntentFilter(KEY_SHOULD_REGISTER);
        // The export flag exists from API 33. RECEIVER_NOT_EXPORTED stops broadcasts from other
        // apps toggling the registration. Below it, only senders holding this app's signature
        // permission, as in Proxy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mListener, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mListener, filter,
                    mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Unregisters any existing listener
     */
    void stopListening() {
        // Calling this again, or without startListening, does nothing.
        if (mListener != null) {
            mContext.unregisterReceiver(mListener);
            mListener = null;
        }
    }
}
