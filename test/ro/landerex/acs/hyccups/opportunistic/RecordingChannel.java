/*
 * Defines a test channel that takes its name, social info and any preFill failure from static
 * fields, because Robolectric builds the service through its no-argument constructor. It records
 * each engine callback as a string in calls. bind() creates the service and hands its binder to
 * the Engine stub, callUnpacked() drives the callbacks that take a Peer or MessageWrapper, and
 * idle() delivers the Connection's broadcasts. The statics persist between tests, so reset() must
 * run before each one.
 */
package ro.landerex.acs.hyccups.opportunistic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * A channel as an app writes one, set up through the static fields (Robolectric builds it with
 * no arguments), that records every call from the engine. Both parts' tests build it on their
 * own Channel.
 */
public class RecordingChannel extends Channel {
    static String name;
    static SocialInfo socialInfo;
    static RuntimeException preFillFailure;

    /**
     * This list is kept per instance, so each bound service starts with an empty record.
     */
    final List<String> calls = new ArrayList<>();

    static void reset() {
        // The default name matches the "chat" that ChannelCases gives its Connection.
        name = "chat";
        socialInfo = null;
        preFillFailure = null;
    }

    /** The engine binds the channel service and hands it its interface. */
    static ServiceController<RecordingChannel> bind(Engine engine) throws Exception {
        ServiceController<RecordingChannel> service =
                Robolectric.buildService(RecordingChannel.class).create();
        // create() has already run onCreate, so onBind sees the static setup; the binder goes to
        // the engine stub, which passes itself to the channel service through IHost.setup.
        engine.connect(service.get().onBind(new Intent()));
        return service;
    }

    /** What the channel records of the engine's calls in {@link #callUnpacked(IChannel)}. */
    static final List<String> UNPACKED = Arrays.asList("disconnected GONE",
            "connected device bob", "disconnected device bob", "message bob alice hi 7",
            "dissemination bob news 8 [t]");

    /** The engine's calls whose Peer or MessageWrapper the channel unpacks. */
    static void callUnpacked(IChannel channel) throws RemoteException {
        channel.onDisconnected("GONE");
        channel.onPeerConnected(new Peer("device", "bob"));
        channel.onPeerDisconnected(new Peer("device", "bob"));
        MessageWrapper message = MessageWrapper.createForwarding("bob", "alice", "hi");
        // Timestamps are set by hand so the recorded strings are fixed: this forwarding from "bob"
        // to "alice" records as "message bob alice hi 7".
        message.timestamp = 7L;
        channel.onMessageReceived(message);
        message = MessageWrapper.createDissemination("bob", "news", "t");
        message.timestamp = 8L;
        channel.onDisseminationReceived(message);
    }

    /** Delivers the broadcasts sent so far. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getInterests() {
        return Arrays.asList("news");
    }

    @Override
    public SocialInfo getSocialInfo() {
        return socialInfo;
    }

    @Override
    public void onRegistered() {
        calls.add("registered");
    }

    @Override
    public void onDisconnected(String error) {
        calls.add("disconnected " + error);
    }

    @Override
    public void onPeerConnected(String deviceId, String userId) {
        calls.add("connected " + deviceId + " " + userId);
    }

    @Override
    public void onPeerDisconnected(String deviceId, String userId) {
        calls.add("disconnected " + deviceId + " " + userId);
    }

    @Override
    public void onMessageReceived(String from, String to, String content, long timestamp) {
        calls.add("message " + from + " " + to + " " + content + " " + timestamp);
    }

    @Override
    public void onDisseminationReceived(String from, String content, long timestamp,
                                        String[] tags) {
        calls.add("dissemination " + from + " " + content + " " + timestamp + " "
                + Arrays.asList(tags));
    }

    @Override
    public void preFillQueue(int maxForwardMessages, int maxDisseminateMessages) {
        calls.add("preFill " + maxForwardMessages + " " + maxDisseminateMessages);
        // The call is recorded before the failure is thrown, so a test can still see that preFill
        // arrived.
        if (preFillFailure != null) {
            throw preFillFailure;
        }
        // One forwarding and one dissemination, which ChannelCases checks against Engine.filled.
        fillForward("alice", "bob", "queued", 5L);
        fillDisseminate("alice", "news", 6L, new String[]{"t"});
    }
}
