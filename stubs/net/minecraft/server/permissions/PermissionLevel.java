// Stand-in for Minecraft's permission levels (not the real game): 0 (everyone) to 4 (owners).
package net.minecraft.server.permissions;

public record PermissionLevel(int id) {
}
