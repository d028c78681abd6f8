/*
 * Drives the whole game on one thread, one tick and one blocking repaint every 50 ms. keyPressed
 * and keyReleased run on the event thread and OR key bits into two queues under the screen's lock.
 * tick takes both queues at once, so a key that arrives mid-tick counts in the next tick. A fade
 * counter runs each transition: switchState starts it, tick calls enter at its midpoint, and paint
 * draws a black band that grows to full height and shrinks again. While a dialog is open, pressed
 * keys go to it and the world sees none.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop: one tick every 50 ms on its own thread. Keys are
 * queued by the event thread and handed on at the start of a tick: to the open dialog, else to
 * the world. States: 4 title, 10 loading a map (then 1, playing), 21 the stage's results.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * States tested by tick and paint. LOADING is never kept, because enter turns it into PLAY.
     */
    public static final int PLAY = 1;
    public static final int TITLE = 4;
    public static final int LOADING = 10;
    public static final int RESULTS = 21;
    private static final int TICK_MS = 50;

    public boolean running = true;
    /**
     * Set by switchState and cleared by tick when the fade reaches 0.
     */
    public boolean locked;   // a transition runs; scripts wait
    /**
     * One menu box, reused for every opening.
     */
    public Dialog menu = new Dialog(Dialog.MENU, null, null, null);
    public int state = TITLE;
    private Dialog dialog;
    private int nextState;
    /**
     * Counts down from twice the transition length. The state changes when it equals fadeHalf.
     */
    private int fade;
    private int fadeHalf;
    /**
     * Title cursor: 0 new game, 1 continue.
     */
    private int choice;
    private String toast;
    private int toastTicks;
    /**
     * Key bits gathered since the last tick, read and cleared under the screen's lock.
     */
    private int pressedQueue;
    private int releasedQueue;
    /**
     * Reused every frame for depth sorting. activeCount must not exceed its 160 slots.
     */
    private Actor[] sorted = new Actor[160];
    /**
     * Built once, at the first night frame's size.
     */
    private Image night;

    public GameScreen() {
        setFullScreenMode(true);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // Blocks until paint has finished, so each frame shows a completed tick.
            serviceRepaints();
            try {
                // Sleeps for the rest of the 50 ms, at least 1 ms. A 30 ms tick sleeps 20 ms; a 70
                // ms tick sleeps 1 ms.
                Thread.sleep(Math.max(1, TICK_MS - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    public void tick() {
        int pressed;
        int released;
        // Both queues are read and zeroed under one lock, so no key bit is lost between read and
        // reset.
        synchronized (this) {
            pressed = pressedQueue;
            released = releasedQueue;
            pressedQueue = 0;
            releasedQueue = 0;
        }
        World world = Actor.world;
        if (fade > 0) {
            if (--fade == fadeHalf) {
                // With transition 7, fade starts at 14. enter runs when fade reaches 7, mid-fade,
                // and the new state fades in over the last 7 ticks.
                enter(nextState);
            }
            locked = fade > 0;
        }
        if (state == TITLE) {
            // 12 is up | down; either key toggles the choice. The title ignores keys during a
            // fade.
            if (fade == 0 && (pressed & 12) != 0) {
                choice ^= 1;
            }
            if (fade == 0 && (pressed & 0x10) != 0) {
                world.setGameActive(true);
                if (choice == 0) {
                    world.newGame();
                    switchState(LOADING, 7, null);
                } else if (loadGame(world)) {
                    switchState(LOADING, 7, null);
                } else {
                    showToast("没有存档", false, true);
                }
            }
        } else if (state == RESULTS) {
            // Any key leaves the results panel. The map stays loaded.
            if (pressed != 0) {
                state = PLAY;
            }
        } else if (world.gameOver) {
            if (pressed != 0 && fade == 0) {
                world.setGameActive(false);
                switchState(TITLE, 7, null);
            }
        } else if (state == PLAY) {
            boolean toDialog = dialog != null;
            // Bits are sent in increasing order, directions before fire. dialog is checked again
            // each time because fire can close it.
            for (int bit = 1; toDialog && bit <= 0x2000; bit <<= 1) {
                if ((pressed & bit) != 0 && dialog != null) {
                    dialog.key(bit);
                }
            }
            // While a dialog is open the world gets no presses, but it still gets releases.
            world.update(toDialog ? 0 : pressed, released);
        }
        if (toastTicks > 0) {
            toastTicks--;
        }
    }

    private static boolean loadGame(World world) {
        try {
            return world.loadGame();
        } catch (Exception e) {
            // A load that throws counts as having no save.
            return false;
        }
    }

    private void enter(int newState) {
        if (newState == LOADING) {
            try {
                Actor.world.enterMap();
            } catch (Exception e) {
                // A map that fails to load stops the game, with targetMap named in the message.
                throw new RuntimeException("map " + Actor.world.targetMap + ": " + e);
            }
            newState = PLAY;
        }
        if (newState == TITLE) {
            dialog = null;
        }
        state = newState;
    }

    /**
     * Fades out for transition ticks, switches to the state (10 loads targetMap or warps in the
     * map) and fades back in; locked holds for the whole transition.
     */
    public void switchState(int newState, int transition, Object arg) {
        // tick performs the switch at the fade's midpoint, not here.
        nextState = newState;
        fadeHalf = transition;
        fade = transition * 2;
        locked = true;
    }

    public Dialog activeDialog() {
        return dialog;
    }

    public void open(Dialog newDialog) {
        if (newDialog != null) {
            // Refreshed before it shows, so options and ids exist before the first key or paint.
            newDialog.refresh();
        }
        dialog = newDialog;
    }

    /**
     * Re-centres the camera on its target at once, horizontally with x, vertically with y.
     */
    public void resetView(boolean x, boolean y) {
        World world = Actor.world;
        if (x) {
            world.scrollCameraX(world.cameraTarget.posX, 0, 0, true);
        }
        if (y) {
            world.scrollCameraY(world.cameraTarget.groundY, 0, 0, true);
        }
    }

    /**
     * Shows a short message at the top for two seconds; Actor passes the same two flags to every
     * call, so they change nothing.
     */
    public void showToast(String text, boolean a, boolean b) {
        toast = text;
        // 40 ticks of 50 ms is two seconds.
        toastTicks = 40;
    }

    protected void keyPressed(int code) {
        int bit = keyBit(code);
        synchronized (this) {
            // Several presses of one key within a tick merge into a single bit.
            pressedQueue |= bit;
        }
    }

    protected void keyReleased(int code) {
        int bit = keyBit(code);
        synchronized (this) {
            releasedQueue |= bit;
        }
    }

    /**
     * Direction keys and fire (or 5); skills on 1 3 7 9 0; items on * and #.
     */
    private int keyBit(int code) {
        // These keys are matched first, so they never reach getGameAction. 5 always means fire.
        switch (code) {
            case KEY_NUM1: return 0x80;
            case KEY_NUM3: return 0x100;
            case KEY_NUM7: return 0x200;
            case KEY_NUM9: return 0x400;
            case KEY_NUM0: return 0x800;
            case KEY_STAR: return 0x1000;
            case KEY_POUND: return 0x2000;
            case KEY_NUM5: return 0x10;
            default: break;
        }
        switch (getGameAction(code)) {
            case LEFT: return 1;
            case RIGHT: return 2;
            case UP: return 4;
            case DOWN: return 8;
            case FIRE: return 0x10;
            default: return 0;
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        World world = Actor.world;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (state == TITLE) {
            panel(g, new String[] {"新游戏", "继续"}, choice);
        } else if (Actor.player != null) {
            world.paintTiles(g);
            int n = world.activeCount;
            // Insertion sort by groundY, rebuilt every frame. Actors lower on screen are painted
            // later, over the others. Equal groundY keeps the activeActors order.
            for (int i = 0; i < n; i++) {
                Actor actor = world.activeActors[i];
                int j = i;
                for (; j > 0 && sorted[j - 1].groundY > actor.groundY; j--) {
                    sorted[j] = sorted[j - 1];
                }
                sorted[j] = actor;
            }
            for (int i = 0; i < n; i++) {
                sorted[i].paint(g);
            }
            if (world.nightMode) {
                if (night == null) {
                    // Every pixel gets one semi-transparent colour, so the image darkens the whole
                    // scene.
                    int[] argb = new int[w * h];
                    for (int i = 0; i < argb.length; i++) {
                        argb[i] = 0x90000030;
                    }
                    night = Image.createRGBImage(argb, w, h, true);
                }
                g.drawImage(night, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Cutscenes draw black bars at the top and bottom instead of the HUD.
            if (world.cutsceneMode) {
                g.setColor(0);
                g.fillRect(0, 0, w, 32);
                g.fillRect(0, h - 32, w, 32);
            } else {
                world.hud.paint(g, w);
            }
            if (dialog != null) {
                dialog.paint(g, w, h);
            }
            if (state == RESULTS) {
                int kills = 0;
                // The results show the total of killCounts over every actor type.
                for (int i = 0; i < world.killCounts.length; i++) {
                    kills += world.killCounts[i];
                }
                panel(g, new String[] {"战斗结果", "最大连击 " + world.maxCombo, "命中 " + world.hitCount, "击败 " + kills}, -1);
            } else if (world.gameOver) {
                panel(g, new String[] {"游戏结束"}, -1);
            }
        }
        if (toastTicks > 0) {
            int tw = g.getFont().stringWidth(toast) + 8;
            g.setColor(0x000000);
            g.fillRect((w - tw) / 2, 58, tw, g.getFont().getHeight() + 4);
            g.setColor(0xFFFF80);
            g.drawString(toast, w / 2, 60, Graphics.TOP | Graphics.HCENTER);
        }
        if (fade > 0) {
            // The band grows to full height at the midpoint and shrinks again. With fadeHalf 7:
            // fade 10 covers h*4/7, and fade 7 covers all of h.
            int cover = h * (fadeHalf - Math.abs(fade - fadeHalf)) / fadeHalf;
            g.setColor(0);
            g.fillRect(0, (h - cover) / 2, w, cover);
        }
    }

    private void panel(Graphics g, String[] lines, int selected) {
        int lineH = g.getFont().getHeight() + 4;
        // Centres the block of lines vertically. The box is inset 40 pixels on each side.
        int top = (getHeight() - lines.length * lineH) / 2;
        g.setColor(0x102040);
        g.fillRect(40, top - 8, getWidth() - 80, lines.length * lineH + 16);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(i == selected ? 0xFFD040 : 0xFFFFFF);
            g.drawString((i == selected ? "> " : "") + lines[i], getWidth() / 2, top + i * lineH, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
