// Stand-in for Fabric Loader's Version (not the real loader): a mod's version as written in fabric.mod.json.
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}
