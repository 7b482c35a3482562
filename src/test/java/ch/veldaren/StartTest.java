package ch.veldaren;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.SplashActivity;
import epic.mychart.android.library.utilities.SharedPrefs;
import stubs.StubServer;
import testsupport.Screens;

/**
 * The README's start command: the stub server, and the app started at its launcher and pointed at
 * the server through its own server setting. It prints what each screen it reaches shows, and saves
 * a picture of the last one as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void start() throws IOException {
        // Without the stub.port property, Integer.getInteger gives 0.
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
        try {
            // Both settings are written before the splash opens, so the app reads the stub
            // server's phonebook when it starts.
            SharedPrefs.putBoolean(MyChartManager.PREF_KEY_CUSTOM_SERVER_ENABLED, true);
            SharedPrefs.putString(MyChartManager.sPrefKeyCustomServerUrl, server.getBaseUrl() + "phonebook.xml");
            Activity screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).get();
            show(screen);
            Screens.run(1600);
            screen = Screens.open(Screens.next()).get();
            assertEquals(LoginActivity.class, screen.getClass());
            show(screen);
            // On first run the login screen asks for the licence agreement first.
            screen = Screens.open(Screens.next()).get();
            assertEquals(EulaActivity.class, screen.getClass());
            show(screen);
            System.out.println("The stub server answered: " + server.getRequests());
            View view = screen.getWindow().getDecorView();
            // createBitmap throws on a zero size, so the screen must already have been laid out.
            Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(picture));
            // The target directory must exist for this write to succeed.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // The server is stopped even when an assertion fails, so its port is freed.
            server.stop();
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")\n" + Screens.texts(screen));
    }
}
