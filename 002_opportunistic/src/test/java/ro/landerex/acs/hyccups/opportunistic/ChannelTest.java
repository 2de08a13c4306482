package ro.landerex.acs.hyccups.opportunistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.bind;
import static ro.landerex.acs.hyccups.opportunistic.RecordingChannel.idle;

import org.junit.Test;

import ro.landerex.acs.hyccups.opportunistic.stubs.Engine;

/**
 * This part's own dissemination, which takes its source from the social id, and the jobs it does
 * alike with 001.
 */
public class ChannelTest extends ChannelCases {

    @Test
    public void disseminateReachesTheEngineFromTheSocialIdWithItsTagsOrNone() throws Exception {
        bind(engine);
        connection.disseminate("news", new String[]{"t1", "t2"});
        connection.disseminate("more news", null);
        idle();

        MessageWrapper message = engine.disseminated.get(0);
        assertEquals("alice", message.from);
        assertEquals(MessageWrapper.DISSEMINATION, message.to);
        assertEquals("news", message.content);
        assertArrayEquals(new String[]{"t1", "t2"}, message.tags);
        // A null tag array reaches the engine as an empty array, not as null.
        assertArrayEquals(new String[0], engine.disseminated.get(1).tags);
    }

    @Test
    public void disseminateWithoutAnySocialInfoSendsNothing() throws Exception {
        // Neither the engine nor the channel gives social information, so there is no sender id
        // and the message is dropped.
        engine = new Engine(null);
        bind(engine);
        connection.disseminate("news", new String[]{"t"});
        idle();

        assertEquals(0, engine.disseminated.size());
    }
}
