// Stand-in for the host application's API: only the members that this project calls.
package org.jkiss.dbeaver.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DBWorkbench {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static final Platform platform = new Platform();

    /** The service that the host registered, or null when there is none (headless). */
    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** Registers the host's service; null removes it. */
    public static <T> void registerService(Class<T> type, T service) {
        if (service == null) {
            services.remove(type);
        } else {
            services.put(type, service);
        }
    }

    public static Platform getPlatform() {
        return platform;
    }

    public static final class Platform {
        private final CertificateStorage certificateStorage = new CertificateStorage();

        public CertificateStorage getCertificateStorage() {
            return certificateStorage;
        }
    }

    public static final class CertificateStorage {
        public Path getStorageFolder() throws IOException {
            return Files.createDirectories(Path.of("target", "certificates"));
        }
    }
}
