/*
 * Round-trips a details object through an Android Parcel and expects an equal object back, which
 * relies on the class's equals to compare the values written.
 */
package epic.mychart.android.library.appointments.Models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JustScheduledDetailsTest {

    @Test
    public void survivesAParcel() {
        JustScheduledDetails details = new JustScheduledDetails(true, JustScheduledDetails.ScheduleWebViewMode.Reschedule, 2);
        Parcel parcel = Parcel.obtain();
        details.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0);
        assertEquals(details, JustScheduledDetails.CREATOR.createFromParcel(parcel));
    }
}
