import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: sets up MicroEmulator's 240 x 320 device without a window, the way
 * org.microemu.app.Headless does, then runs the real screen and world tick by tick.
 */
final class Game
{
    /**
     * Static: the emulator device is set up once per JVM, and every later Game reuses it.
     */
    private static boolean deviceReady;
    final GameScreen screen;
    final World world;

    Game() throws Exception {
        if (!deviceReady) {
            // Reaches Headless's private emulator field to run its setup without opening a window.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List args = new ArrayList();
            // Record stores are kept in memory, so a save made by one Game can be read by a later
            // one in the same run.
            args.add("--rms");
            args.add("memory");
            ((Common) field.get(new Headless())).initParams(args,
                    new DeviceEntry("large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
            deviceReady = true;
        }
        // A fresh screen and world for each Game, so tests share no game state apart from the
        // record stores.
        screen = new GameScreen();
        world = new World(screen);
    }

    /** Title screen, fire on New game (or Continue), then ticks until the map is playing. */
    static Game start(boolean continuing) throws Exception {
        Game game = new Game();
        if (continuing) {
            // DOWN moves the title choice from New game to Continue.
            game.tap(Canvas.DOWN);
        }
        game.tap(Canvas.FIRE);
        game.ticks(20);
        return game;
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            screen.tick();
        }
    }

    /** Presses and releases a game action's key (or a key code below 0 or above 40), a tick each. */
    void tap(int key) {
        press(key);
        screen.tick();
        release(key);
        screen.tick();
    }

    void press(int key) {
        screen.keyPressed(code(key));
    }

    void release(int key) {
        screen.keyReleased(code(key));
    }

    private int code(int key) {
        // Values 1 to 19 are game actions and are mapped to the device's key codes. Key codes such
        // as KEY_NUM0 to 9, KEY_STAR and KEY_POUND are above that range and pass through
        // unchanged.
        return key > 0 && key < 20 ? screen.getKeyCode(key) : key;
    }

    /** Holds a key for n ticks, then releases it. */
    void hold(int key, int n) {
        press(key);
        ticks(n);
        release(key);
        screen.tick();
    }

    /** Ticks until the condition holds, at most n ticks; returns whether it held. */
    boolean until(BooleanSupplier condition, int n) {
        // The condition is checked before each tick, so one that already holds costs no ticks.
        for (int i = 0; i < n && !condition.getAsBoolean(); i++) {
            screen.tick();
        }
        return condition.getAsBoolean();
    }

    /** Moves to option i of the open dialog with up and down, and picks it. */
    void pick(int i) {
        while (dialog().selected != i) {
            tap(dialog().selected < i ? Canvas.DOWN : Canvas.UP);
        }
        tap(Canvas.FIRE);
    }

    Dialog dialog() {
        return screen.activeDialog();
    }

    Actor player() {
        return Actor.player;
    }

    static void put(Actor actor, int x, int y) {
        actor.posX = x;
        actor.groundY = y;
        // posY is set along with groundY so the actor stands on its ground line rather than
        // mid-jump.
        actor.posY = y;
    }

    /** Puts the player dx px left of the target on its ground line, facing it. */
    void beside(Actor target, int dx) {
        put(player(), target.posX - dx, target.groundY);
        // Flag 1 is the face-left flag, so clearing it turns the player right, toward the target.
        player().setFlag(1, false);
    }

    /** Counts the shown, ticking actors of a type. */
    int count(int type) {
        int n = 0;
        for (int i = 0; i < world.activeCount; i++) {
            n += world.activeActors[i].typeId == type ? 1 : 0;
        }
        return n;
    }
}
