package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one shared instance per service class, made on first request by the factory.
 * Constructors of services may ask for other services, so creation is re-entrant.
 */
public class ServiceLocator {

    public interface Factory {
        <T> T create(Class<T> cls);
    }

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    public Factory factory;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so there is one instance per class across threads; a factory may call get
     * again on the same thread, since Java monitors are re-entrant.
     */
    public synchronized <T> T get(Class<T> cls) {
        Object service = services.get(cls);
        if (service == null && factory != null) {
            service = factory.create(cls);
            // A null from the factory is not stored, so the next call asks the factory again.
            if (service != null) {
                services.put(cls, service);
            }
        }
        // Throws ClassCastException when the factory returns an object of another type.
        return cls.cast(service);
    }
}
