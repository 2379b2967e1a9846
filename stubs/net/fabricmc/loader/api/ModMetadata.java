// Stand-in for Fabric Loader's ModMetadata (not the real loader): id, name and version from fabric.mod.json.
package net.fabricmc.loader.api;

public record ModMetadata(String getId, String getName, Version getVersion) {
}
