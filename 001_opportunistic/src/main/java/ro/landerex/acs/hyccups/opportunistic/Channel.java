package ro.landerex.acs.hyccups.opportunistic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

/**
 * Base service for a channel: the engine binds to it as IHost, and it relays the engine's calls to
 * the subclass and the app's proxy and registry broadcasts to the engine.
 */
public abstract class Channel extends Service implements
		Registry.Listener, Proxy.Listener {

	private Proxy mProxy;
	private Registry mRegistry;
	private IEngine mEngine = null;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// The name becomes part of the proxy broadcast action and the registry key, so a null or
		// empty name is rejected before either is built.
		if(getName() == null) {
			throw new IllegalStateException("Channel name cannot be null");
		}
		
		if("".equals(getName())) {
			throw new IllegalStateException("Channel name cannot be empty");
		}
		
		mProxy = new Proxy(this, getName());
		mProxy.register(this);
		
		// The registry is created only when custom social information is supplied here; setup and
		// onDestroy use it only if it was.
		if(useCustomSocialInfo()) {
			mRegistry = new Registry(this, getName());
			mRegistry.startListening(this);
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		if(mRegistry != null) {
			mRegistry.stopListening();
		}
		mProxy.unregister();
		
	}
	
	@Override
	public IBinder onBind(final Intent bind) {
		
		return new IHost.Stub() {
			
			@Override
			public void setup(IEngine engine) throws RemoteException {
				
				// Stored before registering so the registry and proxy callbacks can reach the
				// engine from now on.
				mEngine = engine;
				
				// Without custom social info the channel registers on every setup. With it, the
				// channel registers only if the stored flag is true, or if the info came after
				// onCreate and so no registry was created.
				if(!useCustomSocialInfo() || mRegistry == null || mRegistry.shouldRegister()) {

					mEngine.register(mChannel);
				}
				
			}
			
		};
		
	}
	
	/* Registry.Listener methods */

	/**
	 * Called when the {@link Registry} broadcasts that this channel should be
	 * registered; registers the channel with the engine, if one is bound.
	 */
	@Override
	public final void onEnabled() {
		
		try {
			if(mEngine != null) {
				mEngine.register(mChannel);
			}
		} catch (RemoteException e) {
			// An engine that fails a remote call is reported to the subclass as a disconnect.
			onDisconnected("ENGINE_FAILED");
		}
		
	}

	/**
	 * Called when the {@link Registry} broadcasts that this channel should be
	 * unregistered; unregisters the channel from the engine, if one is bound.
	 */
	@Override
	public final void onDisabled() {
		
		try {
			if(mEngine != null) {
				mEngine.unregister(mChannel);
			}
		} catch (RemoteException e) {
			onDisconnected("ENGINE_FAILED");
		}
		
	}
	
	/* Proxy.Listener methods */
	
	/**
	 * Hands a forwarding request to the engine, using the user id from the
	 * social information as the sender. A warning is logged if
	 * {@code destination} is not among the user's friends.
	 * 
	 * @param destination The intended user for this message.
	 * @param content The content of the forwarded message.
	 */
	@Override
	public final void onForward(String destination, String content) {
		
		try {
			if(mEngine != null) {
				
				// Custom social info takes priority and the engine's copy is the fallback. If
				// neither is available, the message is dropped and only an error is logged.
				SocialInfo info = getSocialInfo();
				if(info == null) {
					info = mEngine.getSocialInfo(mChannel);
					
					if(info == null) {
						Log.e(TAG, "Cannot retrieve social information from engine");
						return;
					}
				}

				String from = info.getId();
				// A destination outside the friend list is still forwarded; it only produces a
				// warning.
				if(!info.getFriends().contains(destination)) {
					Log.w(TAG, "Weird destination: " + destination + " not a friend");
				}
				
				mEngine.forward(mChannel, MessageWrapper.createForwarding(from, destination, content));
			}

		} catch (RemoteException e) {
			onDisconnected("ENGINE_FAILED");
		}
		
	}
	
	/**
	 * Hands a dissemination request to the engine.
	 * 
	 * @param source The source of the content.
	 * @param content The content of the disseminated message.
	 * @param tags The tags of the message; {@code null} is treated as no tags.
	 */
	@Override
	public final void onDisseminate(String source, String content, String[] tags) {
		
		// The engine always receives a non-null tag array.
		if(tags == null)
			tags = new String[0];
		
		try {
			if(mEngine != null) {
				mEngine.disseminate(mChannel, MessageWrapper.createDissemination(source, content, tags));
			}

		} catch (RemoteException e) {
			onDisconnected("ENGINE_FAILED");
		}
	}
	
	@Override
	public void onInterestsChanged() {
		
		try {
			if(mEngine != null) {
				mEngine.notifyInterestsChanged(mChannel);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onFriendsChanged() {

		try {
			if(mEngine != null) {
				mEngine.notifyFriendsChanged(mChannel);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	public abstract String getName();
	public abstract List<String> getInterests();
	
	/**
	 * One stub instance identifies this channel in every engine call and routes the engine's
	 * callbacks back to this service.
	 */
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
		public void onDisconnected(String error) throws RemoteException {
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
		public void onMessageReceived(MessageWrapper message) throws RemoteException {
			Channel.this.onMessageReceived(message);
		}

		@Override
		public void onDisseminationReceived(MessageWrapper message) throws RemoteException {
			Channel.this.onDisseminationReceived(message);
		}
		
		@Override
		public void preFill(int maxForwardMessages, int maxDisseminateMessages)
				throws RemoteException {
			
			Channel.this.preFill(maxForwardMessages, maxDisseminateMessages);
		}
		
	};
	
	private final String TAG = "Channel::" + getName();

	/**
	 * Override to supply custom social information. When this returns
	 * {@code null} (the default), the social information is requested from
	 * the engine instead.
	 * 
	 * @return Your current {@link SocialInfo} representation, or {@code null}.
	 */
	public SocialInfo getSocialInfo() {
		// Returning null here makes useCustomSocialInfo false, which disables the registry
		// entirely.
		return null;
	}

	/**
	 * @return true if using custom social information, false otherwise.
	 */
	private boolean useCustomSocialInfo() {
		// getSocialInfo is called again on each check, so an override that may build a new object
		// pays that cost every time.
		return getSocialInfo() != null;
	}

	/**
	 * Called by the engine once the channel has been registered.
	 */
	public void onRegistered() {
		Log.i(TAG, "onRegistered()");
	}
	
	/**
	 * Called when the channel has been disconnected.
	 * 
	 * @param error The error that caused this disconnect.
	 */
	public void onDisconnected(String error) {
		Log.e(TAG, "onDisconnected(" + error + ")");
	}
	
	/**
	 * Called when a peer has connected.
	 * 
	 * @param deviceId The identifier of the connecting device.
	 * @param userId The identifier of the user on the connecting device.
	 */
	abstract public void onPeerConnected(String deviceId, String userId);

	private void onPeerConnected(Peer peer) {
		
		onPeerConnected(peer.getDeviceId(), peer.getUserId());
	}

	/**
	 * Called when a peer has disconnected.
	 */
	abstract public void onPeerDisconnected(String deviceId, String userId);

	private void onPeerDisconnected(Peer peer) {
		
		onPeerDisconnected(peer.getDeviceId(), peer.getUserId());
	}
	
	abstract public void onMessageReceived(String from, String to, String content, long timestamp);
	
	private void onMessageReceived(MessageWrapper message) {
		
		onMessageReceived(message.from, message.to, message.content, message.timestamp);
	}

	abstract public void onDisseminationReceived(String from, String content, long timestamp, String[] tags);
	
	private void onDisseminationReceived(MessageWrapper message) {
		
		onDisseminationReceived(message.from, message.content, message.timestamp, message.tags);
	}
	
	/**
	 * The fill-finished notification is sent only when preFillQueue returns normally. Any
	 * exception is logged and the notification is skipped.
	 */
	private void preFill(int maxForwardMessages, int maxDisseminateMessages) {
		
		try {
			
			preFillQueue(maxForwardMessages, maxDisseminateMessages);
			
			mEngine.notifyFillFinished(mChannel);
			
		} catch(Exception e) {
			
			Log.e(TAG, "Exception when pre-filling", e);
		}
	}

	/**
	 * The default adds nothing, so the engine is told the fill finished with no queued messages.
	 */
	public void preFillQueue(int maxForwardMessages, int maxDisseminateMessages) { }
	
	public boolean fillForward(String source, String destination, String content, long timestamp) {
		
		try {
			MessageWrapper message = MessageWrapper.createForwarding(source, destination, content);
			// Set after creation, so the caller's timestamp is the one the engine receives.
			message.timestamp = timestamp;
			
			mEngine.fill(mChannel, message);
			
			return true;
			
		} catch (RemoteException e) {
			e.printStackTrace();
			
			// A failed remote call returns false instead of propagating, so callers can stop
			// filling.
			return false;
		}

	}
	
	public boolean fillDisseminate(String source, String content, long timestamp, String[] tags) {
		
		try {
			MessageWrapper message = MessageWrapper.createDissemination(source, content, tags);
			message.timestamp = timestamp;
			
			mEngine.fill(mChannel, message);
			
			return true;
			
		} catch (RemoteException e) {
			e.printStackTrace();
			
			return false;
		}

	}
	
}
