/*
 * Checks the first-run path: with no intro flags saved, MainActivity starts IntroActivity. Its
 * pager opens at the highest index and is walked down to index 0, after which the intro starts
 * QRActivity, or MainActivity when _isBusinessVersion is false. Each started activity is read from
 * the application shadow's queue of started intents rather than actually launched.
 */
package org.belriria.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.belriria.BelririaApplication;
import org.belriria.library.R;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.SettingsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent startMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The callers expect this intent to be non-null.
        return shadowOf(app).getNextStartedActivity();
    }

    private IntroActivity walkToLastPage(Intent introIntent) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        ViewPager pager = intro.findViewById(R.id.intro_view_pager);
        // The pages run in reverse index order, so the first page, Page1Title, sits at index 5 and
        // the last, Page6Title, at index 0.
        assertEquals(5, pager.getCurrentItem());
        assertTrue(headers(pager).contains(app.getString(R.string.Page1Title)));
        // The first and last pages use start_messaging_button1; the pages in between, at indices 4
        // down to 1, use start_messaging_button.
        intro.findViewById(R.id.start_messaging_button1).performClick();
        for (int page = 4; page > 0; page--) {
            // The pager's change of item is settled through the looper before the current item is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            intro.findViewById(R.id.start_messaging_button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(headers(pager).contains(app.getString(R.string.Page6Title)));
        // The tap on the last page ends the intro.
        intro.findViewById(R.id.start_messaging_button1).performClick();
        return intro;
    }

    private static java.util.List<String> headers(ViewPager pager) {
        java.util.List<String> headers = new java.util.ArrayList<>();
        // Only the pages the pager currently holds as children are read, so contains checks that a
        // page is among them.
        for (int i = 0; i < pager.getChildCount(); i++) {
            headers.add(((TextView) pager.getChildAt(i).findViewById(R.id.header_text)).getText().toString());
        }
        return headers;
    }

    @Test
    public void firstRunGoesThroughTheIntroToTheScanner() {
        Intent intro = startMain();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity activity = walkToLastPage(intro);
        assertEquals(QRActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Finishing the intro saves fromIntro as "x".
        assertEquals("x", SettingsManager.getInstance(app).getString("fromIntro"));
    }

    @Test
    public void contentSharedOnTheFirstRunLeavesTheIntroOpening() {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared words").setType("text/plain");
        send.setClipData(ClipData.newPlainText(null, "shared words"));
        // Content shared on the first run still routes through the intro first.
        Robolectric.buildActivity(MainActivity.class, send).setup();
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherBuildGoesFromTheIntroToMainActivity() {
        // The intro reads this static flag to decide whether QRActivity or MainActivity comes
        // next.
        BelririaApplication._isBusinessVersion = false;
        walkToLastPage(startMain());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is told it came from the intro.
        assertTrue(main.getBooleanExtra("fromIntro", false));
    }

    @Test
    public void introShowsUntilBothFlagsAreSet() {
        SettingsManager.getInstance(app).saveString("fromIntro", "x");
        assertEquals(IntroActivity.class.getName(), startMain().getComponent().getClassName());
        // introVersion35Seen is now set too, so the next start goes on to the scanner.
        assertTrue(ConfigurationUtils.getBooleanSharedPreferenceValue(app, "introVersion35Seen"));
        assertEquals(QRActivity.class.getName(), startMain().getComponent().getClassName());
        // Clearing fromIntro brings the intro back even though introVersion35Seen is still set, so
        // both flags are needed to skip it.
        SettingsManager.getInstance(app).saveString("fromIntro", "");
        assertEquals(IntroActivity.class.getName(), startMain().getComponent().getClassName());
        // Starts that go through the intro never save a baseUrl.
        assertFalse(ConfigurationUtils.getSharedPreferenceValue(app, "baseUrl").length() > 0);
    }
}
