package org.belriria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.belriria.components.InternetErrorPage;
import org.belriria.pages.MainActivity;
import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Shared steps of the tests: the backend stand-in on a free port, an app set up on it, and waiting
 * for the app's worker threads while the main looper runs.
 */
public final class AppTestSupport {
    public static final String NO_UPDATE = "{\"sleep_timeout\":\"30000\"}";

    private AppTestSupport() {
    }

    public static Path folder() throws IOException {
        Path folder = Files.createTempDirectory("backend");
        folder.toFile().deleteOnExit();
        return folder;
    }

    public static BackendServer backend(Path folder, String configuration) throws IOException {
        writeConfiguration(folder, configuration);
        return new BackendServer(0, folder.resolve("configuration.json"), folder);
    }

    public static void writeConfiguration(Path folder, String configuration) throws IOException {
        Files.write(folder.resolve("configuration.json"), configuration.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The intro seen and the organisation's code scanned: the state a start after setup finds.
     */
    public static void setUpOrganisation(String url) {
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).saveString(NameStrings.fromIntro, "x");
        ConfigurationUtils.setBooleanSharedPreferenceValue(RuntimeEnvironment.getApplication(), "introVersion35Seen", true);
        ConfigurationUtils.setSharedPreferenceValue(RuntimeEnvironment.getApplication(), NameStrings.baseUrl, url);
        ConfigurationUtils.setSharedPreferenceValue(RuntimeEnvironment.getApplication(), NameStrings.appUrl, url);
        AppsConstant.getInstance().resetUrls();
        InternetErrorPage._instance = null;
        // FileProvider keeps the roots of the first test's folders in a static cache.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MainActivity started as after setup on the backend, with the given intent (null for the launcher's).
     */
    public static MainActivity startMain(BackendServer backend, Intent intent) {
        setUpOrganisation("http://localhost:" + backend.port());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static void waitUntil(BooleanSupplier condition) {
        boolean met = false;
        for (int i = 0; i < 100 && !met; i++) {
            // The clock moves on too, for handlers that post with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            met = condition.getAsBoolean();
            if (!met) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        assertTrue("timed out", met);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity the app starts, passing over permission requests.
     */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            do {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (next[0] != null && PERMISSIONS.equals(next[0].getAction()));
            return next[0] != null;
        });
        return next[0];
    }

    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
}
