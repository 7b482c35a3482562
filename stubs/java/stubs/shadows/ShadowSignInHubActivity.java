/*
 * Stands in for Google's sign-in screen, which Google Play services shows and these machines lack.
 * The library's own sign-in screen (SignInHubActivity) runs as it is and asks Google's screen for
 * an account; this answers at once, as a user picking their account would, with the Google account
 * of stubs/data/googlefit.json (read when asked): its e-mail and the server auth code that Google's
 * token service (stubs.GoogleStandInRoutes) trades for tokens. The library keeps the account and
 * hands it to the app as on a device.
 */
package stubs.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@Implements(SignInHubActivity.class)
public class ShadowSignInHubActivity extends ShadowActivity {
    private static final long TOKEN_SECONDS = 3600;

    @RealObject
    private SignInHubActivity hub;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(Hub.class, hub).onCreate(savedInstanceState);
        IntentForResult asked = peekNextStartedActivityForResult();
        if (asked != null && "com.google.android.gms".equals(asked.intent.getPackage())) {
            getNextStartedActivityForResult();
            getNextStartedActivity();
            receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("signInAccount", account()));
        }
    }

    /**
     * The first account that the data gives an auth code for, as Google's screen sends it: a
     * parcel from another app, which the library reads.
     */
    private static SignInAccount account() {
        try (Reader reader = Files.newBufferedReader(StubServer.dataDir().resolve("googlefit.json"))) {
            JsonObject codes = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("authCodes");
            // Only the first entry is used, whichever account was asked for, and an empty
            // authCodes throws.
            Map.Entry<String, JsonElement> code = codes.entrySet().iterator().next();
            String email = code.getValue().getAsString();
            long expires = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TOKEN_SECONDS;
            // Unlike Google's screen, which returns the scopes the user granted, this grants none
            // whatever was requested, and the account expires one hour on.
            GoogleSignInAccount google = GoogleSignInAccount.zaa(new JSONObject().put("email", email).put("obfuscatedIdentifier", email)
                    .put("serverAuthCode", code.getKey()).put("expirationTime", String.valueOf(expires)).put("grantedScopes", new JSONArray()).toString());
            Parcel parcel = Parcel.obtain();
            int header = SafeParcelWriter.beginObjectHeader(parcel);
            SafeParcelWriter.writeString(parcel, 4, email, false);
            SafeParcelWriter.writeParcelable(parcel, 7, google, 0, false);
            SafeParcelWriter.writeString(parcel, 8, email, false);
            SafeParcelWriter.finishObjectHeader(parcel, header);
            parcel.setDataPosition(0);
            SignInAccount answer = SignInAccount.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return answer;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @ForType(SignInHubActivity.class)
    interface Hub {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
