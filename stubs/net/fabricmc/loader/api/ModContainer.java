// Stand-in for Fabric Loader's ModContainer (not the real loader): one mod, its metadata and its own root.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public record ModContainer(ModMetadata getMetadata, Path root) {
    /** A file inside this mod's own classpath entry, if it exists there. */
    public Optional<Path> findPath(String file) {
        Path path = root.resolve(file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
