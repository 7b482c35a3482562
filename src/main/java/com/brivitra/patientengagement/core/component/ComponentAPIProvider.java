package com.brivitra.patientengagement.core.component;

import java.util.EnumMap;
import java.util.Map;

/**
 * The registry of the components' APIs: the app registers each implementation under its key when
 * it starts, and the components look each other up here.
 */
public class ComponentAPIProvider {
    private static final ComponentAPIProvider instance = new ComponentAPIProvider();

    /**
     * Registering a key again replaces the API held for it.
     */
    private final Map<ComponentAPIKey, IComponentAPI> apis = new EnumMap<>(ComponentAPIKey.class);

    public static ComponentAPIProvider getInstance() {
        return instance;
    }

    /**
     * Synchronized together with the lookup, so registering and looking up may happen on different
     * threads.
     */
    public synchronized void registerComponentAPI(ComponentAPIKey key, IComponentAPI api) {
        apis.put(key, api);
    }

    /**
     * The API registered under the key, or null when none is, or when it is not of the type asked
     * for.
     */
    public synchronized <T extends IComponentAPI> T getComponentAPI(ComponentAPIKey key, Class<T> type) {
        IComponentAPI api = apis.get(key);
        // isInstance is false for null, so an unregistered key also gives null.
        return type.isInstance(api) ? type.cast(api) : null;
    }
}
