/*
 * Wraps a stream codec so that a read failure returns a caller-supplied placeholder instead of
 * throwing. Any unread bytes are skipped after both a success and a failure. Encoding passes
 * straight through.
 */
package trc.core.net;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.NotNull;

import trc.core.TRCLog;

/**
 * Wraps a codec so that a payload that cannot be read decodes to a placeholder value instead of
 * failing; leftover bytes are skipped. Only the first failure is logged as a warning.
 */
final class TolerantCodec {
    @NotNull
    static <T> StreamCodec<ByteBuf, T> of(@NotNull String name, @NotNull StreamCodec<ByteBuf, T> inner,
            @NotNull T invalid) {
        // One flag is created per wrapped codec and shared by all of its decode calls, so
        // compareAndSet lets only the first failure warn.
        AtomicBoolean reported = new AtomicBoolean();
        return new StreamCodec<>() {
            @Override
            public T decode(ByteBuf input) {
                T value;
                try {
                    value = inner.decode(input);
                } catch (RuntimeException e) {
                    // Drains the buffer so that a failed read leaves no bytes behind.
                    input.skipBytes(input.readableBytes());
                    if (reported.compareAndSet(false, true)) {
                        TRCLog.CORE.warn("Ignored a {} payload that could not be read ({}). The other side may run a different TRC-Core version. Further ones are logged at debug level.",
                                name, e.toString());
                    } else {
                        TRCLog.CORE.debug("Ignored a {} payload that could not be read ({}).", name, e.toString());
                    }
                    return invalid;
                }
                // Extra trailing bytes after a successful read are discarded rather than treated
                // as an error.
                if (input.isReadable()) input.skipBytes(input.readableBytes());
                return value;
            }

            @Override
            public void encode(ByteBuf output, T value) {
                // Encoding has no guard, so its exceptions still propagate.
                inner.encode(output, value);
            }
        };
    }

    private TolerantCodec() {}
}
