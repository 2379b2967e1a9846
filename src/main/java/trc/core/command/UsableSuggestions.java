/*
 * Builds tab-completion suggestions that come only from the command branches the current source
 * may use, then merges them into one result. isTrc checks whether the first parsed node is named
 * "trc". of finds the suggestion context at the end of the input and asks each usable child of
 * that context's parent for suggestions, keeping one future per child. It then completes a single
 * future once all of them finish.
 */
package trc.core.command;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.SuggestionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Tab completion that honours each branch's {@code requires(...)}: only children the source can use are asked
 * for suggestions.
 */
public final class UsableSuggestions
{
    public static boolean isTrc(@NotNull ParseResults<?> parse)
    {
        // node 0 is the root literal `trc`
        List<? extends ParsedCommandNode<?>> nodes = parse.getContext().getNodes();
        return !nodes.isEmpty() && "trc".equals(nodes.getFirst().getNode().getName());
    }

    public static <S> @NotNull CompletableFuture<Suggestions> of(@NotNull ParseResults<S> parse)
    {
        int cursor = parse.getReader().getTotalLength();
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> nodeBeforeCursor = context.findSuggestionContext(cursor);
        // Clamped so the builder never starts past the end of the input.
        int start = Math.min(nodeBeforeCursor.startPos, cursor);
        String fullInput = parse.getReader().getString();
        String truncatedInput = fullInput.substring(0, cursor);
        String truncatedInputLowerCase = truncatedInput.toLowerCase(Locale.ROOT);

        // allOf over the futures, then read them in order
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> node : nodeBeforeCursor.parent.getChildren())
        {
            // Children failing their requirement add no future at all, so they cannot contribute
            // suggestions.
            if (!node.canUse(context.getSource()))
                continue;

            // Starts empty so a child whose context fails to build still holds its slot in the
            // list.
            CompletableFuture<Suggestions> future = Suggestions.empty();
            try
            {
                future = node.listSuggestions(context.build(truncatedInput),
                      new SuggestionsBuilder(truncatedInput, truncatedInputLowerCase, start));
            }
            catch (CommandSyntaxException ignored)
            {
                // a branch that cannot build keeps the empty result
            }
            futures.add(future);
        }

        CompletableFuture<Suggestions> result = new CompletableFuture<>();
        // With no usable children, allOf over an empty array completes at once and the merge sees
        // an empty list.
        CompletableFuture.allOf(futures.toArray(CompletableFuture<?>[]::new)).thenRun(() ->
        {
            List<Suggestions> suggestions = new ArrayList<>(futures.size());
            for (CompletableFuture<Suggestions> future : futures)
                suggestions.add(future.join());
            result.complete(Suggestions.merge(fullInput, suggestions));
        });
        // The caller gets this separate future, completed only after the merge.
        return result;
    }

    private UsableSuggestions() {}
}
