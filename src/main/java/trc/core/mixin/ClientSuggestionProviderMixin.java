/*
 * Adds TRC's own suggestions to what the client suggestion provider's customSuggestion returns.
 * After the original method returns, the input, the provider itself and the original future go to
 * TRCClientCommand.withOwnSuggestions. The result replaces the return value.
 */
package trc.core.mixin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import trc.core.command.TRCClientCommand;

/**
 * Adds TRC's own suggestions to the result of {@code customSuggestion}.
 */
@Mixin(ClientSuggestionProvider.class)
abstract class ClientSuggestionProviderMixin
{
    @Inject(method = "customSuggestion", at = @At("RETURN"), cancellable = true)
    private void trc$addOwnSuggestions(
          CommandContext<?> context,
          CallbackInfoReturnable<CompletableFuture<Suggestions>> info
    )
    {
        // The cast only works if the provider instance is a FabricClientCommandSource at runtime.
        var combined = TRCClientCommand.withOwnSuggestions(context.getInput(), (FabricClientCommandSource) this, info.getReturnValue());

        // A null result leaves the original suggestions unchanged.
        if (combined != null)
            info.setReturnValue(combined);
    }
}
