package ro.landerex.acs.hyccups.opportunistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.bind;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.idle;

import android.content.Intent;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * The jobs that both parts do alike, each run by a part's ChannelTest on its own Channel,
 * Connection, Proxy and Registry: the app's Connection sends, the bound channel relays to the
 * engine's stand-in; the engine calls the channel's IChannel, the subclass receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelCases {
    /** The channel's own social information, for the cases that use it. */
    private static final SocialInfo CUSTOM = new SocialInfo("carol", Arrays.asList("dave"));

    /**
     * Tests that need no social info from either side replace this before binding; "alice" is the
     * sender id messages carry when the channel gives none.
     */
    protected Engine engine = new Engine(new SocialInfo("alice", Arrays.asList("bob")));
    protected Connection connection;

    @Before
    public void setUp() {
        // RecordingChannel keeps its setup in static fields, which outlive a test, so they are
        // reset before each one.
        RecordingChannel.reset();
        connection = new Connection(RuntimeEnvironment.getApplication(), "chat");
    }

    @Test
    public void bindRegistersWithTheEngine() throws Exception {
        // With no channel social info, the channel registers as soon as the engine connects, and
        // Engine.register calls back onRegistered.
        RecordingChannel channel = bind(engine).get();

        assertEquals("chat", engine.channel.getName());
        assertEquals(Arrays.asList("registered"), channel.calls);
    }

    @Test
    public void bindWithCustomSocialInfoRegistersOnlyOnceTheFlagIsStored() throws Exception {
        RecordingChannel.socialInfo = CUSTOM;
        // With the channel's own social info, binding alone does not register it.
        bind(engine).destroy();
        assertNull(engine.channel);

        connection.register();
        idle();
        // A service built after the register request was delivered registers at once, so that
        // request outlives the destroyed instance.
        bind(engine);
        assertNotNull(engine.channel);
    }

    @Test
    public void socialInfoThatComesAfterOnCreateRegistersAndIsDestroyedCleanly() throws Exception {
        ServiceController<RecordingChannel> service =
                Robolectric.buildService(RecordingChannel.class).create();
        // Unlike the case above, the custom info is set only after onCreate has run, and the
        // channel still registers when bound. The destroy below must then finish without throwing.
        RecordingChannel.socialInfo = CUSTOM;
        engine.connect(service.get().onBind(new Intent()));
        assertNotNull(engine.channel);

        service.destroy();
    }

    @Test
    public void belowApi33OnlySendersWithTheAppsPermissionReachTheChannel() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the process, so the finally block
        // restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            RecordingChannel.socialInfo = CUSTOM;
            bind(engine);
            // Sent without the permission, as another app's broadcast would be.
            connection.register();
            connection.forward("bob", "hello");
            idle();
            // Both broadcasts were dropped: the custom info kept bind from registering, and the
            // register request never reached the channel.
            assertNull(engine.channel);
            assertEquals(0, engine.forwarded.size());

            // What the merged manifest gives the app itself.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    RuntimeEnvironment.getApplication().getPackageName()
                            + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
            connection.register();
            connection.forward("bob", "hello");
            idle();
            assertNotNull(engine.channel);
            assertEquals(1, engine.forwarded.size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void registerAndUnregisterReachTheEngineAtOnce() throws Exception {
        RecordingChannel.socialInfo = CUSTOM;
        RecordingChannel channel = bind(engine).get();

        connection.register();
        idle();
        // Only one "registered" is recorded, because bind did not register with custom info and
        // the register request did.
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
        RecordingChannel.socialInfo = CUSTOM;
        bind(engine);
        // Custom info alone leaves the channel unregistered, yet forward still reaches the engine;
        // "erin" is not in CUSTOM's friend list.
        connection.forward("erin", "hello");
        idle();

        assertEquals("carol", engine.forwarded.get(0).from);
        assertEquals("erin", engine.forwarded.get(0).to);
    }

    @Test
    public void forwardWithoutAnySocialInfoSendsNothing() throws Exception {
        engine = new Engine(null);
        bind(engine);
        connection.forward("bob", "hello");
        idle();

        assertEquals(0, engine.forwarded.size());
    }

    @Test
    public void forwardRejectsANullDestinationOrContent() {
        // The checks throw in the caller before anything is sent, so no binding or idle() is
        // needed.
        assertThrows(IllegalArgumentException.class, () -> connection.forward(null, "hello"));
        assertThrows(IllegalArgumentException.class, () -> connection.forward("bob", null));
    }

    @Test
    public void notificationsReachTheEngine() throws Exception {
        bind(engine);
        connection.notifyInterestsChanged();
        connection.notifyFriendsChanged();
        // Repeated notifications are each delivered, not merged: two friend changes count as two.
        connection.notifyFriendsChanged();
        idle();

        assertEquals(1, engine.interestsChanged);
        assertEquals(2, engine.friendsChanged);
    }

    @Test
    public void engineCallsReachTheSubclassUnpacked() throws Exception {
        RecordingChannel channel = bind(engine).get();
        IChannel remote = engine.channel;

        // These return the subclass's values directly; the social info is null after reset().
        assertEquals(Arrays.asList("news"), remote.getInterests());
        assertNull(remote.getSocialInfo());
        RecordingChannel.callUnpacked(remote);

        // The first recorded call is the "registered" from bind, so it is skipped.
        assertEquals(RecordingChannel.UNPACKED, channel.calls.subList(1, channel.calls.size()));
    }

    @Test
    public void preFillFillsTheQueueThenNotifies() throws Exception {
        RecordingChannel channel = bind(engine).get();
        // The engine's call is direct, so fills and the finish notice are recorded without idle().
        // Each wrapper prints as from, to, content, timestamp and tags, and the forwarding one has
        // no tags.
        engine.channel.preFill(3, 4);

        assertEquals("preFill 3 4", channel.calls.get(1));
        assertEquals("[[alice, bob, queued, 5, []], [alice, #, news, 6, [t]]]",
                engine.filled.toString());
        assertEquals(1, engine.fillsFinished);
    }

    @Test
    public void aFailingPreFillSkipsTheNotification() throws Exception {
        RecordingChannel.preFillFailure = new IllegalStateException("full");
        bind(engine);
        // The exception from preFillQueue does not reach this caller, or the test would fail, and
        // the finish notice is skipped.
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
        RecordingChannel.socialInfo = CUSTOM;
        // Requests sent after the service is destroyed are not acted on: nothing registers and
        // nothing is forwarded.
        bind(engine).destroy();
        connection.register();
        connection.forward("bob", "hello");
        idle();

        assertNull(engine.channel);
        assertEquals(0, engine.forwarded.size());
    }
}
