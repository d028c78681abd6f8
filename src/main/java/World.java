import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Everything that Actor reaches through Actor.world: the map and its actors, the camera, the
 * keys, the player's stats, items, skills and quests, the scripts' variables and the dialogs that
 * scripts open.
 */
public final class World
{
    public static final int TILE = 16;
    private static final int MAX_ACTORS = 160;
    private static final int TYPES = 40;
    private static final int MAX_STACK = 99;
    private static final int COMBO_PAUSE = 40;   // ticks without a hit before the combo lapses
    private static final int BUFF_TICKS = 600;
    private static final int[][] SOUNDS = {{880}, {660, 440}, {220, 110}, {523, 784}};
    private static final int[] TUNE = {262, 330, 392, 330, 294, 349, 440, 349};

    private final GameScreen screen;
    private final Random rng = new Random();
    private int tickCount;

    // ================= Keys =================
    private int keysDown;
    private int keysPressed;
    private int keysReleased;
    private int scriptKeys;
    public boolean inputLocked;
    private boolean moveLocked;
    public boolean gameOver;

    // ================= Sprites =================
    public SpriteDef[] spriteDefs = new SpriteDef[TYPES];
    public Image[] images = new Image[256];
    public int[] imageRefCounts = new int[256];

    // ================= Map and actors =================
    public int currentMap = -1;
    public int targetMap;
    public int mapWidth;
    public int mapHeight;
    private int cols;
    private byte[][] layers;
    public boolean isometric;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;
    public int goalX;
    public int goalY;
    public int groupCount;
    public int[] groupSizes;
    public short[][] groupMembers;
    public int currentGroup = -1;
    public String[] strings;
    public short[][][] scripts;
    public short[] scriptIds;
    public short[] scriptVars = new short[64];
    public Actor[] actors = new Actor[MAX_ACTORS];
    public int actorCount;
    public int persistentActorCount;
    public Actor[] activeActors = new Actor[MAX_ACTORS];
    public int activeCount;
    public ObjectList bossList = new ObjectList();
    public short[] actorBoxes;
    public int playerType = 10;

    // ================= Camera =================
    private int camX;
    private int camY;
    private int scrollX;
    private int scrollY;
    public int viewOffsetX;
    public int viewOffsetY;
    public Actor cameraTarget;

    // ================= Combat and HUD =================
    public int attackPower;
    public int critRate;
    public int critBonus;
    public int dodgeRate;
    public int dodgeBonus;
    private Bonus bonus;
    public int sceneMode;
    public int targetSceneMode;
    public int comboCount;
    public int comboTimer;
    public int maxCombo;
    public int hitCount;
    public int hitTimer;
    public boolean attackLanded;
    public Hud hud = new Hud();
    public int sfxChannel = 0;
    public int sfxChannelAlt = 1;
    private int music = -1;
    private Player[] players = new Player[SOUNDS.length + 8];
    private Player[] channels = new Player[3];   // sfxChannel, sfxChannelAlt and the music

    // ================= Player data =================
    public int exp;
    public int expToNext;
    public int statStrength;
    public int statDefense;
    public int statMaxHp;
    public int statMaxMp;
    public int statAgility;
    public int skillPoints;
    public int gold;
    public int[] killCounts = new int[TYPES];
    public Skill[] skills;
    private Skill[] skillKeys = new Skill[5];
    public Drop[] items;
    public int[] itemCounts;
    public int[] storage;
    public int[] equipped = new int[6];
    public int[] hotkeyItems = new int[2];
    public Quest[] quests;

    // ================= Scenes =================
    public boolean loadingSave;
    public int savedLevel;
    public int savedHp;
    public int savedMp;
    public int savedMaxHp;
    public int savedMaxMp;
    public int spawnX = -1;
    public int spawnY = -1;
    public boolean spawnFacingLeft;
    public boolean mapChanged;
    public boolean warpingInMap;
    public boolean cutsceneMode;
    public boolean nightMode;
    public boolean inBattleScene;
    public Actor battleActor;
    public int markX = -1;
    public int markY = -1;

    public World(GameScreen screen) throws Exception {
        // Actor.world is set first, so any Actor made later reaches this world.
        Actor.world = this;
        this.screen = screen;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
        // data.bin holds the items, then the skills, then the quests, each led by its count.
        items = new Drop[in.readShort()];
        for (int i = 0; i < items.length; i++) {
            Drop item = items[i] = new Drop();
            item.id = i;
            item.name = in.readUTF();
            item.iconType = in.readByte();
            item.kind = in.readByte();
            item.value = in.readShort();
            item.price = in.readShort();
            for (int s = 0; s < 6; s++) {
                item.stats[s] = in.readShort();
            }
        }
        skills = new Skill[in.readByte()];
        for (int i = 0; i < skills.length; i++) {
            Skill skill = skills[i] = new Skill();
            skill.name = in.readUTF();
            skill.state = in.readByte();
            skill.mpCost = in.readShort();
        }
        quests = new Quest[in.readByte()];
        for (int i = 0; i < quests.length; i++) {
            Quest quest = quests[i] = new Quest();
            quest.id = i;
            quest.name = in.readUTF();
            quest.text = in.readUTF();
            quest.giver = in.readShort();
            quest.goalType = in.readByte();
            quest.goalCount = in.readShort();
            quest.rewardGold = in.readShort();
            quest.rewardItem = in.readShort();
        }
        in.close();
        // The inventory arrays are sized by the item count, so they can only be made after the
        // items are read.
        resetInventory();
    }

