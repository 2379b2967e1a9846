// Stand-in for Minecraft's Packet (not the real game): a message between the client and the server.
package net.minecraft.network.protocol;

/**
 * Empty here; the game's Packet also declares type() and handle(listener).
 */
public interface Packet<T> {
}
