// Stand-in for Fabric Loader's EntrypointContainer (not the real loader): one entrypoint class of one mod, created
// when it is first asked for.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public final class EntrypointContainer<T> {
    private final ModContainer provider;
    private final String className;
    private final Class<T> type;
    private T instance;

    public EntrypointContainer(ModContainer provider, String className, Class<T> type) {
        this.provider = provider;
        this.className = className;
        this.type = type;
    }

    public ModContainer getProvider() {
        return provider;
    }

    /** Creates the instance on first call; a constructor that throws, throws here. */
    public T getEntrypoint() {
        if (instance == null) {
            try {
                instance = type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                // This stub throws a plain RuntimeException here, where Fabric Loader throws its
                // EntrypointException.
                throw new RuntimeException("Could not create entrypoint " + className + " of " + provider.getMetadata().getId(),
                        e instanceof java.lang.reflect.InvocationTargetException t ? t.getCause() : e);
            }
        }
        return instance;
    }
}
