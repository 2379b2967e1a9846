package trc.core.mixin;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import trc.core.command.TRCClientCommand;

/**
 * Grafts TRC's own client branches into the command tree the server sends.
 */
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin
{
    /**
     * Read when the packet is handled, not cached, because each commands packet brings a new tree
     * and the graft must go into that one.
     */
    @Shadow
    private CommandDispatcher<ClientSuggestionProvider> commands;

    @Shadow
    @Final
    private ClientSuggestionProvider suggestionsProvider;

    /**
     * Runs once the server's tree has replaced the old one, so the graft lands in the new tree.
     */
    @Inject(method = "handleCommands", at = @At("TAIL"))
    private void trc$graftOwnBranches(ClientboundCommandsPacket packet, CallbackInfo info)
    {
        // The cast relies on the suggestions provider being the Fabric client command source at runtime.
        TRCClientCommand.graft(commands, (FabricClientCommandSource) suggestionsProvider);
    }
}
