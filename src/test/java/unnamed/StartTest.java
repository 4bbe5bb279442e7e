package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsTheTitleMenu() {
        GameScene scene = Phone.boot();
        synchronized (GameCanvas.getLock()) {
            assertEquals("Play", scene.getLeftLabel());
        }
    }
}
