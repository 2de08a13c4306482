package ro.landerex.acs.hyccups.opportunistic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

/**
 * Base class for all services which wish to connect and communicate with the
 * opportunistic networking engine.
 * <p>
 * To use this, create a service which extends this class and implements all the
 * abstract methods.
 */
public abstract class Channel extends Service implements Registry.Listener,
        Proxy.Listener {

    /**
     * The engine interface connection to the opportunistic service. It is
     * initialized once the host connects via the {@link IHost#setup(IEngine)}
     * {@link IBinder binder}.
     */
    private IEngine mEngine = null;

    /** Register/Unregister system for configuration changes in the host */
    private Registry mRegistry;

    /** For two-way communication with the pre-configuration module */
    private Proxy mProxy;

    @Override
    public void onCreate() {
        super.onCreate();

        // The name becomes part of the proxy broadcast action and of the registry preference key
        // and broadcast action, so a null or empty name is rejected before either is built.
        if (getName() == null) {
            throw new IllegalStateException("Channel name cannot be null");
        }

        if ("".equals(getName())) {
            throw new IllegalStateException("Channel name cannot be empty");
        }

        // The proxy receiver is always registered, so requests sent through a Connection with the
        // same name from this package reach onForward, onDisseminate and the change notifications.
        mProxy = new Proxy(this, getName());
        mProxy.register(this);

        // mRegistry exists only when getSocialInfo() returned non-null here. onDestroy and setup
        // use it only if it does.
        if (useCustomSocialInfo()) {
            mRegistry = new Registry(this, getName());
            mRegistry.startListening(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRegistry != null) {
            mRegistry.stopListening();
        }
        mProxy.unregister();
    }

    /**
     * This is necessary in order to receive the engine reference from the
     * opportunistic engine.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The engine binds to this service and calls setup with its own interface. Until then
        // mEngine is null and every engine call below is skipped.
        return new IHost.Stub() {
            @Override
            public void setup(IEngine engine) throws RemoteException {
                mEngine = engine;

                // Without custom social info the channel always registers. With it, the channel
                // registers only if Registry.register() has stored the flag, which defaults to
                // false, or if the info came after onCreate and so no registry was created.
                if (!useCustomSocialInfo() || mRegistry == null ||
                        mRegistry.shouldRegister()) {
                    mEngine.register(mChannel);
                }
            }
        };
    }

    /**
     * If the engine has not connected yet, nothing happens here. setup reads the stored flag later
     * and registers then.
     */
    @Override
    public final void onEnabled() {
        try {
            if (mEngine != null) {
                mEngine.register(mChannel);
            }
        } catch (RemoteException e) {
            // A failed remote call is reported to the subclass as a disconnection with the reason
            // "ENGINE_FAILED".
            onDisconnected("ENGINE_FAILED");
        }
    }

    @Override
    public final void onDisabled() {
        try {
            if (mEngine != null) {
                mEngine.unregister(mChannel);
            }
        } catch (RemoteException e) {
            onDisconnected("ENGINE_FAILED");
        }
    }

    @Override
    public final void onForward(String destination, String content) {
        try {
            if (mEngine != null) {
                // The subclass's social info is tried first. The engine's copy is used only when
                // that is null.
                SocialInfo info = getSocialInfo();

                // custom social info failed or inexistent -> fall back to original
                if (info == null) {
                    info = mEngine.getSocialInfo(mChannel);

                    if (info == null) {
                        Log.e(TAG, "Cannot retrieve social information from engine");
                        return;
                    }
                }
                String from = info.getId();

                // This only logs a warning, and the message is still forwarded to a destination
                // outside the friend list.
                if (!info.getFriends().contains(destination)) {
                    Log.w(TAG, "Weird destination: " + destination +
                            " not a friend");
                }

                mEngine.forward(mChannel,
                        MessageWrapper.createForwarding(from, destination, content));
            }
        } catch (RemoteException e) {
            // The request is lost, so the subclass is told as in onEnabled.
            onDisconnected("ENGINE_FAILED");
        }
    }

    @Override
    public final void onDisseminate(String content, String[] tags) {
        // Null tags become an empty array, so the message is always built with a non-null tag
        // list.
        if (tags == null) {
            tags = new String[0];
        }

        try {
            if (mEngine != null) {
                SocialInfo info = getSocialInfo();

                // custom social info failed or inexistent -> fall back to original
                if (info == null) {
                    info = mEngine.getSocialInfo(mChannel);

                    if (info == null) {
                        Log.e(TAG, "Cannot retrieve social information from engine");
                        return;
                    }
                }
                mEngine.disseminate(mChannel,
                        MessageWrapper.createDissemination(info.getId(), content, tags));
            }
        } catch (RemoteException e) {
            onDisconnected("ENGINE_FAILED");
        }
    }

    @Override
    public void onInterestsChanged() {
        try {
            if (mEngine != null) {
                mEngine.notifyInterestsChanged(mChannel);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFriendsChanged() {
        try {
            if (mEngine != null) {
                mEngine.notifyFriendsChanged(mChannel);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The public channel name which other device can subscribe to.
     *
     * @return the channel name
     */
    public abstract String getName();

    /**
     * A list of all the interests one can have in this channel chat.
     *
     * @return a list of tags to disseminate messages to
     */
    public abstract List<String> getInterests();

    /** Interface between the engine and the channel */
    private IChannel mChannel = new IChannel.Stub() {
        @Override
        public String getName() throws RemoteException {
            return Channel.this.getName();
        }

        @Override
        public List<String> getInterests() throws RemoteException {
            return Channel.this.getInterests();
        }

        @Override
        public SocialInfo getSocialInfo() throws RemoteException {
            return Channel.this.getSocialInfo();
        }

        @Override
        public void onRegistered() throws RemoteException {
            Channel.this.onRegistered();
        }

        @Override
        public void onDisconnected(final String error) throws RemoteException {
            Channel.this.onDisconnected(error);
        }

        @Override
        public void onPeerConnected(Peer peer) throws RemoteException {
            Channel.this.onPeerConnected(peer);
        }

        @Override
        public void onPeerDisconnected(Peer peer) throws RemoteException {
            Channel.this.onPeerDisconnected(peer);
        }

        @Override
        public void onMessageReceived(MessageWrapper message)
                throws RemoteException {
            Channel.this.onMessageReceived(message);
        }

        @Override
        public void onDisseminationReceived(MessageWrapper message)
                throws RemoteException {
            Channel.this.onDisseminationReceived(message);
        }

        @Override
        public void preFill(int maxForwardMessages, int maxDisseminateMessages)
                throws RemoteException {
            Channel.this.preFill(maxForwardMessages, maxDisseminateMessages);
        }
    };

    /**
     * This is evaluated while the instance is being constructed, so the tag holds whatever
     * getName() returns at that moment.
     */
    private final String TAG = "Channel::" + getName();

    /**
     * @return {@code null} if the default behavior is desired for social
     *         information, a custom implementation of {@link SocialInfo}
     *         otherwise
     */
    public SocialInfo getSocialInfo() {
        // Returning non-null also switches on Registry-based enable and disable handling in
        // onCreate and setup.
        return null;
    }

    private boolean useCustomSocialInfo() {
        return getSocialInfo() != null;
    }

    /**
     * The channel has been registered in the engine.
     */
    public void onRegistered () {
        Log.i(TAG, "onRegistered()");
    }

    /**
     * Called when the channel was disconnected from the engine.
     *
     * @param error
     *            the reason why we were disconnected
     */
    public void onDisconnected (String error) {
        Log.e(TAG, "onDisconnected(" + error + ")");
    }

    /**
     * These overloads unpack the parcelled Peer and MessageWrapper into plain arguments for the
     * abstract callbacks.
     */
    private void onPeerConnected(Peer peer) {
        onPeerConnected(peer.getDeviceId(), peer.getUserId());
    }

    public abstract void onPeerConnected(String deviceId, String userId);

    private void onPeerDisconnected(Peer peer) {
        onPeerDisconnected(peer.getDeviceId(), peer.getUserId());
    }

    public abstract void onPeerDisconnected(String deviceId,
                                            String userId);

    private void onMessageReceived(MessageWrapper message) {
        onMessageReceived(message.from, message.to, message.content,
                message.timestamp);
    }

    public abstract void onMessageReceived(String from, String to,
                                           String content, long timestamp);

    private void onDisseminationReceived(MessageWrapper message) {
        onDisseminationReceived(message.from, message.content,
                message.timestamp, message.tags);
    }

    public abstract void onDisseminationReceived(String from, String content,
                                                 long timestamp, String[] tags);

    /**
     * The engine can call this only through mChannel, which it receives after setup has set
     * mEngine. notifyFillFinished is sent only if preFillQueue completes without throwing. Any
     * exception, including one from the subclass, is logged and swallowed.
     */
    private void preFill(int maxForwardMessages, int maxDisseminateMessages) {
        try {
            preFillQueue(maxForwardMessages, maxDisseminateMessages);
            mEngine.notifyFillFinished(mChannel);
        } catch (Exception e) {
            Log.e(TAG, "Exception when pre-filling", e);
        }
    }

    /**
     * Entry point for initial empty message queue. Channels which need
     * to populate the message queue with something should implement this
     * method accordingly, using
     * {@link #fillForward(String, String, String, long)} and
     * {@link #fillDisseminate(String, String, long, String[])}. The default
     * implementation does nothing.
     *
     * @param maxForwardMessages max number of forwarding messages to fill the queue with
     * @param maxDisseminateMessages max number of disseminating messages to fill the queue with
     */
    public void preFillQueue(int maxForwardMessages, int maxDisseminateMessages) {
    }

    /**
     * Adds a forwarding message to the engine's queue. Meant to be used from
     * {@link #preFillQueue(int, int)}.
     *
     * @return true if the message was handed to the engine
     */
    public boolean fillForward(String source, String destination,
                               String content, long timestamp) {
        try {
            MessageWrapper message =
                    MessageWrapper.createForwarding(source, destination, content);
            // The given timestamp replaces the current time set by createForwarding.
            message.timestamp = timestamp;

            mEngine.fill(mChannel, message);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds a dissemination message to the engine's queue. Meant to be used
     * from {@link #preFillQueue(int, int)}.
     *
     * @return true if the message was handed to the engine
     */
    public boolean fillDisseminate(String source, String content,
                                   long timestamp, String[] tags) {
        try {
            MessageWrapper message =
                    MessageWrapper.createDissemination(source, content, tags);
            // The given timestamp replaces the current time set by createDissemination.
            message.timestamp = timestamp;

            mEngine.fill(mChannel, message);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
