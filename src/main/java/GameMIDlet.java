import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the world and its screen, shows the screen and starts the game loop.
 */
public final class GameMIDlet extends MIDlet
{
    private GameScreen screen;

    protected void startApp() {
        // startApp also runs after a resume, so the world and loop are built only once.
        if (screen == null) {
            screen = new GameScreen();
            try {
                new World(screen);
            } catch (Exception e) {
                // This rethrows the checked load error unchecked, since startApp cannot declare
                // it.
                throw new RuntimeException("data: " + e);
            }
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop stops after the tick it is running.
        screen.running = false;
    }
}
