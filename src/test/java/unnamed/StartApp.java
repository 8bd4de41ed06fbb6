package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the README's start command runs this to host the app under Robolectric with the
 * settings file named by CABINET_SETTINGS, printing its log and keeping the main looper's clock
 * in step with real time until interrupted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Rig.App.class)
public class StartApp {

    @BeforeClass
    public static void settings() throws Exception {
        Rig.settingsJson = new String(Files.readAllBytes(Paths.get(System.getenv("CABINET_SETTINGS"))), StandardCharsets.UTF_8);
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() throws InterruptedException {
        long last = System.nanoTime();
        while (true) {
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }
}
