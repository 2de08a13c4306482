/*
 * A stand-in for the opportunistic networking engine, the host program that binds a channel
 * service. The real engine is another app and can't be had here: this one only keeps what a
 * channel hands it, for the tests and the example to read, and calls the channel back where the
 * engine would.
 */
package ro.landerex.acs.hyccups.opportunistic.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import ro.landerex.acs.hyccups.opportunistic.IChannel;
import ro.landerex.acs.hyccups.opportunistic.IEngine;
import ro.landerex.acs.hyccups.opportunistic.IHost;
import ro.landerex.acs.hyccups.opportunistic.MessageWrapper;
import ro.landerex.acs.hyccups.opportunistic.SocialInfo;

public class Engine extends IEngine.Stub {
    /** This device's social information, as the engine knows it. */
    private final SocialInfo mSocialInfo;

    /** The registered channel, or null. */
    public IChannel channel;

    public final List<MessageWrapper> forwarded = new ArrayList<>();
    public final List<MessageWrapper> disseminated = new ArrayList<>();
    public final List<MessageWrapper> filled = new ArrayList<>();

    public int interestsChanged;
    public int friendsChanged;
    public int fillsFinished;

    public Engine(SocialInfo socialInfo) {
        mSocialInfo = socialInfo;
    }

    /**
     * Hands this engine to the channel service whose binder the engine got when it bound it.
     */
    public void connect(IBinder binder) throws RemoteException {
        IHost.Stub.asInterface(binder).setup(this);
    }

    @Override
    public void register(IChannel channel) throws RemoteException {
        this.channel = channel;
        channel.onRegistered();
    }

    @Override
    public void unregister(IChannel channel) {
        this.channel = null;
    }

    @Override
    public SocialInfo getSocialInfo(IChannel channel) {
        return mSocialInfo;
    }

    @Override
    public void forward(IChannel channel, MessageWrapper message) {
        forwarded.add(message);
    }

    @Override
    public void disseminate(IChannel channel, MessageWrapper message) {
        disseminated.add(message);
    }

    @Override
    public void notifyInterestsChanged(IChannel channel) {
        interestsChanged++;
    }

    @Override
    public void notifyFriendsChanged(IChannel channel) {
        friendsChanged++;
    }

    @Override
    public void fill(IChannel channel, MessageWrapper message) {
        filled.add(message);
    }

    @Override
    public void notifyFillFinished(IChannel channel) {
        fillsFinished++;
    }
}
