// Stand-in for Brigadier's CommandDispatcher (not the real library): a small working command tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final char ARGUMENT_SEPARATOR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command under the root, merging into a same-named command; returns the node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node left in the tree after merging, whereas Brigadier returns the freshly
        // built node even when it was merged into an existing one.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContextBuilder<S> builder = parse.getContext();
        // Unlike Brigadier, a single recorded parse exception is not rethrown here; the choice
        // between unknown command and unknown argument rests on whether any node was parsed.
        if (reader.canRead()) {
            throw (builder.getNodes().isEmpty()
                    ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader);
        }
        CommandContext<S> context = builder.build(reader.getString());
        if (context.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        // The command runs directly on the built context; Brigadier's redirect, fork and
        // result-callback handling are absent.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    /** Parses from the reader's cursor; the reader itself is not moved. */
    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source, root, command.getCursor());
        return parseNodes(root, new StringReader(command), context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        if (original.canRead()) {
            for (CommandNode<S> child : relevantChildren(node, original)) {
                if (!child.canUse(contextSoFar.getSource())) {
                    continue;
                }
                CommandContextBuilder<S> context = contextSoFar.copy();
                StringReader reader = new StringReader(original);
                try {
                    child.parse(reader, context);
                    if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR) {
                        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                                .createWithContext(reader);
                    }
                } catch (CommandSyntaxException e) {
                    errors.put(child, e);
                    continue;
                }
                context.withCommand(child.getCommand());
                // Brigadier descends only when at least two characters remain. This stub descends
                // when one does, so with "trc " the trailing space is consumed and no input is
                // left unread, where Brigadier leaves the space.
                if (reader.canRead()) {
                    reader.skip();
                    potentials.add(parseNodes(child, reader, context));
                } else {
                    potentials.add(new ParseResults<>(context, reader, Map.of()));
                }
            }
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(contextSoFar, original, errors);
        }
        // Stable sort: whole input consumed, then no errors, then executable; ties keep child order.
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(r -> r.getReader().canRead())
                .thenComparing(r -> !r.getExceptions().isEmpty())
                .thenComparing(r -> r.getContext().getCommand() == null));
        return potentials.getFirst();
    }

    /** A literal child naming the next word is the only candidate; otherwise the argument children are. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        String input = reader.getString();
        int end = input.indexOf(ARGUMENT_SEPARATOR, reader.getCursor());
        CommandNode<S> literal = node.getChild(input.substring(reader.getCursor(), end < 0 ? input.length() : end));
        if (literal instanceof LiteralCommandNode<S>) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /** Asks every child of the node before the cursor for suggestions, whether the source may use it or not, and merges them. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> nodeBeforeCursor = context.findSuggestionContext(cursor);
        int start = Math.min(nodeBeforeCursor.startPos, cursor);
        String fullInput = parse.getReader().getString();
        String truncated = fullInput.substring(0, cursor);
        String truncatedLowerCase = truncated.toLowerCase(Locale.ROOT);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> node : nodeBeforeCursor.parent.getChildren()) {
            CompletableFuture<Suggestions> future;
            try {
                future = node.listSuggestions(context.build(truncated),
                        new SuggestionsBuilder(truncated, truncatedLowerCase, start));
            } catch (CommandSyntaxException e) {
                future = Suggestions.empty();
            }
            futures.add(future);
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture<?>[]::new)).thenApply(ignored -> {
            List<Suggestions> all = new ArrayList<>(futures.size());
            for (CompletableFuture<Suggestions> future : futures) {
                all.add(future.join());
            }
            return Suggestions.merge(fullInput, all);
        });
    }
}
