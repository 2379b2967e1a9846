package trc.core.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.TRCLog;
import trc.core.settings.SettingsAudit;

/**
 * Limits how often each player's requests run.
 *
 * <ul>
 * <li>Host — each key runs at most once per tick; repeats wait in the queue, where a newer request with the
 * same key replaces the older one.</li>
 * <li>Other players — at most one request per tick, and none ahead of the ones already queued.</li>
 * </ul>
 *
 * <p>At most {@link #MAX_QUEUED} distinct keys wait per player; further ones are dropped.
 */
public final class RequestLimiter
{
    private static final int MAX_QUEUED = 64;

    /**
     * Per-player limiter state.
     */
    private static final class State
    {
        /** Whether the player is the singleplayer host, refreshed on every submit. */
        boolean host;
        /**
         * -1 never equals a server tick count, so the first request always runs.
         */
        int lastTick = -1;
        int keysTick = -1;
        final Set<String> keysThisTick = new HashSet<>();
        /** Insertion-ordered, overwritten by newer requests with the same key. */
        final LinkedHashMap<String, Runnable> queued = new LinkedHashMap<>();
        boolean overflowLogged;

        /**
         * Lazily resets the per-tick key set the first time a tick is seen.
         */
        void beginKeyTick(int tick)
        {
            if (keysTick == tick)
                return;
            keysTick = tick;
            keysThisTick.clear();
        }
    }

    private static final Map<UUID, State> players = new HashMap<>();

    /**
     * Runs the request now, or queues it for a later tick.
     *
     * @param key identifies the request; for the host, each key runs at most once per tick. A queued request
     *            is replaced by a newer one with the same key.
     */
    public static void submit(@NotNull MinecraftServer server, @NotNull ServerPlayer player, @NotNull String key, @NotNull Runnable request)
    {
        State state = players.computeIfAbsent(player.getUUID(), id -> new State());
        // Host status is re-read each submit, so a player's rule set follows changes in ownership.
        state.host = server.isSingleplayerOwner(player.nameAndId());

        int tick = server.getTickCount();

        if (state.host)
        {
            state.beginKeyTick(tick);

            // A key that ran this tick or is already waiting falls through and is queued, so it
            // keeps its order behind the pending one.
            if (!state.keysThisTick.contains(key) && !state.queued.containsKey(key))
            {
                state.keysThisTick.add(key);
                request.run();
                return;
            }
        }
        // others: one request per tick, none ahead of the queue
        else if (state.queued.isEmpty() && state.lastTick != tick)
        {
            state.lastTick = tick;
            request.run();
            return;
        }

        // A key already queued is always replaced even at the cap, because that does not grow the
        // queue.
        if (state.queued.containsKey(key) || state.queued.size() < MAX_QUEUED)
        {
            state.queued.put(key, request);
        }
        else if (!state.overflowLogged)
        {
            // Logged once per overflow episode; the flag is reset in drain once the queue empties.
            state.overflowLogged = true;
            TRCLog.CORE.warn("Dropping TRC-Core requests from {}: more than {} are waiting.", SettingsAudit.clean(player.getName()
                  .getString()), MAX_QUEUED);
        }
    }

    /**
     * Whether a request may run for {@code player} this tick, consuming the slot. The host and a null player
     * always may; other players wait behind their queued requests.
     */
    public static boolean tryAcquire(@NotNull MinecraftServer server, @Nullable ServerPlayer player)
    {
        if (player == null || server.isSingleplayerOwner(player.nameAndId()))
            return true;

        State state = players.computeIfAbsent(player.getUUID(), id -> new State());
        int tick = server.getTickCount();

        // Refused while anything is queued, so direct requests never jump ahead of submitted ones.
        if (state.lastTick == tick || !state.queued.isEmpty())
            return false;
        state.lastTick = tick;
        return true;
    }

    /** Runs as much of every player's queue as this tick allows. */
    public static void drain(@NotNull MinecraftServer server)
    {
        int tick = server.getTickCount();

        // Iterates a copy so requests that submit or forget during run() do not break the
        // iteration.
        for (State state : new ArrayList<>(players.values()))
        {
            if (state.queued.isEmpty())
                continue;

            if (state.host)
            {
                state.beginKeyTick(tick);
                // A copy of the entries, since a request that runs may queue another through submit.
                for (Map.Entry<String, Runnable> entry : new ArrayList<>(state.queued.entrySet()))
                {
                    // A key that already ran this tick stays queued for a later drain.
                    if (state.keysThisTick.contains(entry.getKey()))
                        continue;

                    // Removed before run(), so a request resubmitting its own key is queued fresh
                    // rather than lost.
                    state.queued.remove(entry.getKey());
                    state.keysThisTick.add(entry.getKey());
                    entry.getValue().run();
                }
            }
            else if (state.lastTick != tick)
            {
                // Queue is known non-empty here, so next() always succeeds; only the oldest
                // request runs.
                Iterator<Runnable> next = state.queued.values().iterator();
                Runnable request = next.next();
                next.remove();
                state.lastTick = tick;
                request.run();
            }

            // Once emptied, a later overflow will be logged again.
            if (state.queued.isEmpty())
                state.overflowLogged = false;
        }
    }

    /** Clears a player's state once they leave the server. */
    public static void forget(@NotNull UUID player)
    {
        players.remove(player);
    }

    private RequestLimiter() {}
}
