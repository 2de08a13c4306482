/*
 * Checks that a disseminate call naming its own source reaches the engine from that source,
 * addressed to MessageWrapper.DISSEMINATION, with its content and tags as given.
 */
package ro.landerex.acs.hyccups.opportunistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.bind;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.idle;

import org.junit.Test;

import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * This part's own dissemination, where the app names the source, and the jobs it does alike with
 * 002.
 */
public class ChannelTest extends ChannelCases {

    @Test
    public void disseminateSendsFromTheGivenSourceWithItsTagsOrNone() throws Exception {
        // No social info is needed: the source is the app's.
        engine = new Engine(null);
        bind(engine);
        connection.disseminate("dave", "news", new String[]{"t1", "t2"});
        connection.disseminate("dave", "more news", null);
        idle();

        // Messages are read in call order: index 0 is the tagged one and index 1 the one sent with
        // null tags.
        MessageWrapper message = engine.disseminated.get(0);
        assertEquals("dave", message.from);
        assertEquals(MessageWrapper.DISSEMINATION, message.to);
        assertEquals("news", message.content);
        assertArrayEquals(new String[]{"t1", "t2"}, message.tags);
        // The second call passed null tags, yet the engine must receive an empty array, so the
        // engine side gets an array in both cases.
        assertArrayEquals(new String[0], engine.disseminated.get(1).tags);
    }
}
