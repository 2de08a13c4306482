/*
 * Runs the whole channel protocol once inside Robolectric and prints each step. The engine binds
 * ExampleChannel and registers it, and the app forwards, disseminates and reports interest and
 * friend changes through a Connection named "chat". Then the engine delivers a peer's arrival, a
 * message, a dissemination and the peer's departure, and asks the channel to pre-fill its queue.
 * The engine records what reaches it in lists and counters, which run prints after each phase.
 */
package ro.landerex.acs.hyccups.opportunistic.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import ro.landerex.acs.hyccups.opportunistic.Connection;
import ro.landerex.acs.hyccups.opportunistic.MessageWrapper;
import ro.landerex.acs.hyccups.opportunistic.Peer;
import ro.landerex.acs.hyccups.opportunistic.SocialInfo;
import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * The example: the engine's stand-in binds ExampleChannel, the app talks to the channel through a
 * Connection, and the engine calls the channel back. Robolectric stands in for Android, so main
 * runs the steps inside its sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // The exit status is 0 only when the run test passes, so a script can check the example's
        // outcome.
        System.exit(JUnitCore.runClasses(Example.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The engine binds the service and hands it its interface.
        ServiceController<ExampleChannel> service =
                Robolectric.buildService(ExampleChannel.class).create();
        // Alice is this device's user; the Connection calls below name no sender, so their
        // messages leave from alice, as BinderTest checks.
        Engine engine = new Engine(new SocialInfo("alice", Arrays.asList("bob")));
        System.out.println("engine: binding the channel service");
        engine.connect(service.get().onBind(new Intent()));

        // The app's own code reaches its channel by name.
        Connection connection = new Connection(RuntimeEnvironment.getApplication(), "chat");
        connection.forward("bob", "hello bob");
        connection.disseminate("a new post", new String[]{"news", "sport"});
        connection.notifyInterestsChanged();
        connection.notifyFriendsChanged();
        // Work posted to Robolectric's main looper by the calls above runs here, before the
        // engine's lists are printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (MessageWrapper message : engine.forwarded) {
            System.out.println("engine: forward " + message);
        }
        for (MessageWrapper message : engine.disseminated) {
            System.out.println("engine: disseminate " + message);
        }
        System.out.println("engine: interests changed " + engine.interestsChanged
                + " time(s), friends changed " + engine.friendsChanged + " time(s)");

        // The engine meets a peer and hands the channel what it received.
        engine.channel.onPeerConnected(new Peer("device-2", "bob"));
        engine.channel.onMessageReceived(
                MessageWrapper.createForwarding("bob", "alice", "hello alice"));
        engine.channel.onDisseminationReceived(
                MessageWrapper.createDissemination("carol", "weather report", "news"));
        engine.channel.onPeerDisconnected(new Peer("device-2", "bob"));

        // The engine's queue is empty: it asks the channel to fill it.
        engine.channel.preFill(10, 10);
        for (MessageWrapper message : engine.filled) {
            System.out.println("engine: filled " + message);
        }
        System.out.println("engine: fill finished " + engine.fillsFinished + " time(s)");

        service.destroy();
    }
}
