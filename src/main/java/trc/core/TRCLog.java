package trc.core;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Prefixed logging through Core's logger. The common and the client side each get their
 * own instance, so a line shows which side it came from.
 */
public record TRCLog(String prefix) {
    public static final TRCLog CORE = new TRCLog("TRC-Core");
    public static final TRCLog CLIENT = new TRCLog("TRC-Core-Client");

    public TRCLog(String prefix) {
        // Brackets and a trailing space are added once, so "TRC-Core" becomes "[TRC-Core] " before
        // every message.
        this.prefix = "[" + prefix + "] ";
    }

    private static Logger logger() {
        return TRCCore.LOGGER;
    }

    public void info(@NotNull String message, Object... args) {
        // The prefix is joined to the format string, so {} placeholders in it still line up with
        // args.
        logger().info(prefix + message, args);
    }

    public void warn(@NotNull String message, Object... args) {
        logger().warn(prefix + message, args);
    }

    public void error(@NotNull String message, Object... args) {
        logger().error(prefix + message, args);
    }

    public void debug(@NotNull String message, Object... args) {
        logger().debug(prefix + message, args);
    }

    /** The cause goes last, so the logger prints its stack trace after the message. */
    public void error(@NotNull String message, @NotNull Throwable cause, Object @NotNull ... args) {
        // Putting the throwable last, after the values for every placeholder, makes SLF4J print it
        // as the exception instead of substituting it.
        Object[] withCause = new Object[args.length + 1];
        System.arraycopy(args, 0, withCause, 0, args.length);
        withCause[args.length] = cause;
        logger().error(prefix + message, withCause);
    }

}
