/*
 * Exercises the client-side command helpers with a client joined to a dedicated server. They merge
 * the mod's own suggestions into the server's, graft the client's /trc branches into a server
 * tree, and filter suggestions down to branches a source may use. The console makes Host an editor
 * once for every test in the class. The parse helper reads a chat line the way the server would
 * for a given player.
 */
package trc.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import trc.core.command.TRCClientCommand;
import trc.core.command.UsableSuggestions;

/** Job 12: what the three mixins call, on the command trees the mod registers. */
class SuggestionsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        TestGame.gameDir(SuggestionsTest.class);
        game = TestGame.withClient(true);
        game.console("/trc editors add " + TestGame.HOST);
    }

    /** The server's parse of a line typed in chat, as the player it is for. */
    private static ParseResults<CommandSourceStack> parse(String line, ServerPlayer player) {
        StringReader reader = new StringReader(line);
        // The leading slash is skipped because the tree starts at the command name; the dispatcher
        // parses from this cursor.
        reader.skip();
        return game.server.getCommands().getDispatcher().parse(reader, player.createCommandSourceStack());
    }

    private static List<String> texts(CompletableFuture<Suggestions> suggestions) {
        // join waits until the suggestion future has completed.
        return suggestions.join().getList().stream().map(Suggestion::getText).toList();
    }

    @Test
    void ownSuggestionsMergeWithTheServersForTrcLinesOnly() {
        ServerPlayer host = game.server.getPlayerList().getPlayerByName(TestGame.HOST);
        CompletableFuture<Suggestions> fromServer = UsableSuggestions.of(parse("/trc ", host));
        ClientSuggestionProvider source = game.client.getConnection().getSuggestionsProvider();

        List<String> merged = texts(TRCClientCommand.withOwnSuggestions("/trc ", source, fromServer));
        // Both server branches such as editors and list and the holder ids, including the client
        // holder trc-test_client, must be in the merged list.
        assertTrue(merged.containsAll(List.of("editors", "list", "reset", "trc-core", "trc-test", "trc-test_client")), merged.toString());
        // Any line that is not a /trc line gets null rather than a merged future.
        assertNull(TRCClientCommand.withOwnSuggestions("/help ", source, fromServer));
    }

    @Test
    void graftAddsTheClientsBranchesAndMergesThoseOnBothSides() {
        // A server whose /trc has a bare reset branch and nothing else.
        CommandDispatcher<ClientSuggestionProvider> tree = new CommandDispatcher<>();
        tree.register(LiteralArgumentBuilder.<ClientSuggestionProvider>literal("trc")
                .then(LiteralArgumentBuilder.literal("reset")));
        CommandNode<ClientSuggestionProvider> reset = tree.getRoot().getChild("trc").getChild("reset");

        TRCClientCommand.graft(tree, game.client.getConnection().getSuggestionsProvider());

        CommandNode<ClientSuggestionProvider> trc = tree.getRoot().getChild("trc");
        // assertSame proves the server's own reset node was kept and extended rather than
        // replaced, so the client's children were added beneath it.
        assertSame(reset, trc.getChild("reset"));
        // After grafting, the setting path under reset, list and the setting-value path all end in
        // runnable commands.
        assertNotNull(reset.getChild("mod").getChild("setting").getCommand());
        assertNotNull(trc.getChild("list").getCommand());
        assertNotNull(trc.getChild("mod").getChild("setting").getChild("value").getCommand());
    }

    @Test
    void usableSuggestionsOfferOnlyTheBranchesTheSourceMayUse() {
        game.console("/trc whitelist add Guest");
        ServerPlayer guest = game.join("Guest");

        // The guest is whitelisted but not an editor, so only list, reset and the trc-test holder
        // are offered, and trc-core is not. The dispatcher's own suggestions list every child
        // whatever the source may use, so they still include whitelist.
        assertEquals(List.of("list", "reset", "trc-test"), texts(UsableSuggestions.of(parse("/trc ", guest))));
        assertTrue(texts(game.server.getCommands().getDispatcher().getCompletionSuggestions(parse("/trc ", guest))).contains("whitelist"));
    }
}
