// Stand-in for Minecraft's CommandBuildContext (not the real game): the registries commands are built against; empty.
package net.minecraft.commands;

public class CommandBuildContext {
}
