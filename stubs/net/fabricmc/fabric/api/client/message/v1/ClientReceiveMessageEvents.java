// Stand-in for Fabric API's ClientReceiveMessageEvents (not the real API): asked for each game message reaching the
// stand-in client; it shows only when every listener allows it.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>(listeners -> (message, overlay) -> {
        for (AllowGame listener : listeners) {
            if (!listener.allowReceiveGameMessage(message, overlay)) return false;
        }
        return true;
    });

    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    private ClientReceiveMessageEvents() {
    }
}
