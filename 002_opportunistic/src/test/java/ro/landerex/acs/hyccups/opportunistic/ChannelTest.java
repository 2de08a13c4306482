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

import java.util.Arrays;

import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * The app's Connection sends, the bound channel relays to the engine's stand-in; the engine calls
 * the channel's IChannel, the subclass receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private Engine engine = new Engine(new SocialInfo("alice", Arrays.asList("bob")));
    private Connection connection;

    @Before
    public void setUp() {
        RecordingChannel.reset();
        connection = new Connection(RuntimeEnvironment.getApplication(), "chat");
    }

    @Test
    public void bindRegistersWithTheEngine() throws Exception {
        RecordingChannel channel = bind(engine).get();

        assertEquals("chat", engine.channel.getName());
        assertEquals(Arrays.asList("registered"), channel.calls);
    }

    @Test
    public void bindWithCustomSocialInfoRegistersOnlyOnceTheFlagIsStored() throws Exception {
        RecordingChannel.socialInfo = new SocialInfo("carol", Arrays.asList("dave"));
        bind(engine).destroy();
        assertNull(engine.channel);

        connection.register();
        idle();
        bind(engine);
        assertNotNull(engine.channel);
    }

    @Test
    public void registerAndUnregisterReachTheEngineAtOnce() throws Exception {
        RecordingChannel.socialInfo = new SocialInfo("carol", Arrays.asList("dave"));
        RecordingChannel channel = bind(engine).get();

        connection.register();
        idle();
        assertEquals(Arrays.asList("registered"), channel.calls);

        connection.unregister();
        idle();
        assertNull(engine.channel);
    }

    @Test
    public void forwardReachesTheEngineFromTheEnginesSocialId() throws Exception {
        bind(engine);
        connection.forward("bob", "hello");
        idle();

        MessageWrapper message = engine.forwarded.get(0);
        assertEquals("alice", message.from);
        assertEquals("bob", message.to);
        assertEquals("hello", message.content);
    }

    @Test
    public void forwardTakesTheChannelsSocialIdAndStillSendsToANonFriend() throws Exception {
        RecordingChannel.socialInfo = new SocialInfo("carol", Arrays.asList("dave"));
        bind(engine);
        connection.forward("erin", "hello");
        idle();

        assertEquals("carol", engine.forwarded.get(0).from);
        assertEquals("erin", engine.forwarded.get(0).to);
    }

    @Test
    public void withoutAnySocialInfoNothingIsSent() throws Exception {
        engine = new Engine(null);
        bind(engine);
        connection.forward("bob", "hello");
        connection.disseminate("news", new String[]{"t"});
        idle();

        assertEquals(0, engine.forwarded.size());
        assertEquals(0, engine.disseminated.size());
    }

    @Test
    public void forwardRejectsANullDestinationOrContent() {
        assertThrows(IllegalArgumentException.class, () -> connection.forward(null, "hello"));
        assertThrows(IllegalArgumentException.class, () -> connection.forward("bob", null));
    }

    @Test
    public void disseminateReachesTheEngineWithItsTagsOrNone() throws Exception {
        bind(engine);
        connection.disseminate("news", new String[]{"t1", "t2"});
        connection.disseminate("more news", null);
        idle();

        MessageWrapper message = engine.disseminated.get(0);
        assertEquals("alice", message.from);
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
        RecordingChannel channel = bind(engine).get();
        IChannel remote = engine.channel;

        assertEquals(Arrays.asList("news"), remote.getInterests());
        assertNull(remote.getSocialInfo());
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
    public void preFillFillsTheQueueThenNotifies() throws Exception {
        RecordingChannel channel = bind(engine).get();
        engine.channel.preFill(3, 4);

        assertEquals("preFill 3 4", channel.calls.get(1));
        assertEquals("bob", engine.filled.get(0).to);
        assertEquals(5L, engine.filled.get(0).timestamp);
        assertEquals(MessageWrapper.DISSEMINATION, engine.filled.get(1).to);
        assertEquals(6L, engine.filled.get(1).timestamp);
        assertEquals(1, engine.fillsFinished);
    }

    @Test
    public void aFailingPreFillSkipsTheNotification() throws Exception {
        RecordingChannel.preFillFailure = new IllegalStateException("full");
        bind(engine);
        engine.channel.preFill(3, 4);

        assertEquals(0, engine.fillsFinished);
    }

    @Test
    public void onCreateRejectsANullOrEmptyName() {
        RecordingChannel.name = null;
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildService(RecordingChannel.class).create());
        RecordingChannel.name = "";
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildService(RecordingChannel.class).create());
    }

    @Test
    public void afterOnDestroyNoRequestReachesTheChannel() throws Exception {
        RecordingChannel.socialInfo = new SocialInfo("carol", Arrays.asList("dave"));
        bind(engine).destroy();
        connection.register();
        connection.forward("bob", "hello");
        idle();

        assertNull(engine.channel);
        assertEquals(0, engine.forwarded.size());
    }
}
