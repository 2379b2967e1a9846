// Stand-in for Brigadier's CommandSyntaxException (not the real library): a command line that cannot be run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    public static final BuiltInExceptionProvider BUILT_IN_EXCEPTIONS = new BuiltInExceptionProvider();

    private final SimpleCommandExceptionType type;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(SimpleCommandExceptionType type, String message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(SimpleCommandExceptionType type, String message, String input, int cursor) {
        super(message);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public SimpleCommandExceptionType getType() {
        return type;
    }

    /** The message, followed by up to ten characters before the failing position when the input is known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return message;
        }
        int position = Math.min(cursor, input.length());
        // Shows the clamped position; Brigadier shows the raw cursor, even past the end.
        return message + " at position " + position + ": "
                + (position > CONTEXT_AMOUNT ? "..." : "")
                + input.substring(Math.max(0, position - CONTEXT_AMOUNT), position) + "<--[HERE]";
    }
}
