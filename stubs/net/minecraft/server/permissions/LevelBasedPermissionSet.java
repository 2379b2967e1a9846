// Stand-in for Minecraft's level-based permission set (not the real game): what a profile may do, as one level.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) {
}
