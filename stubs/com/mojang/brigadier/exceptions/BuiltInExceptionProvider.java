// Stand-in for Brigadier's built-in exception types (not the real library): one shared instance per kind.
package com.mojang.brigadier.exceptions;

/** Each method returns the same instance every time, so callers may compare types with ==. */
public final class BuiltInExceptionProvider {
    private final SimpleCommandExceptionType unknownCommand =
            new SimpleCommandExceptionType("Unknown or incomplete command");
    private final SimpleCommandExceptionType unknownArgument =
            new SimpleCommandExceptionType("Incorrect argument for command");
    private final SimpleCommandExceptionType expectedSeparator = new SimpleCommandExceptionType(
            "Expected whitespace to end one argument, but found trailing data");
    /**
     * A fixed message without the word; Brigadier's literalIncorrect names the expected literal.
     */
    private final SimpleCommandExceptionType literalIncorrect = new SimpleCommandExceptionType("Expected literal");
    private final SimpleCommandExceptionType expectedString = new SimpleCommandExceptionType("Expected string");

    BuiltInExceptionProvider() {
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return unknownCommand;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return unknownArgument;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return expectedSeparator;
    }

    public SimpleCommandExceptionType literalIncorrect() {
        return literalIncorrect;
    }

    public SimpleCommandExceptionType readerExpectedString() {
        return expectedString;
    }
}
