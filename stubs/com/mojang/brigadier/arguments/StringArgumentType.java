// Stand-in for Brigadier's StringArgumentType (not the real library): word and greedy strings.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** One non-empty unquoted word (0-9A-Za-z_-.+). */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** The rest of the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == Kind.GREEDY) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getTotalLength());
            return text;
        }
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        // An empty word throws readerExpectedString in this stub, while Brigadier's word() returns
        // an empty string. The stub also has no quotable string() kind.
        if (reader.getCursor() == start) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedString().createWithContext(reader);
        }
        return text;
    }
}
