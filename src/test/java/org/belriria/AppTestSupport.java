package org.belriria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.belriria.components.InternetErrorPage;
import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
    }

    public static void waitUntil(BooleanSupplier condition) {
        boolean met = false;
        for (int i = 0; i < 100 && !met; i++) {
            idle();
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
