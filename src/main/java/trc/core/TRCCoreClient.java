package trc.core;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import trc.core.command.CommandNotice;
import trc.core.command.TRCClientCommand;
import trc.core.net.ClientSettingsCache;
import trc.core.net.SettingsSyncPayload;
import trc.core.settings.SettingsManager;
import trc.core.settings.TRCGlobalSettingsScreen;

/**
 * Client entrypoint: receives synced server settings, filters Core's chat notices,
 * registers the settings key and runs the client-side mods.
 */
public class TRCCoreClient implements ClientModInitializer {
    /** Opens the global settings screen. Bound to U by default. */
    public static KeyMapping settingsKey;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(SettingsSyncPayload.TYPE, (payload, context) -> {
            // Payloads that could not be decoded arrive as INVALID and are dropped.
            if (payload == SettingsSyncPayload.INVALID) return;
            ClientSettingsCache.accept(payload);
        });

        // Only Core's own settings notices are filtered, by where they came from.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Anything that is not a translatable message is always let through.
            if (!(message.getContents() instanceof TranslatableContents translatable)) return true;
            String key = translatable.getKey();
            if (key.startsWith(CommandNotice.SETTING_COMMAND_PREFIX)) {
                // true means the notice came from a command, false from the settings screen.
                return TRCCoreClientSettings.showsNotice(true);
            }
            if (key.startsWith(CommandNotice.SETTING_UI_PREFIX)) {
                return TRCCoreClientSettings.showsNotice(false);
            }
            return true;
        });

        // Registered before the client mods run, so it is prepared with the client side and not
        // removed by a mod's rollback.
        SettingsManager.getSettingsManager().register(TRCCoreClientSettings.INSTANCE);

        // Server values only apply to the current connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientSettingsCache.clear());

        TRCClientCommand.register();

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(TRCCore.MOD_ID, TRCCore.MOD_ID));
        settingsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key." + TRCCore.MOD_ID + ".settings",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_U,
                category));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A loop so every press queued since the last tick is consumed, not just one.
            while (settingsKey.consumeClick()) {
                client.setScreenAndShow(new TRCGlobalSettingsScreen(Component.empty()));
            }
            SettingsManager.getSettingsManager().tick(SettingsManager.Side.CLIENT);
        });

        // Pending client settings are written out when the game closes.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client ->
                SettingsManager.getSettingsManager().flush(SettingsManager.Side.CLIENT));

        // Last, so client mods start after the key, command, receivers and Core's client settings
        // exist.
        AddonLoader.run("trc_addon_client", TRCLog.CLIENT, SettingsManager.Side.CLIENT);
    }
}
