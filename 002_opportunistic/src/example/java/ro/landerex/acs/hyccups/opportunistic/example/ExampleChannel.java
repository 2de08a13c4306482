/*
 * Example channel that logs each engine callback to standard output and answers the engine with
 * fixed values: its name, one interest, and one stored message of each kind when asked to
 * pre-fill.
 */
package ro.landerex.acs.hyccups.opportunistic.example;

import java.util.Arrays;
import java.util.List;

import ro.landerex.acs.hyccups.opportunistic.Channel;

/**
 * An app's channel, "chat": it prints what the engine hands it, and pre-fills the engine's queue
 * with one message of each kind.
 */
public class ExampleChannel extends Channel {

    @Override
    public String getName() {
        // Connection finds this channel by this name, so Example's Connection must pass the same
        // "chat".
        return "chat";
    }

    @Override
    public List<String> getInterests() {
        // The only interest is "news", which matches the tag on the stored dissemination below.
        return Arrays.asList("news");
    }

    @Override
    public void onRegistered() {
        System.out.println("channel: registered with the engine");
    }

    @Override
    public void onPeerConnected(String deviceId, String userId) {
        System.out.println("channel: peer connected, device " + deviceId + ", user " + userId);
    }

    @Override
    public void onPeerDisconnected(String deviceId, String userId) {
        System.out.println("channel: peer disconnected, device " + deviceId + ", user " + userId);
    }

    @Override
    public void onMessageReceived(String from, String to, String content, long timestamp) {
        System.out.println("channel: message from " + from + " to " + to + ": " + content);
    }

    @Override
    public void onDisseminationReceived(String from, String content, long timestamp,
                                        String[] tags) {
        System.out.println("channel: dissemination from " + from + " " + Arrays.asList(tags)
                + ": " + content);
    }

    @Override
    public void preFillQueue(int maxForwardMessages, int maxDisseminateMessages) {
        System.out.println("channel: pre-filling " + maxForwardMessages + " forward and "
                + maxDisseminateMessages + " dissemination messages");
        // Both messages come from alice with fixed timestamps; the limits are printed but not
        // applied.
        fillForward("alice", "bob", "stored for bob", 1000L);
        fillDisseminate("alice", "stored news", 2000L, new String[]{"news"});
    }
}
