package testsupport;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric gives each test a new data folder, while FileProvider keeps the folders it read for
 * an authority in a static map across tests; forgetting them makes the next content URI point into
 * the running test's folders.
 */
public final class FileProviders {
    private FileProviders() {
    }

    public static void forgetRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        Map<?, ?> roots = (Map<?, ?>) cache.get(null);
        // Clears under the map's own lock, the same lock FileProvider holds while it reads or
        // fills the map.
        synchronized (roots) {
            roots.clear();
        }
    }
}
