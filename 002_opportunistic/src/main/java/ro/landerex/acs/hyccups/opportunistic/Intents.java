/*
 * Builds the broadcast Intent that asks for a forward to a peer, named by peer id, device id and
 * the id provider that issued the peer id. The two makeForward overloads differ only in the
 * provider extra, which the short form fills with DEFAULT_OPP_ID_PROVIDER.
 */
package ro.landerex.acs.hyccups.opportunistic;

import android.content.Intent;

public abstract class Intents {

    public static final String ACTION_OPP_FORWARD =
            "ro.landerex.acs.hyccups.opportunistic.intent.ACTION_OPP_FORWARD";

    public static final String EXTRA_OPP_PEER_ID =
            "ro.landerex.acs.hyccups.opportunistic.intent.EXTRA_OPP_PEER_ID";

    public static final String EXTRA_OPP_DEVICE_ID =
            "ro.landerex.acs.hyccups.opportunistic.intent.EXTRA_OPP_DEVICE_ID";

    public static final String EXTRA_OPP_ID_PROVIDER =
            "ro.landerex.acs.hyccups.opportunistic.intent.EXTRA_OPP_ID_PROVIDER";

    public static final String DEFAULT_OPP_ID_PROVIDER = "Facebook";

    /**
     * With the class abstract and this constructor private, it is never instantiated; every member
     * is static.
     */
    private Intents () {
        // no construction
    }

    public static Intent makeForward(String peerId, String deviceId) {
        Intent i = new Intent(ACTION_OPP_FORWARD);
        i.putExtra(EXTRA_OPP_PEER_ID, peerId);
        i.putExtra(EXTRA_OPP_DEVICE_ID, deviceId);
        i.putExtra(EXTRA_OPP_ID_PROVIDER, DEFAULT_OPP_ID_PROVIDER);
        return i;
    }

    public static Intent makeForward(String peerId, String deviceId, String idProvider) {
        Intent i = new Intent(ACTION_OPP_FORWARD);
        i.putExtra(EXTRA_OPP_PEER_ID, peerId);
        i.putExtra(EXTRA_OPP_DEVICE_ID, deviceId);
        i.putExtra(EXTRA_OPP_ID_PROVIDER, idProvider);
        return i;
    }
}
