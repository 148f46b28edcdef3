package de.braranex.avril;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.braranex.avril.stub.StandInServer;
import de.braranex.avril.testing.AppScreens;
import de.braranex.avril.testing.MosquittoBroker;
import de.braranex.avril.testing.SyncStatusShadow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

/**
 * The README's start command, not a test (surefire runs it only when named): starts the stand-in
 * server with the data file -Dstart.data, then the app under Robolectric from the manifest's
 * launcher intent, and writes a picture of its window to -Dstart.picture. The MQTT broker runs
 * meanwhile (MosquittoBroker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public MosquittoBroker broker = new MosquittoBroker();

    @Test
    public void start() throws Exception {
        String data = System.getProperty("start.data");
        StandInServer server = new StandInServer(BuildConfig.ServerPort, data == null ? null : Paths.get(data));
        server.start();
        try {
            Activity activity = (Activity) AppScreens.launch().get();
            View window = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            String file = System.getProperty("start.picture", "main-screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of " + activity.getClass().getSimpleName() + " written to " + file);
        } finally {
            server.stop();
        }
    }
}
