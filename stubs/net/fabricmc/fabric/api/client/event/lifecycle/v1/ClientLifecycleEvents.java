// Stand-in for Fabric API's ClientLifecycleEvents (not the real API): fired by the stand-in client as it stops.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(listeners -> client ->
            listeners.forEach(listener -> listener.onClientStopping(client)));

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }

    private ClientLifecycleEvents() {
    }
}
