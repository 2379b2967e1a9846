/*
 * Submits host requests on keys a and b and checks, tick by tick, which of them have run, using
 * the list to record the order they ran in.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

import trc.core.net.RequestLimiter;

/** Job 8: the host runs each key once a tick; repeats wait for the drain, even those a queued request submits. */
class RequestLimiterTest {
    @Test
    void aQueuedHostRequestMaySubmitItsKeyAgain() {
        TestGame.gameDir(RequestLimiterTest.class);
        TestGame game = TestGame.withClient(false);
        ServerPlayer host = game.server.getPlayerList().getPlayerByName(TestGame.HOST);
        List<String> ran = new ArrayList<>();

        RequestLimiter.submit(game.server, host, "a", () -> ran.add("a1"));
        RequestLimiter.submit(game.server, host, "a", () -> {
            ran.add("a2");
            RequestLimiter.submit(game.server, host, "a", () -> ran.add("a3"));
        });
        RequestLimiter.submit(game.server, host, "b", () -> ran.add("b1"));
        RequestLimiter.submit(game.server, host, "b", () -> ran.add("b2"));
        // The first request for each key runs at once; each repeat is held.
        assertEquals(List.of("a1", "b1"), ran);

        game.tick(1);
        // One tick drains one held request per key; a2 submits a3 while it runs, so a3 waits.
        assertEquals(List.of("a1", "b1", "a2", "b2"), ran);
        game.tick(1);
        // a3 runs only on the following tick.
        assertEquals(List.of("a1", "b1", "a2", "b2", "a3"), ran);
    }
}
