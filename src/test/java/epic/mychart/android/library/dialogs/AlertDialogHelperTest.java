/*
 * Checks that AlertDialogHelper.showConfirmDialog wires its buttons to the ConfirmDialogListener:
 * a positive click reaches onPositiveClick and then onDismiss.
 */
package epic.mychart.android.library.dialogs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogHelperTest {

    @Test
    public void theConfirmButtonsReachTheListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Records callbacks in the order they arrive, so the final check covers their order as
        // well as which ones were called.
        List<String> heard = new ArrayList<>();
        AlertDialog dialog = AlertDialogHelper.showConfirmDialog(activity, "Title", "Sure?", "Yes", "No", new AlertDialogHelper.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogInterface d, int which) {
                heard.add("positive");
            }

            @Override
            public void onNegativeClick(DialogInterface d, int which) {
                heard.add("negative");
            }

            @Override
            public void onDismiss(DialogInterface d) {
                heard.add("dismiss");
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android posts the dismiss callback to the main looper, so the looper is drained before
        // the list is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("positive", "dismiss"), heard);
    }
}
