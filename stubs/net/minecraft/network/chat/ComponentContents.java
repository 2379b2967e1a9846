// Stand-in for Minecraft's ComponentContents (not the real game): what one text part says before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** This part's own text, arguments filled in. */
    String text();
}
