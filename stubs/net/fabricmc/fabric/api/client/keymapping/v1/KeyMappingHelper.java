// Stand-in for Fabric API's KeyMappingHelper (not the real API): registers a mod's key mapping for the client to feed.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // A repeated name quietly replaces the earlier mapping here, where Fabric API throws
        // instead.
        KeyMapping.register(mapping);
        return mapping;
    }

    private KeyMappingHelper() {
    }
}
