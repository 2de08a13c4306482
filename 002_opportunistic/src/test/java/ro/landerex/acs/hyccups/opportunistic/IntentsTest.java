/*
 * Checks that makeForward packs the peer and device ids into a forward Intent's extras and names
 * an id provider, which is "Facebook" when none is passed; Robolectric supplies the Android Intent
 * class.
 */
package ro.landerex.acs.hyccups.opportunistic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    @Test
    public void makeForwardFillsTheExtrasWithFacebookAsTheDefaultProvider() {
        Intent intent = Intents.makeForward("peer", "device");
        assertEquals(Intents.ACTION_OPP_FORWARD, intent.getAction());
        assertEquals("peer", intent.getStringExtra(Intents.EXTRA_OPP_PEER_ID));
        assertEquals("device", intent.getStringExtra(Intents.EXTRA_OPP_DEVICE_ID));
        assertEquals("Facebook", intent.getStringExtra(Intents.EXTRA_OPP_ID_PROVIDER));

        // The three-argument form replaces the default provider.
        intent = Intents.makeForward("peer", "device", "Mail");
        assertEquals("Mail", intent.getStringExtra(Intents.EXTRA_OPP_ID_PROVIDER));
    }
}
