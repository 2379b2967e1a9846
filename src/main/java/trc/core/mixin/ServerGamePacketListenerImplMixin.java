/*
 * Redirects the one getCompletionSuggestions call in handleCustomCommandSuggestions. When
 * UsableSuggestions recognises the parsed line as /trc, the player gets UsableSuggestions' answer;
 * otherwise the player gets the dispatcher's own.
 */
package trc.core.mixin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import trc.core.command.UsableSuggestions;

/**
 * Answers a player's {@code /trc} completion request with only the branches they may use.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerImplMixin
{
    /**
     * Any other line keeps the dispatcher's own completion.
     */
    @Redirect(
          method = "handleCustomCommandSuggestions",
          at = @At(
                value = "INVOKE",
                target = "Lcom/mojang/brigadier/CommandDispatcher;getCompletionSuggestions(Lcom/mojang/brigadier/ParseResults;)Ljava/util/concurrent/CompletableFuture;",
                remap = false
          )
    )
    private CompletableFuture<Suggestions> trc$usableSuggestions(
          CommandDispatcher<CommandSourceStack> dispatcher,
          ParseResults<CommandSourceStack> parse
    )
    {
        // A @Redirect replaces the call outright, so the non-trc branch must make the call itself;
        // remap is off because the target is a Brigadier method.
        return UsableSuggestions.isTrc(parse) ? UsableSuggestions.of(parse) : dispatcher.getCompletionSuggestions(parse);
    }
}
