/*
 * Stands in for Google Play services' side of signing out of Google, which these machines lack
 * (the library's request would wait for it for ever). The library signs out on the device as it
 * always does, forgetting the account that it kept, and the answer is the at-once success that the
 * library itself gives where it has no Play services to tell.
 */
package stubs.shadows;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.internal.zzh;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.tasks.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient {
    @RealObject
    private GoogleSignInClient client;

    @Implementation
    protected Task<Void> signOut() {
        return PendingResultUtil.toVoidTask(zzh.zzc(client.asGoogleApiClient(), client.getApplicationContext(), true));
    }
}
