/*
 * Drives the binder interfaces through their Proxy and onTransact paths inside one process by
 * wrapping each real binder so it has no local interface. setUp binds RecordingChannel, wraps its
 * IHost and the test Engine, and calls setup, after which the channel has registered. One test
 * sends Connection calls and a pre-fill through the engine Proxy and checks what the engine got;
 * the other calls IChannel methods through a channel Proxy and checks what the channel recorded.
 */
package ro.landerex.acs.hyccups.opportunistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * IHost, IEngine and IChannel as they cross processes: through their Proxy, a Parcel, and the
 * Stub's onTransact.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
    private final Engine engine = new Engine(new SocialInfo("alice", Arrays.asList("bob")));
    private RecordingChannel channel;

    /** A binder in another process: it has no local interface, and each call is parcelled. */
    private static IBinder remote(final Binder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null makes asInterface wrap this binder in a Proxy.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Binder.transact hands the same Parcels to the real Stub's onTransact, so every
                // argument is written and read as across processes.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        RecordingChannel.reset();
        channel = Robolectric.buildService(RecordingChannel.class).create().get();
        IHost host = IHost.Stub.asInterface(remote((Binder) channel.onBind(new Intent())));
        IEngine engineProxy = IEngine.Stub.asInterface(remote(engine));
        // Neither handle may be the Stub itself, or the calls would bypass the Parcel.
        assertFalse(host instanceof Binder);
        assertFalse(engineProxy instanceof Binder);

        host.setup(engineProxy);
    }

    @Test
    public void theChannelReachesTheEngineThroughTheProxy() throws Exception {
        assertEquals(Arrays.asList("registered"), channel.calls);

        Connection connection = new Connection(RuntimeEnvironment.getApplication(), "chat");
        connection.forward("bob", "hello");
        connection.disseminate("news", new String[]{"t"});
        connection.notifyInterestsChanged();
        connection.notifyFriendsChanged();
        RecordingChannel.idle();
        engine.channel.preFill(1, 1);

        // Fields print as sender, receiver, content, timestamp and tags: the sender is the
        // engine's user alice, and absent tags arrive as an empty list.
        assertEquals("[alice, bob, hello, " + engine.forwarded.get(0).timestamp + ", []]",
                engine.forwarded.get(0).toString());
        assertEquals("alice", engine.disseminated.get(0).from);
        assertArrayEquals(new String[]{"t"}, engine.disseminated.get(0).tags);
        assertEquals(1, engine.interestsChanged);
        assertEquals(1, engine.friendsChanged);
        assertEquals("[[alice, bob, queued, 5, []], [alice, #, news, 6, [t]]]",
                engine.filled.toString());
        assertEquals(1, engine.fillsFinished);

        // A fresh Proxy, so the channel crosses as a binder once more; the engine clears its
        // channel on unregister.
        IEngine.Stub.asInterface(remote(engine)).unregister(engine.channel);
        assertNull(engine.channel);
    }

    @Test
    public void theEngineReachesTheChannelThroughTheProxy() throws Exception {
        // engine.channel arrived through the engine Proxy and asInterface returned the channel's
        // own Stub, so it is a Binder; wrapping it forces these calls through a Proxy.
        IChannel remote = IChannel.Stub.asInterface(remote((Binder) engine.channel.asBinder()));
        assertFalse(remote instanceof Binder);

        assertEquals("chat", remote.getName());
        assertEquals(Arrays.asList("news"), remote.getInterests());
        assertNull(remote.getSocialInfo());
        remote.onRegistered();
        RecordingChannel.callUnpacked(remote);
        remote.preFill(2, 3);

        // Entry 0 is the registration from setUp, so the explicit onRegistered is entry 1.
        assertEquals("registered", channel.calls.get(1));
        assertEquals(RecordingChannel.UNPACKED, channel.calls.subList(2, 7));
        assertEquals("preFill 2 3", channel.calls.get(7));
    }
}
