package org.belriria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.belriria.library.R;
import org.belriria.pages.IntroActivity;
import org.belriria.pages.MainActivity;
import org.belriria.pages.QRActivity;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app, which is created from its manifest. The LAUNCHER activity is
 * started, then each activity the app asks for, and the screen shown is printed. Every permission is granted. The host taps the
 * intro's button page by page and hands the scanner the text of -Dscan. The app is started twice, the
 * second time with the intro seen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The host's user answers yes to every permission the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (int run = 1; run <= 2; run++) {
            System.out.println("== start " + run);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null) {
                if (intent.getComponent() == null) {
                    System.out.println("outside the app: " + intent);
                    break;
                }
                Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(page, intent).setup().get();
                System.out.println("screen: " + page.getSimpleName());
                if (activity instanceof IntroActivity) {
                    tapThroughIntro(activity);
                } else if (activity instanceof QRActivity && System.getProperty("scan") != null) {
                    System.out.println("scanned: " + System.getProperty("scan"));
                    ((QRActivity) activity).handleResult(new Result(System.getProperty("scan"), null, null, BarcodeFormat.QR_CODE));
                }
                intent = nextStarted();
                if (activity instanceof MainActivity && ((MainActivity) activity).getWebView() != null) {
                    System.out.println("web client: " + shadowOf(((MainActivity) activity).getWebView()).getLastLoadedUrl()
                            + (((MainActivity) activity).getWebView().getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
                }
            }
        }
    }

    private void tapThroughIntro(Activity intro) throws ReflectiveOperationException {
        ViewPager pager = intro.findViewById(R.id.intro_view_pager);
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        while (!intro.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            View page = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (position.getInt(pager.getChildAt(i).getLayoutParams()) == pager.getCurrentItem()) {
                    page = pager.getChildAt(i);
                }
            }
            TextView button = intro.findViewById(intro.findViewById(R.id.indicators).getVisibility() == View.VISIBLE
                    ? R.id.start_messaging_button1 : R.id.start_messaging_button);
            System.out.println("  intro page " + pager.getCurrentItem() + ": " + ((TextView) page.findViewById(R.id.header_text)).getText()
                    + " [" + button.getText() + "]");
            button.performClick();
        }
    }

    /**
     * Waits up to five seconds, running the main looper, for the next activity the app starts.
     */
    private Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
