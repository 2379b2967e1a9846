// Stand-in for Fabric Loader's ModInitializer (not the real loader): the common "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
