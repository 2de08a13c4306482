package ro.landerex.acs.hyccups.opportunistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.bind;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.idle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * This part's Channel, Connection, Proxy and Registry, where the app names each dissemination's
 * source; the cases that have the same shape as 002's are grouped.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private static final SocialInfo CUSTOM = new SocialInfo("carol", Arrays.asList("dave"));

    private Engine engine = new Engine(new SocialInfo("alice", Arrays.asList("bob")));
    private Connection connection;

    @Before
    public void setUp() {
        RecordingChannel.reset();
        connection = new Connection(RuntimeEnvironment.getApplication(), "chat");
    }

    @Test
    public void bindRegistersAtOnceOrOnceTheFlagIsStored() throws Exception {
        RecordingChannel channel = bind(engine).get();
        assertEquals(Arrays.asList("registered"), channel.calls);

        engine = new Engine(CUSTOM);
        RecordingChannel.socialInfo = CUSTOM;
        bind(engine).destroy();
        assertNull(engine.channel);
        connection.register();
        idle();
        bind(engine);
        assertNotNull(engine.channel);
    }

    @Test
    public void registerAndUnregisterReachTheEngineAtOnce() throws Exception {
        RecordingChannel.socialInfo = CUSTOM;
        bind(engine);
        connection.register();
        idle();
        assertNotNull(engine.channel);

        connection.unregister();
        idle();
        assertNull(engine.channel);
    }

    @Test
    public void forwardSendsFromTheEnginesOrTheChannelsSocialId() throws Exception {
        ServiceController<RecordingChannel> service = bind(engine);
        connection.forward("bob", "hello");
        idle();
        service.destroy();
        RecordingChannel.socialInfo = CUSTOM;
        bind(engine);
        connection.forward("erin", "hi");
        idle();

        assertEquals("[alice, bob, hello, " + engine.forwarded.get(0).timestamp + ", []]",
                engine.forwarded.get(0).toString());
        assertEquals("carol", engine.forwarded.get(1).from);
        assertEquals("erin", engine.forwarded.get(1).to);
    }

    @Test
    public void forwardWithoutSocialInfoOrArgumentsSendsNothing() throws Exception {
        engine = new Engine(null);
        bind(engine);
        connection.forward("bob", "hello");
        idle();
        assertEquals(0, engine.forwarded.size());

        assertThrows(IllegalArgumentException.class, () -> connection.forward(null, "hello"));
        assertThrows(IllegalArgumentException.class, () -> connection.forward("bob", null));
    }

    @Test
    public void disseminateSendsFromTheGivenSourceWithItsTagsOrNone() throws Exception {
        bind(engine);
        connection.disseminate("dave", "news", new String[]{"t1", "t2"});
        connection.disseminate("dave", "more news", null);
        idle();

        MessageWrapper message = engine.disseminated.get(0);
        assertEquals("dave", message.from);
        assertEquals(MessageWrapper.DISSEMINATION, message.to);
        assertEquals("news", message.content);
        assertArrayEquals(new String[]{"t1", "t2"}, message.tags);
        assertArrayEquals(new String[0], engine.disseminated.get(1).tags);
    }

    @Test
    public void notificationsReachTheEngine() throws Exception {
        bind(engine);
        connection.notifyInterestsChanged();
        connection.notifyFriendsChanged();
        connection.notifyFriendsChanged();
        idle();

        assertEquals(1, engine.interestsChanged);
        assertEquals(2, engine.friendsChanged);
    }

    @Test
    public void engineCallsReachTheSubclassUnpacked() throws Exception {
        RecordingChannel.socialInfo = CUSTOM;
        connection.register();
        RecordingChannel channel = bind(engine).get();
        IChannel remote = engine.channel;

        assertEquals("chat", remote.getName());
        assertEquals(Arrays.asList("news"), remote.getInterests());
        assertEquals("carol", remote.getSocialInfo().getId());
        remote.onDisconnected("GONE");
        remote.onPeerConnected(new Peer("device", "bob"));
        remote.onPeerDisconnected(new Peer("device", "bob"));
        MessageWrapper message = MessageWrapper.createForwarding("bob", "alice", "hi");
        message.timestamp = 7L;
        remote.onMessageReceived(message);
        message = MessageWrapper.createDissemination("bob", "news", "t");
        message.timestamp = 8L;
        remote.onDisseminationReceived(message);

        assertEquals(Arrays.asList("registered", "disconnected GONE", "connected device bob",
                "disconnected device bob", "message bob alice hi 7", "dissemination bob news 8 [t]"),
                channel.calls);
    }

    @Test
    public void preFillFillsTheQueueThenNotifiesUnlessItFails() throws Exception {
        RecordingChannel channel = bind(engine).get();
        engine.channel.preFill(3, 4);

        assertEquals("preFill 3 4", channel.calls.get(1));
        assertEquals("bob", engine.filled.get(0).to);
        assertEquals(5L, engine.filled.get(0).timestamp);
        assertEquals(MessageWrapper.DISSEMINATION, engine.filled.get(1).to);
        assertEquals(6L, engine.filled.get(1).timestamp);
        assertEquals(1, engine.fillsFinished);

        RecordingChannel.preFillFailure = new IllegalStateException("full");
        engine.channel.preFill(3, 4);
        assertEquals(1, engine.fillsFinished);
    }

    @Test
    public void onCreateRejectsANullOrEmptyNameAndOnDestroyStopsRequests() throws Exception {
        RecordingChannel.socialInfo = CUSTOM;
        bind(engine).destroy();
        connection.register();
        connection.forward("bob", "hello");
        idle();
        assertNull(engine.channel);
        assertEquals(0, engine.forwarded.size());

        RecordingChannel.name = null;
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildService(RecordingChannel.class).create());
        RecordingChannel.name = "";
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildService(RecordingChannel.class).create());
    }
}
