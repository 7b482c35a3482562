package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.EulaActivity;

/**
 * Drives screens as Android would: starts the activity an intent names, runs the main looper (and
 * its clock) while the app works, and reads what the screen shows.
 */
public final class Screens {
    private Screens() {
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> open(Intent intent) {
        try {
            // The class comes from the intent's component, so an intent without one fails here.
            // setup() takes the activity through create, start and resume and makes it visible.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app work for about the given time: requests to the stub server answer, and delayed
     * work comes due.
     */
    public static void run(long millis) {
        // The real sleep gives the stub server's threads time to answer. idleFor moves the paused
        // looper's clock on, so delayed posts come due. Time goes in 50 ms steps: 120 gives three
        // steps, 150 ms; zero or less does nothing.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The next screen the app started, or null.
     */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Accepts the licence agreement on its screen, as a user does on first run; returns its result.
     */
    public static ActivityController<? extends Activity> acceptLicense(Intent eula) {
        // With null, the licence screen is opened directly, as on a first run.
        ActivityController<? extends Activity> screen = open(eula != null ? eula : new Intent(RuntimeEnvironment.getApplication(), EulaActivity.class));
        screen.get().findViewById(R.id.wp_eula_accept).performClick();
        return screen;
    }

    /**
     * Hands a finished screen's result back to the one that started it, which resumes.
     */
    public static void returnResult(ActivityController<? extends Activity> from, Intent started, ActivityController<? extends Activity> to) {
        // The result is delivered while the screen is paused and is followed by resume, the order
        // Android uses. run(200) then lets the work that resuming starts go ahead.
        to.pause();
        shadowOf(to.get()).receiveResult(started, shadowOf(from.get()).getResultCode(), shadowOf(from.get()).getResultIntent());
        to.resume();
        run(200);
    }

    /**
     * The texts the screen shows, one a line.
     */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts give no line. Texts come out depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