    public GameScreen screen() {
        return screen;
    }

    // ================= Loop and keys =================

    /**
     * One game tick: takes this tick's key changes, ticks every actor (hidden script runners
     * included; tick() skips ended ones itself) and moves the camera.
     */
    public void update(int pressed, int released) {
        // Only the low four bits are masked, and only from this tick's presses. Releases still
        // clear keysDown, and script keys are added after the mask, so scripts can still move the
        // player.
        if (moveLocked) {
            pressed &= ~15;
        }
        // A script key counts as a press for one tick only. It never enters keysDown, so isKeyDown
        // does not see it.
        keysPressed = pressed | scriptKeys;
        keysReleased = released;
        // When a key is pressed and released within the same tick, its bit stays in keysPressed
        // but is cleared from keysDown.
        keysDown = (keysDown | pressed) & ~released;
        scriptKeys = 0;
        tickCount++;
        // actorCount is read again on every pass. An actor spawned during this loop is appended
        // and ticked in the same tick.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].tick();
            }
        }
        // The camera moves after the actors, so it follows positions from this tick.
        updateCamera();
    }

    public boolean isKeyDown(int bit) {
        return (keysDown & bit) != 0;
    }

    public boolean isKeyPressed(int bit) {
        return (keysPressed & bit) != 0;
    }

    public boolean isKeyReleased(int bit) {
        return (keysReleased & bit) != 0;
    }

    public void clearKeys() {
        // scriptKeys is left alone here, so a key a script pressed still arrives on the next tick.
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * A key pressed by a script reaches the player on the next tick, whichever actor runs first.
     */
    public void pressKey(int bit) {
        scriptKeys |= bit;
    }

    // ================= Sprites and drawing =================

    public SpriteDef loadSpriteDef(int type) {
        if (spriteDefs[type] == null) {
            try {
                // A missing or unreadable file becomes a RuntimeException naming the type.
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s" + type + ".bin"));
                spriteDefs[type] = new SpriteDef(in);
                in.close();
            } catch (Exception e) {
                throw new RuntimeException("sprite " + type + ": " + e);
            }
            // A def's images are loaded only when the def itself is first loaded. Images shared
            // between defs are read once.
            for (int i = 0; i < spriteDefs[type].imageIds.length; i++) {
                loadImage(spriteDefs[type].imageIds[i]);
            }
        }
        return spriteDefs[type];
    }

    private Image loadImage(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage(getClass().getResourceAsStream("/i" + id + ".png"));
            } catch (Exception e) {
                throw new RuntimeException("image " + id + ": " + e);
            }
        }
        return images[id];
    }

    /**
     * Draws text one strip cell per character, the cell being the character's index in charset;
     * row picks the strip's row of cells.
     */
    public void drawNumber(Graphics g, Image image, String text, String charset, int x, int y, int cellW, int cellH,
            int anchor, int spacing, int row) {
        // The width counts spacing between cells only. For example, "123" with 8-pixel cells and
        // spacing 1 is 3 * 9 - 1 = 26 wide, so HCENTER shifts x left by 13.
        int packed = frameAnchor(anchor, 0, text.length() * (cellW + spacing) - spacing, cellH);
        x -= packed >> 16;
        y -= (short) packed;
        for (int i = 0; i < text.length(); i++) {
            // A character missing from charset draws nothing but still takes its cell's width.
            int cell = charset.indexOf(text.charAt(i));
            if (cell >= 0) {
                g.drawRegion(image, cell * cellW, row * cellH, cellW, cellH, Sprite.TRANS_NONE, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += cellW + spacing;
        }
    }

    /**
     * The offset of a Graphics anchor point in a w x h box starting at x: x in the high 16 bits,
     * y in the low 16.
     */
    public int frameAnchor(int anchor, int x, int w, int h) {
        // HCENTER is checked before RIGHT and VCENTER before BOTTOM, so a centre flag wins if both
        // are set. LEFT and TOP add nothing.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        int y = 0;
        if ((anchor & Graphics.VCENTER) != 0) {
            y = h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y = h;
        }
        // x keeps its sign in the high half, and readers get it back with >> 16. y is masked to 16
        // bits, and readers get it back with a cast to short. Both must fit in a signed 16-bit
        // range.
        return x << 16 | y & 0xFFFF;
    }

    public void paintTiles(Graphics g) {
        Image tiles = loadImage(0);
        // Rows run from the one under the top of the view to the one under its bottom edge,
        // stopping at the last map row. Columns work the same way.
        for (int r = camY / TILE; r <= (camY + screen.getHeight()) / TILE && r < layers[0].length / cols; r++) {
            for (int c = camX / TILE; c <= (camX + screenWidth()) / TILE && c < cols; c++) {
                g.drawRegion(tiles, layers[0][r * cols + c] * TILE, 0, TILE, TILE, Sprite.TRANS_NONE,
                        c * TILE - camX + viewOffsetX, r * TILE - camY + viewOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ================= Map and actors =================

    /**
     * Reads /m{map}.bin: size, the three tile layers (0 drawn, 2 collision), the walkable area,
     * the goal, the groups, the strings, the script pages and the actor records; then every actor
     * gets initBehavior.
     */
    public void loadMap(int map) throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + map + ".bin"));
        cols = in.readShort();
        int rows = in.readShort();
        isometric = in.readBoolean();
        mapWidth = cols * TILE;
        mapHeight = rows * TILE;
        layers = new byte[3][cols * rows];
        for (int l = 0; l < 3; l++) {
            in.readFully(layers[l]);
        }
        boundLeft = in.readShort();
        boundTop = in.readShort();
        boundRight = in.readShort();
        boundBottom = in.readShort();
        goalX = in.readShort();
        goalY = in.readShort();
        groupCount = in.readByte();
        groupSizes = new int[groupCount];
        groupMembers = new short[groupCount][];
        for (int i = 0; i < groupCount; i++) {
            groupSizes[i] = in.readByte();
            groupMembers[i] = new short[groupSizes[i]];
            for (int j = 0; j < groupSizes[i]; j++) {
                groupMembers[i][j] = in.readShort();
            }
        }
        currentGroup = -1;
        strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        int pages = in.readShort();
        scriptIds = new short[pages];
        scripts = new short[pages][][];
        for (int p = 0; p < pages; p++) {
            scriptIds[p] = in.readShort();
            scripts[p] = new short[in.readShort()][];
            for (int s = 0; s < scripts[p].length; s++) {
                short[] command = scripts[p][s] = new short[in.readByte()];
                for (int i = 0; i < command.length; i++) {
                    command[i] = in.readShort();
                }
            }
        }
        // Only the map's own actors are persistent. Spawned actors are added after them.
        actorCount = persistentActorCount = in.readShort();
        actorBoxes = new short[actorCount * 4];
        // Replacing the array drops every actor of the previous map, spawned ones included.
        actors = new Actor[MAX_ACTORS];
        bossList.clear();
        for (short id = 0; id < actorCount; id++) {
            (actors[id] = new Actor()).load(in, id);
        }
        in.close();
        currentMap = map;
        // Every actor is loaded before any initBehavior runs, so a behavior can reach any other
        // actor by id.
        refreshActorList();
        for (int i = 0; i < actorCount; i++) {
            actors[i].initBehavior();
        }
    }

    /**
     * Screen state 10: loads targetMap, or with warpingInMap moves the player within the map.
     * Either way the player enters the stage and the camera starts on it.
     */
    public void enterMap() throws Exception {
        if (warpingInMap) {
            Actor.player.initBehavior();
        } else {
            loadMap(targetMap);
            sceneMode = targetSceneMode;
        }
        // This is cleared only after the map's actors were set up, so their initBehavior still
        // sees a save being loaded.
        loadingSave = false;
        updatePlayerStats();
        cameraTarget = Actor.player;
        // Jumping at once keeps the camera from scrolling over from where it stood on the previous
        // map.
        scrollCameraX(cameraTarget.posX, 0, 0, true);
        scrollCameraY(cameraTarget.groundY, 0, 0, true);
    }

    /**
     * A result of -1 means blocked; so is everything outside the map. Isometric maps keep their
     * collision in the same ground coordinates, so the flags do not change the lookup.
     */
    public int getTileAt(int x, int y, int layer, boolean iso, boolean b) {
        int c = x / TILE;
        int r = y / TILE;
        // Negative coordinates must be rejected before the division. Integer division truncates
        // toward zero, so x = -5 gives c = 0 and would read column 0. The length check covers rows
        // below the map.
        if (x < 0 || y < 0 || c >= cols || r * cols >= layers[layer].length) {
            return -1;
        }
        return layers[layer][r * cols + c];
    }

    public int toScreen(int x, int y) {
        // This uses the same packing as frameAnchor. The ground point (32, 16) becomes screen x 16
        // and screen y 24.
        return (x - y) << 16 | (x + y) / 2 & 0xFFFF;
    }

    public Actor getActor(int id) {
        return actors[id];
    }

    public void refreshActorList() {
        activeCount = 0;
        for (int i = 0; i < actorCount; i++) {
            // Actors carrying either bit of 0x50 are left out. Ended spawns carry 0x40. The list
            // keeps slot order.
            if (actors[i] != null && (actors[i].flags & 0x50) == 0) {
                activeActors[activeCount++] = actors[i];
            }
        }
    }

    /**
     * Takes an ended spawned actor's slot, or a new one at actorCount, and starts it on the given
     * action at its owner's position and facing. Without activate the caller places it and calls
     * onSpawn itself.
     */
    public Actor spawnActor(int type, int frame, boolean activate, Actor owner) {
        int id = persistentActorCount;
        // The search starts at persistentActorCount, so the map's own actors never lose their
        // slots. Slots from there to actorCount are always filled, so actors[id] is never null
        // here.
        while (id < actorCount && !actors[id].hasFlag(0x40)) {
            id++;
        }
        Actor actor;
        if (id < actorCount) {
            (actor = actors[id]).reset();
        } else {
            // The array is never grown. Spawned and map actors together can fill at most
            // MAX_ACTORS (160) slots.
            actor = actors[actorCount++] = new Actor();
        }
        actor.init(id, type, frame);
        actor.owner = owner;
        if (owner != null) {
            actor.copyPosition(owner);
            // Flag 1 is the facing saved as spawnFacingLeft, so a spawn faces the way its owner
            // does.
            actor.setFlag(1, owner.hasFlag(1));
        }
        actor.setAction(frame, true);
        if (activate) {
            actor.onSpawn();
        }
        return actor;
    }

    // ================= Camera =================

    public int cameraX() {
        return camX;
    }

    public int cameraY() {
        return camY;
    }

    public int screenWidth() {
        return screen.getWidth();
    }

    /**
     * Centres the view on pos, within the map; immediate jumps there, otherwise updateCamera
     * scrolls there. Actor passes 0 for both middle arguments.
     */
    public void scrollCameraX(int pos, int a, int b, boolean immediate) {
        // min comes before max, so a map narrower than the screen pins the view at 0. With a
        // 320-wide map and a 240-wide screen, pos 300 gives min(180, 80) = 80.
        scrollX = Math.max(0, Math.min(pos - screenWidth() / 2, mapWidth - screenWidth()));
        if (immediate) {
            camX = scrollX;
        }
    }

    public void scrollCameraY(int pos, int a, int b, boolean immediate) {
        scrollY = Math.max(0, Math.min(pos - screen.getHeight() / 2, mapHeight - screen.getHeight()));
        if (immediate) {
            camY = scrollY;
        }
    }

    /**
     * Follows cameraTarget, covering a quarter of the remaining distance each tick.
     */
    public void updateCamera() {
        if (cameraTarget != null) {
            scrollCameraX(cameraTarget.posX, 0, 0, false);
            scrollCameraY(cameraTarget.groundY, 0, 0, false);
        }
        // Adding 3 toward the target before dividing by 4 makes each step round away from zero, so
        // the camera always arrives. A gap of 40 moves 10 (43 / 4), a gap of 1 still moves 1 and a
        // gap of 0 moves 0 ((0 - 3) / 4 truncates to 0). Without the bias, gaps under 4 would
        // never close.
        camX += (scrollX - camX + (scrollX > camX ? 3 : -3)) / 4;
        camY += (scrollY - camY + (scrollY > camY ? 3 : -3)) / 4;
    }

    public int random(int lo, int hi) {
        // Both ends are included, so random(1, 6) can return 1 through 6. hi below lo makes
        // nextInt throw.
        return lo + rng.nextInt(hi - lo + 1);
    }

    public int distance(int x1, int y1, int x2, int y2) {
        return MathUtil.hypot(x2 - x1, y2 - y1);
    }

    // ================= Combat =================

    /**
     * Sums the stats of the equipped items: [0] attack, [1] defense, [2] max hp, [3] max mp,
     * [4] crit, [5] dodge.
     */
    public int[] equipmentStats() {
        int[] sum = new int[6];
        for (int slot = 0; slot < equipped.length; slot++) {
            // -1 marks an empty slot. Slot numbers are item kinds, since equip stores each item
            // under its kind.
            if (equipped[slot] >= 0) {
                for (int i = 0; i < 6; i++) {
                    sum[i] += items[equipped[slot]].stats[i];
                }
            }
        }
        return sum;
    }

    public Bonus activeBonus() {
        // tickCount counts update calls. An expired bonus stays stored but is no longer returned.
        return bonus != null && tickCount < bonus.endTick ? bonus : null;
    }

    public void updateCombo() {
        // The combo lapses on the 41st call without the timer being reset.
        if (++comboTimer > COMBO_PAUSE) {
            comboCount = 0;
            hud.flash(2, false);
        }
    }

    /**
     * Sound id plays on a channel, stopping what that channel played before.
     */
    public void playSound(int id, int channel) {
        play(channel, id % SOUNDS.length, SOUNDS[id % SOUNDS.length], 60, 1);
    }

    /**
     * Music id loops its tune (the same tune, a step higher each id) until another id; -1 stops
     * it.
     */
    public void playMusic(int id) {
        music = id;
        if (id < 0) {
            play(2, -1, null, 0, 0);
            return;
        }
        int[] tune = new int[TUNE.length];
        for (int i = 0; i < tune.length; i++) {
            // id 0 plays the tune as written. id 4 multiplies by 12 / 8, so 262 Hz becomes 393 Hz.
            // Ids eight apart give the same tune.
            tune[i] = TUNE[i] * (8 + id % 8) / 8;
        }
        // Music players follow the four sound effect players. Ids eight apart share one player.
        play(2, SOUNDS.length + id % 8, tune, 200, -1);
    }

    /**
     * MMAPI players, made once for each sound, from a square-wave tone per note. Without an audio
     * device MMAPI fails, and the game goes on quietly.
     */
    private void play(int channel, int sound, int[] hz, int ms, int loops) {
        try {
            // Only this channel's previous sound stops. A player shared by two channels is stopped
            // for both.
            if (channels[channel] != null) {
                channels[channel].stop();
            }
            if (sound < 0) {
                return;
            }
            // Each player is built once and kept. Its loop count is set only here, so a sound
            // keeps the count it was first played with.
            if (players[sound] == null) {
                players[sound] = Manager.createPlayer(new ByteArrayInputStream(wav(hz, ms)), "audio/x-wav");
                players[sound].setLoopCount(loops);
            }
            channels[channel] = players[sound];
            // Rewinding makes a replayed sound start from the beginning instead of resuming.
            players[sound].setMediaTime(0);
            players[sound].start();
        } catch (Throwable e) {
        }
    }

    // 8 kHz, 8-bit mono
    private static byte[] wav(int[] hz, int ms) {
        // At 8 kHz there are 8 samples per millisecond, so a 60 ms sound effect note is 480
        // samples.
        int perNote = 8 * ms;
        int n = perNote * hz.length;
        byte[] data = new byte[44 + n];
        // These are the eleven 32-bit fields of the 44-byte WAV header. The loop writes each one
        // low byte first. 36 + n is the chunk size after the first 8 bytes, and n is the sample
        // data size. A rate of 8000 serves as both the sample and the byte rate because one sample
        // is one byte.
        int[] header = {0x46464952, 36 + n, 0x45564157, 0x20746D66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, n};
        for (int i = 0; i < 44; i++) {
            data[i] = (byte) (header[i / 4] >> i % 4 * 8);
        }
        for (int i = 0; i < n; i++) {
            // This is the number of samples per half wave at 8000 samples a second. Integer
            // division rounds the pitch: 880 Hz gives 4, so the level flips every 4 samples and
            // sounds at 1000 Hz. An hz above 4000 makes half 0, so every note must be at most 4000
            // Hz.
            int half = 4000 / hz[i / perNote];
            // The two levels sit 40 above and 40 below 128, the silent midpoint of unsigned 8-bit
            // samples.
            data[44 + i] = (byte) (i / half % 2 == 0 ? 168 : 88);
        }
        return data;
    }

    // ================= Player data, levels, skills =================

    public void resetPlayerData() {
        exp = 0;
        statStrength = 20;
        statDefense = 5;
        statMaxHp = 100;
        statMaxMp = 40;
        statAgility = 10;
        critRate = 30;
        dodgeRate = 30;
        skillPoints = 0;
        killCounts = new int[TYPES];
        comboCount = 0;
        maxCombo = 0;
        hitCount = 0;
        bonus = null;
        for (int i = 0; i < skills.length; i++) {
            skills[i].level = (byte) (i == 0 ? 1 : 0);
            // Hotkey i starts with skill i. This assumes there are at most five skills, the size
            // of skillKeys.
            skillKeys[i] = skills[i];
        }
    }

    /**
     * Strength (three each) and the equipped attack make attackPower; defense (four hp each) and
     * equipment raise max hp; agility adds to the crit and dodge chances.
     */
    public void updatePlayerStats() {
        int[] eq = equipmentStats();
        Actor player = Actor.player;
        attackPower = statStrength * 3 + eq[0];
        critBonus = statAgility;
        dodgeBonus = statAgility;
        // With the starting stats and nothing equipped, max hp is 100 + 5 * 4 = 120 and
        // attackPower is 20 * 3 = 60.
        player.maxHp = statMaxHp + (statDefense + eq[1]) * 4 + eq[2];
        player.maxMp = statMaxMp + eq[3];
        // Current hp and mp are cut down to the new maximums. Taking gear off can lower them, but
        // putting it on never raises them.
        player.hp = Math.min(player.hp, player.maxHp);
        player.mp = Math.min(player.mp, player.maxMp);
        expToNext = player.level * 100;
    }

    public void useSkill(int hotkeyBit) {
        Skill skill = equippedSkill(hotkeyBit);
        Actor player = Actor.player;
        if (skill != null && skill.level > 0 && player.mp >= skill.mpCost) {
            player.mp -= skill.mpCost;
            player.setState(skill.state);
        }
    }

    public Skill equippedSkill(int hotkeyBit) {
        return skillKeys[keyIndex(hotkeyBit)];
    }

    public void equipSkill(int hotkeyBit, Skill skill) {
        skillKeys[keyIndex(hotkeyBit)] = skill;
    }

    // The five skill hotkeys are the bits 0x80 to 0x800.
    private static int keyIndex(int hotkeyBit) {
        int i = 0;
        // Bit 0x80 gives index 0 and 0x800 gives index 4. hotkeyBit must be exactly one of these
        // five bits. Any other value never matches, because the shift wraps at 32.
        while (0x80 << i != hotkeyBit) {
            i++;
        }
        return i;
    }

    /**
     * Spends a skill point on a skill below level 6.
     */
    public boolean upgradeSkill(Skill skill) {
        if (skillPoints <= 0 || skill.level >= 6) {
            return false;
        }
        skillPoints--;
        skill.level++;
        return true;
    }

    // ================= Items and gold =================

    public void resetInventory() {
        itemCounts = new int[items.length];
        storage = new int[items.length];
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = -1;
        }
        hotkeyItems[0] = 0;
        hotkeyItems[1] = 0;
        gold = 0;
    }

    /**
     * Returns false, adding nothing, when the stack would pass 99. The flag is not needed: every
     * caller gets the same limit.
     */
    public boolean addItem(int id, int count, boolean flag) {
        if (itemCounts[id] + count > MAX_STACK) {
            return false;
        }
        itemCounts[id] += count;
        return true;
    }

    /**
     * An item that runs out is taken off too.
     */
    public void removeItem(int id, int count) {
        itemCounts[id] = Math.max(0, itemCounts[id] - count);
        // An item is unequipped only when the item of that kind in the slot is this very id. Kinds
        // 0 to 5 are the equipment slots.
        if (itemCounts[id] == 0 && items[id].kind < 6 && equipped[items[id].kind] == id) {
            equipped[items[id].kind] = -1;
            updatePlayerStats();
        }
    }

    /**
     * Uses up one potion or buff item; anything else, or an item not held, does nothing.
     */
    public boolean useItem(Drop item) {
        if (itemCounts[item.id] <= 0) {
            return false;
        }
        if (item.kind == Drop.HP_POTION) {
            Actor.player.heal(item.value);
        } else if (item.kind == Drop.MP_POTION) {
            Actor.player.restoreMp(item.value);
        } else if (item.kind == Drop.BUFF) {
            // A new buff replaces any running one, and it lasts 600 ticks from now.
            bonus = new Bonus(item.value, tickCount + BUFF_TICKS);
        } else {
            return false;
        }
        itemCounts[item.id]--;
        playSound(3, sfxChannelAlt);
        return true;
    }

    public void equip(Drop item) {
        // The kind must be below 6 to name a slot. Whether the item is held is not checked here.
        equipped[item.kind] = item.id;
        updatePlayerStats();
    }

    /**
     * Equips the first held item of each equipment slot and puts the two starting potions on the
     * item hotkeys.
     */
    public void equipDefaults() {
        // The loop runs from the last id down, so the lowest held id of each kind is written last
        // and wins.
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].kind < 6 && itemCounts[i] > 0) {
                equipped[items[i].kind] = i;
            }
        }
        hotkeyItems[0] = 68;
        hotkeyItems[1] = 69;
    }

    public void addGold(int amount) {
        gold += amount;
    }

    public Drop[] itemsInRange(Drop[] table, int lo, int hi) {
        Drop[] found = new Drop[hi - lo + 1];
        // hi is inclusive. The array holds the same Drop objects as table.
        System.arraycopy(table, lo, found, 0, found.length);
        return found;
    }

    // ================= Quests =================

    public void resetQuests() {
        for (int i = 0; i < quests.length; i++) {
            quests[i].accepted = false;
            quests[i].completed = false;
            quests[i].reported = false;
            quests[i].tracked = false;
        }
    }

    public void acceptQuest(Quest quest) {
        quest.accepted = true;
        // The kill count of the goal type is recorded when the quest is accepted, and saveGame
        // keeps it.
        quest.killsAtStart = killCounts[quest.goalType];
    }

    public void completeQuest(Quest quest) {
        quest.completed = true;
        addGold(quest.rewardGold);
        // rewardItem -1 means no item. When the stack is at 99, addItem refuses and the item is
        // lost, but the gold was already given.
        if (quest.rewardItem >= 0) {
            addItem(quest.rewardItem, 1, false);
        }
    }

    /**
     * An accepted, unfinished quest of this giver whose goal is met, else null.
     */
    public Quest findQuest(int giverId) {
        for (int i = 0; i < quests.length; i++) {
            Quest quest = quests[i];
            if (quest.accepted && !quest.completed && quest.giver == giverId && quest.progress() >= quest.goalCount) {
                return quest;
            }
        }
        return null;
    }

    /**
     * The first accepted quest that is not completed.
     */
    public Quest currentQuest() {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].accepted && !quests[i].completed) {
                return quests[i];
            }
        }
        return null;
    }

    // ================= Dialogs =================

    /**
     * x is the left edge of the title tab, top moves the box to the top of the screen.
     */
    public void showDialog(GameScreen screen, String title, String text, int x, boolean top, Actor actor, Object extra) {
        Dialog dialog = new Dialog(Dialog.TEXT, title, new String[] {text}, actor);
        dialog.x = x;
        dialog.top = top;
        screen.open(dialog);
    }

    /**
     * Kind 0 asks yes or no and writes 1 or 0 into scriptVars[var]; any other kind only shows the
     * text.
     */
    public void showMessageBox(GameScreen screen, String title, String text, int var, int kind, boolean top, Actor actor,
            Object extra) {
        Dialog dialog = new Dialog(kind == 0 ? Dialog.YES_NO : Dialog.TEXT, title, new String[] {text}, actor);
        dialog.var = var;
        dialog.top = top;
        screen.open(dialog);
    }

    public void showChoice(GameScreen screen, String[] options, int var, Actor actor) {
        Dialog dialog = new Dialog(Dialog.CHOICE, null, null, actor);
        dialog.options = options;
        dialog.var = var;
        screen.open(dialog);
    }

    /**
     * The portrait stands on the box at x, facing left when flip.
     */
    public void showTalk(GameScreen screen, String[] lines, Actor portrait, int x, boolean flip, Actor actor, Object extra) {
        Dialog dialog = new Dialog(Dialog.TEXT, null, lines, actor);
        dialog.portrait = portrait;
        dialog.x = x;
        dialog.flip = flip;
        screen.open(dialog);
    }

    /**
     * A one-line banner whose centre is at (x, y) on the screen.
     */
    public void showNotice(GameScreen screen, String text, int x, int y, Actor actor, Object extra) {
        Dialog dialog = new Dialog(Dialog.NOTICE, null, new String[] {text}, actor);
        dialog.x = x;
        dialog.y = y;
        screen.open(dialog);
    }

    public void openMenu(GameScreen screen, Object actor, String extra) {
        screen.menu.open(0, (Actor) actor);
    }

    /**
     * Mode 1 lists the reward (gold, rewardText and lines) under the quest; other modes show the
     * quest alone. The script goes on where it stands, so page is not needed.
     */
    public void showQuest(GameScreen screen, String title, Quest quest, int mode, int gold, String rewardText,
            String[] lines, int page, Actor actor, Object extra) {
        ObjectList text = new ObjectList();
        text.add(quest.name);
        text.add(quest.text);
        if (mode == 1) {
            text.add("奖励: " + gold + "金 " + rewardText);
            for (int i = 0; lines != null && i < lines.length; i++) {
                if (lines[i] != null) {
                    text.add(lines[i]);
                }
            }
        }
        String[] shown = new String[text.size];
        text.copyInto(shown);
        screen.open(new Dialog(Dialog.TEXT, title, shown, actor));
    }

    /**
     * Buying lists the goods (ids, -1 for none); selling lists the held items. Prices are the
     * item's price times priceRate percent.
     */
    public void openStore(GameScreen screen, boolean buying, int priceRate, short[] goods, Actor actor, Object extra) {
        Dialog dialog = new Dialog(buying ? Dialog.BUY : Dialog.SELL, buying ? "商店" : "出售", null, actor);
        dialog.goods = goods;
        dialog.rate = priceRate;
        screen.open(dialog);
    }

    /**
     * Offers count of item id for one of each item that the lines name. repeatable lets the trade
     * be made again while the dialog is open.
     */
    public void openTrade(GameScreen screen, int id, Actor actor, Object extra, int count, String title, String[] lines,
            boolean repeatable) {
        Dialog dialog = new Dialog(Dialog.TRADE, title, lines, actor);
        dialog.offer = id;
        dialog.rate = count;
        dialog.flip = repeatable;
        screen.open(dialog);
    }

    public void openStorage(Actor actor) {
        screen.open(new Dialog(Dialog.STORAGE, "仓库", null, actor));
    }

    public void openUpgrade(Actor actor) {
        screen.open(new Dialog(Dialog.UPGRADE, "技能升级", null, actor));
    }

    public void openSaveMenu(GameScreen screen, Actor actor, Object extra) {
        screen.open(new Dialog(Dialog.SAVE, "存档", new String[] {"保存游戏?"}, actor));
    }

    /**
     * Gives one of each item named in lines (nulls skipped) for count of the offered item;
     * returns false, changing nothing, when one is missing.
     */
    public boolean trade(String[] lines, int offer, int count) {
        // Every named item is checked before anything changes, so a failed trade leaves the
        // inventory as it was.
        int[] needed = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            needed[i] = -1;
            // The loop does not stop at a match. When two items share a name, the last id wins.
            for (int id = 0; lines[i] != null && id < items.length; id++) {
                if (items[id].name.equals(lines[i])) {
                    needed[i] = id;
                }
            }
            if (lines[i] != null && (needed[i] < 0 || itemCounts[needed[i]] <= 0)) {
                return false;
            }
        }
        // The offer is added before anything is removed, so a full stack of the offered item
        // refuses the trade without taking anything.
        if (!addItem(offer, count, false)) {
            return false;
        }
        for (int i = 0; i < needed.length; i++) {
            if (needed[i] >= 0) {
                removeItem(needed[i], 1);
            }
        }
        return true;
    }

    // ================= Saving =================

    /**
     * Writes the game to the record store "save" (one record).
     */
    public void saveGame() throws Exception {
        Actor player = Actor.player;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(currentMap);
        out.writeShort(player.posX);
        out.writeShort(player.groundY);
        out.writeBoolean(player.hasFlag(1));
        out.writeShort(sceneMode);
        // loadGame reads these 18 values by position into an array of 18. Both sides must change
        // together.
        int[] values = {player.level, player.hp, player.mp, player.maxHp, player.maxMp, exp, statStrength, statDefense,
                statMaxHp, statMaxMp, statAgility, critRate, dodgeRate, skillPoints, gold, markX, markY, music};
        writeInts(out, values);
        // Arrays are written without their lengths. The sizes come from data.bin, so a change to
        // its item, skill or quest counts makes older saves unreadable.
        writeInts(out, itemCounts);
        writeInts(out, storage);
        writeInts(out, equipped);
        writeInts(out, hotkeyItems);
        writeInts(out, killCounts);
        for (int i = 0; i < skills.length; i++) {
            out.writeByte(skills[i].level);
            // A hotkey is saved as the index of its skill in skills, or -1 when empty.
            out.writeByte(skillKeys[i] == null ? -1 : indexOf(skills, skillKeys[i]));
        }
        for (int i = 0; i < quests.length; i++) {
            Quest quest = quests[i];
            out.writeBoolean(quest.accepted);
            out.writeBoolean(quest.completed);
            out.writeBoolean(quest.reported);
            out.writeBoolean(quest.tracked);
            out.writeShort(quest.killsAtStart);
        }
        for (int i = 0; i < scriptVars.length; i++) {
            out.writeShort(scriptVars[i]);
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("save", true);
        // In an empty record store, the first record added gets id 1. Later saves overwrite it.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Reads the save back and sets up loadingSave, the saved fields and the saved map and
     * position for enterStage; returns false when there is no save.
     */
    public boolean loadGame() throws Exception {
        // Passing true creates the store when it is missing. A first run therefore finds no
        // records and returns false.
        RecordStore store = RecordStore.openRecordStore("save", true);
        byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        if (data == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        targetMap = in.readShort();
        spawnX = in.readShort();
        spawnY = in.readShort();
        spawnFacingLeft = in.readBoolean();
        targetSceneMode = in.readShort();
        // Level, hp, mp and the maximums go into the saved fields instead of the player.
        // enterStage applies them.
        int[] values = new int[18];
        readInts(in, values);
        savedLevel = values[0];
        savedHp = values[1];
        savedMp = values[2];
        savedMaxHp = values[3];
        savedMaxMp = values[4];
        exp = values[5];
        statStrength = values[6];
        statDefense = values[7];
        statMaxHp = values[8];
        statMaxMp = values[9];
        statAgility = values[10];
        critRate = values[11];
        dodgeRate = values[12];
        skillPoints = values[13];
        gold = values[14];
        markX = values[15];
        markY = values[16];
        // The saved music starts here, before the map is entered.
        playMusic(values[17]);
        readInts(in, itemCounts);
        readInts(in, storage);
        readInts(in, equipped);
        readInts(in, hotkeyItems);
        readInts(in, killCounts);
        for (int i = 0; i < skills.length; i++) {
            skills[i].level = in.readByte();
            int key = in.readByte();
            // -1 leaves the hotkey empty. Otherwise this is an index written by saveGame.
            skillKeys[i] = key < 0 ? null : skills[key];
        }
        for (int i = 0; i < quests.length; i++) {
            Quest quest = quests[i];
            quest.accepted = in.readBoolean();
            quest.completed = in.readBoolean();
            quest.reported = in.readBoolean();
            quest.tracked = in.readBoolean();
            quest.killsAtStart = in.readShort();
        }
        for (int i = 0; i < scriptVars.length; i++) {
            scriptVars[i] = in.readShort();
        }
        loadingSave = true;
        mapChanged = false;
        warpingInMap = false;
        return true;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    private static int indexOf(Object[] array, Object item) {
        int i = 0;
        // The comparison is by identity. item must be in array.
        while (array[i] != item) {
            i++;
        }
        return i;
    }

    // ================= Game and scene state =================

    /**
     * Sets up a new game on map 0; the player's enterStage resets the player data.
     */
    public void newGame() {
        for (int i = 0; i < scriptVars.length; i++) {
            scriptVars[i] = 0;
        }
        targetMap = 0;
        targetSceneMode = 0;
        // The spawn point and the mark go back to -1, their values before any save was read.
        spawnX = -1;
        spawnY = -1;
        markX = -1;
        markY = -1;
        loadingSave = false;
        mapChanged = false;
        warpingInMap = false;
    }

    /**
     * Leaving gameplay ends any scene, game over, dialog and music; entering it also frees the
     * controls.
     */
    public void setGameActive(boolean active) {
        gameOver = false;
        cutsceneMode = false;
        nightMode = false;
        inBattleScene = false;
        battleActor = null;
        inputLocked = false;
        moveLocked = false;
        playMusic(-1);
        if (!active) {
            screen.open(null);
        }
    }

    /**
     * canMove lets the direction keys move the player, canAttack allows attacks and skills.
     */
    public void setControls(boolean canMove, boolean canAttack) {
        moveLocked = !canMove;
        inputLocked = !canAttack;
    }

    public void setNightMode(boolean on) {
        nightMode = on;
    }

    /**
     * A scene stops everything but type 1 actors, as a battle scene does.
     */
    public void enterScene() {
        inBattleScene = true;
    }

    /**
     * Ends the scene or battle scene: the camera returns to the player and the battle's script
     * goes on.
     */
    public void exitScene() {
        inBattleScene = false;
        cameraTarget = Actor.player;
        if (battleActor != null) {
            Actor actor = battleActor;
            battleActor = null;
            actor.resumeScript();
        }
    }

    /**
     * Switches are script variables first to last, set to 1 or 0, so conditions can read them and
     * the save keeps them.
     */
    public void setSwitch(int first, int last, boolean on) {
        for (int i = first; i <= last; i++) {
            // first and last are both included and must lie within the 64 script variables.
            scriptVars[i] = (short) (on ? 1 : 0);
        }
    }

    /**
     * A counter is the script variable of the same number.
     */
    public void setCounter(int counter, int value) {
        // The value is cut to 16 bits, so 70000 is stored as 4464.
        scriptVars[counter] = (short) value;
    }
}
