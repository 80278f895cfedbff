// README's start command: the app started as the system starts it, on the stand-ins. Opens the
// launcher screen, follows the screens it starts, then saves a picture of the front screen to
// target/start.png and prints its texts.
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().startHosts();
        try {
            host.launch();
            host.runUntil(() -> false, 3000);
            host.savePicture(new File("target/start.png"));
            System.out.println("Front screen: " + host.front().getClass().getSimpleName());
            host.texts().forEach(System.out::println);
        } finally {
            host.stopHosts();
        }
    }
}
