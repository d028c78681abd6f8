import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources: data.bin (items, skills, quests), s{type}.bin
 * (sprite definitions), i{id}.png (flat-coloured placeholder images) and m{map}.bin (maps with
 * their actors and script pages). It reads the enemies' state tables from the compiled Actor; run
 * from the project's root: mvn -q compile && java -cp target/classes tools/MakeData.java
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");
    static int nextImage = 1; // image 0 is the tile set

    public static void main(String[] args) throws IOException {
        // AWT images and fonts are drawn with no display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        writeData();
        // writeTiles writes i0 itself. Every other image takes the next id in call order, so
        // reordering writes renumbers the ids the sprite files store.
        writeTiles();
        writeSprites();
        writeMap0();
        writeMap1();
    }

    // ================= Items, skills, quests =================

    static final String[] TIERS = {"木", "铜", "铁", "钢", "银", "金", "玄铁", "龙鳞", "圣", "神"};
    static final String[] SLOTS = {"剑", "甲", "盔", "靴", "戒", "链"};
    static final String[] MATERIALS = {"兽皮", "铁矿", "木材", "布料", "骨头", "牙齿", "羽毛", "水晶", "魔石", "铜矿", "银矿",
            "金矿", "草药", "毒囊", "蛛丝", "鳞片", "兽角", "利爪", "精华", "魂石", "古币", "地图碎片", "宝石"};

    static void writeData() throws IOException {
        Out out = new Out();
        // Item count: 10 swords + 5 × 7 gear + 23 materials + 12 = 80. Adding an item must change
        // it.
        out.writeShort(80);
        // 0-9 swords, then 7 tiers each of armour (10), helmets (17), boots (24), rings (31), necklaces (38)
        for (int slot = 0; slot < 6; slot++) {
            // Swords get 10 tiers and other slots 7, which fixes the ids 0-9, 10-16, 17-23, 24-30,
            // 31-37, 38-44.
            for (int tier = 0; tier < (slot == 0 ? 10 : 7); tier++) {
                int[] stats = new int[6];
                if (slot == 0) stats[0] = 10 + tier * 8;
                // For example, tier 2 armour gets stats[1] = 9 and stats[2] = 20.
                if (slot == 1) { stats[1] = 3 + tier * 3; stats[2] = tier * 10; }
                if (slot == 2) stats[1] = 2 + tier * 2;
                if (slot == 3) stats[5] = 5 + tier * 5;
                if (slot == 4) stats[4] = 5 + tier * 5;
                if (slot == 5) stats[3] = 10 + tier * 8;
                // Icon and kind are both the slot. Price runs from 40 up to 40 + 9 × 60 = 580 for
                // the top sword.
                item(out, TIERS[tier] + SLOTS[slot], slot, slot, 0, 40 + tier * 60, stats);
            }
        }
        for (String name : MATERIALS) item(out, name, 6, 6, 0, 10, new int[6]);          // 45-67
        item(out, "小红药", 7, 7, 60, 20, new int[6]);                                     // 68
        item(out, "小蓝药", 7, 8, 30, 20, new int[6]);                                     // 69
        item(out, "大红药", 7, 7, 200, 60, new int[6]);                                    // 70
        item(out, "大蓝药", 7, 8, 100, 60, new int[6]);                                    // 71
        item(out, "力量药水", 8, 9, 20, 50, new int[6]);                                   // 72
        item(out, "中红药", 7, 7, 120, 40, new int[6]);                                    // 73
        item(out, "中蓝药", 7, 8, 60, 40, new int[6]);                                     // 74
        item(out, "狂暴药水", 8, 9, 40, 100, new int[6]);                                  // 75
        item(out, "金币", 9, 10, 0, 0, new int[6]);                                        // 76
        item(out, "金块", 9, 10, 0, 0, new int[6]);                                        // 77
        item(out, "信物", 6, 11, 0, 0, new int[6]);                                        // 78
        item(out, "钥匙", 6, 11, 0, 0, new int[6]);                                        // 79
        String[][] skills = {{"冲斩", "17", "10"}, {"升龙", "18", "12"}, {"旋风", "19", "20"}, {"气功弹", "20", "15"},
                {"星环", "21", "30"}};
        // Each skill record is a name, then a byte, then a short.
        out.writeByte(skills.length);
        for (String[] skill : skills) {
            out.writeUTF(skill[0]);
            out.writeByte(Integer.parseInt(skill[1]));
            out.writeShort(Integer.parseInt(skill[2]));
        }
        // One quest: QUEST_GIVER is the elder's actor id, then enemy type 8 and count 2 (actors 15
        // and 16). 78 is the 信物 item's id.
        out.writeByte(1);
        out.writeUTF("清除恶棍");
        out.writeUTF("打倒两个持棍的恶棍");
        out.writeShort(QUEST_GIVER);
        out.writeByte(8);
        out.writeShort(2);
        out.writeShort(300);
        out.writeShort(78);
        out.save("data.bin");
    }

    /**
     * Each record is fixed in size: name, two bytes, two shorts and six stat shorts.
     */
    static void item(Out out, String name, int icon, int kind, int value, int price, int[] stats) throws IOException {
        out.writeUTF(name);
        out.writeByte(icon);
        out.writeByte(kind);
        out.writeShort(value);
        out.writeShort(price);
        for (int s : stats) out.writeShort(s);
    }

    // ================= Images =================

    static void writeTiles() throws IOException {
        // 0 wall, 1 wall trim, 2 road, 3 road line, 4 crate (blocked), 5 grass, 6 door
        int[] colors = {0x5A4A3A, 0x7A6A50, 0x707070, 0x808070, 0x8A5A20, 0x407030, 0x302010};
        // One row of 16 px tiles. Tile i starts at x = i × 16.
        BufferedImage tiles = new BufferedImage(16 * colors.length, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < colors.length; i++) {
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    tiles.setRGB(i * 16 + x, y, colors[i]);
                }
            }
        }
        ImageIO.write(tiles, "png", new File(OUT, "i0.png"));
    }

    /** A flat-coloured image; text, where given, is written on it. Returns the image id. */
    static int image(int w, int h, int color, String text) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h - 3));
            // Text starting with "0123" is split into one cell per character, e.g. 80 px / 10
            // digits = 8 px each. Other text is centred whole.
            int cells = text.startsWith("0123") ? text.length() : 1;
            for (int i = 0; i < cells; i++) {
                String s = cells == 1 ? text : text.substring(i, i + 1);
                int cw = w / cells;
                // The font is h - 3 px on a baseline at h - 3, so glyphs fill the height.
                g.drawString(s, i * cw + (cw - g.getFontMetrics().stringWidth(s)) / 2, h - 3);
            }
        }
        g.dispose();
        int id = nextImage++;
        ImageIO.write(image, "png", new File(OUT, "i" + id + ".png"));
        return id;
    }

    // ================= Sprites =================

    /** A sprite definition under construction. */
    static class Def {
        int flags;
        List<Integer> images = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();   // slot, dx, dy, body l t r b, attack l t r b
        List<int[]> actions = new ArrayList<>();  // 5 motion bytes, then frame, ticks pairs

        Def(int flags) { this.flags = flags; }

        /**
         * Returns this definition's slot index, not the global image id.
         */
        int slot(int imageId) { images.add(imageId); return images.size() - 1; }

        int frame(int slot, int dx, int dy, int[] body, int[] attack) {
            int[] f = new int[11];
            f[0] = slot; f[1] = dx; f[2] = dy;
            System.arraycopy(body, 0, f, 3, 4);
            System.arraycopy(attack, 0, f, 7, 4);
            frames.add(f);
            return frames.size() - 1;
        }

        /**
         * Motion must hold at least 5 values. Sequence is frame, ticks pairs, so its length must
         * be even.
         */
        void action(int[] motion, int... sequence) {
            int[] a = new int[5 + sequence.length];
            System.arraycopy(motion, 0, a, 0, 5);
            System.arraycopy(sequence, 0, a, 5, sequence.length);
            actions.add(a);
        }

        void save(int type) throws IOException {
            Out out = new Out();
            // File layout: int flags, byte image count, short ids, short frame count, then per
            // frame a byte slot and 10 shorts. Then byte action count and per action 5 motion
            // bytes, a byte pair count and byte pairs. Frame indexes, ticks and slots therefore
            // only keep their low byte; -1 is written as 0xFF.
            out.writeInt(flags);
            out.writeByte(images.size());
            for (int id : images) out.writeShort(id);
            out.writeShort(frames.size());
            for (int[] f : frames) {
                out.writeByte(f[0]);
                for (int i = 1; i < 11; i++) out.writeShort(f[i]);
            }
            out.writeByte(actions.size());
            for (int[] a : actions) {
                for (int i = 0; i < 5; i++) out.writeByte(a[i]);
                // For example, walk's sequence 1, 4, 0, 4 gives 2 pairs.
                out.writeByte((a.length - 5) / 2);
                for (int i = 5; i < a.length; i++) out.writeByte(a[i]);
            }
            out.save("s" + type + ".bin");
        }
    }

    static final int[] NONE = {0, 0, 0, 0};
    /**
     * Byte 0 is a mask of which of the next four values apply. 3 applies the first two (vx, vy) as
     * 0, and 15 applies all four.
     */
    static final int[] STOP = {3, 0, 0, 0, 0};       // vx and vy to 0
    static final int[] STILL = {15, 0, 0, 0, 0};     // every motion to 0
    static final int[] KEEP = {0, 0, 0, 0, 0};       // motion unchanged

    // sprite flags
    static final int HIDDEN = 1, SOLID = 2, ENEMY = 4, HITTABLE = 8;

    /** Frames of a fighter: 0 stand, 1 walk, 2 hurt, 3 down, 4 crouch; attack frames come after. */
    static class Fighter {
        Def def;
        int w, h;
        int attackSlot;

        Fighter(int flags, int w, int h, int color) throws IOException {
            def = new Def(flags);
            this.w = w;
            this.h = h;
            // Boxes are relative to the feet. For w 24, h 40 that is -12, -40, 12, 0.
            int[] body = {-w / 2, -h, w / 2, 0};
            def.frame(def.slot(image(w, h, color, null)), -w / 2, -h, body, NONE);
            // The walk image is 4 px shorter and drawn 4 px lower, so the feet stay at 0.
            def.frame(def.slot(image(w, h - 4, darker(color), null)), -w / 2, -h + 4, body, NONE);
            def.frame(def.slot(image(w, h, 0xC04040, null)), -w / 2, -h, body, NONE);
            // The down frame lies flat: h wide and w / 2 tall.
            def.frame(def.slot(image(h, w / 2, darker(color), null)), -h / 2, -w / 2, new int[] {-h / 2, -w / 2, h / 2, 0}, NONE);
            def.frame(def.slot(image(w, h * 2 / 3, color, null)), -w / 2, -h * 2 / 3, body, NONE);
            // One image 12 px wider than the body, shared by every strike frame.
            attackSlot = def.slot(image(w + 12, h, lighter(color), null));
        }

        /** A frame striking reach px in front (none when 0). */
        int strike(int reach) {
            // From the feet forward to reach, e.g. reach 36, h 40 gives 0, -40, 36, 0.
            int[] attack = reach == 0 ? NONE : new int[] {0, -h, reach, 0};
            return def.frame(attackSlot, -w / 2, -h, new int[] {-w / 2, -h, w / 2, 0}, attack);
        }
    }

    /**
     * Halves each channel. The mask drops the bit shifted in from the next channel, e.g. 0x3070C0
     * becomes 0x183860.
     */
    static int darker(int c) { return (c >> 1) & 0x7F7F7F; }

    /**
     * Sets bit 6 of each channel.
     */
    static int lighter(int c) { return c | 0x404040; }

    static void writeSprites() throws IOException {
        writePlayer();
        // The first argument is the sprite type the map records use. The last lists the table rows
        // whose attacks are ranged.
        enemy(6, 26, 42, 0x806040, Actor.ACTIONS_B, new int[] {12});
        enemy(7, 26, 42, 0x406080, Actor.ACTIONS_C, new int[] {13});
        enemy(8, 28, 44, 0x604080, Actor.ACTIONS_D, new int[] {});
        enemy(9, 24, 42, 0x303030, Actor.ACTIONS_F, new int[] {14});
        enemy(33, 36, 56, 0x802020, Actor.ACTIONS_A, new int[] {});
        enemy(35, 28, 44, 0x208060, Actor.ACTIONS_D, new int[] {13});
        enemy(36, 30, 48, 0x606020, Actor.ACTIONS_E, new int[] {12, 13, 14});
        writeEffects();
        npc(4, 0x30A0A0);
        npc(1, 0xA0A030);
        // Type 0 is the runner: hidden, with one frame that has no image (slot -1).
        Def runner = new Def(HIDDEN);
        runner.frame(-1, 0, 0, NONE, NONE);
        runner.action(KEEP, 0, 10);
        runner.save(0);
    }

    /** The player's actions 0-19, as PLAYER_ACTIONS uses them. */
    static void writePlayer() throws IOException {
        Fighter p = new Fighter(SOLID | HITTABLE, 24, 40, 0x3070C0);
        Def d = p.def;
        // Strike frames follow frames 0-4, so slash is 5, spin 6, cast 7, rising 8 and dash 9.
        int slash = p.strike(36), spin = p.strike(30), cast = p.strike(0), rising = p.strike(30), dash = p.strike(44);
        d.action(STOP, 0, 8);                                  // 0 stand
        d.action(new int[] {1, 4, 0, 0, 0}, 1, 4, 0, 4);       // 1 walk, 4 px a tick
        d.action(new int[] {2, 0, 3, 0, 0}, 1, 4, 0, 4);       // 2 walk up or down, 3 px a tick
        for (int i = 0; i < 4; i++) d.action(STOP, slash, 2, slash, 2, 0, 2); // 3-6 the combo's steps
        d.action(new int[] {12, 0, 0, -10, 2}, rising, 4, rising, 4, 0, 2);   // 7 rising strike
        d.action(new int[] {1, -2, 0, 0, 0}, 2, 6);            // 8 hurt
        d.action(new int[] {1, -3, 0, 0, 0}, 2, 8);            // 9 hurt, pushed further
        d.action(new int[] {15, -3, 0, -10, 2}, 2, 30);        // 10 launched
        d.action(new int[] {15, -2, 0, -5, 2}, 2, 30);         // 11 bounce
        d.action(STILL, 3, 12);                                // 12 down
        d.action(STILL, 3, 3, 4, 4);                           // 13 get up
        d.action(STILL, 3, 20);                                // 14 defeated
        d.action(STOP, cast, 30);                              // 15 spark ring cast
        d.action(STOP, 4, 2, cast, 8);                         // 16 projectile cast
        d.action(STOP, spin, 2, 0, 2, spin, 2, 0, 2, spin, 2, 0, 2); // 17 spin, a hit on every strike
        d.action(STOP, 0, 8);                                  // 18
        d.action(STOP, 4, 2, dash, 2, dash, 2, dash, 2, 0, 2); // 19 dash slash
        d.save(10);
    }

    /**
     * An enemy whose actions follow the roles of the table rows that use them. Attacks reach as far
     * as the AI's range for them, except the rows in ranged, which spawn an effect that hits.
     */
    static void enemy(int type, int w, int h, int color, byte[] table, int[] ranged) throws IOException {
        Fighter f = new Fighter(ENEMY | HITTABLE, w, h, color);
        int actions = 0;
        // Rows are 5 bytes and byte 0 is the action id. The action count is the highest id used
        // plus one.
        for (int r = 0; r < table.length / 5; r++) actions = Math.max(actions, table[r * 5] + 1);
        for (int a = 0; a < actions; a++) {
            int row = 0;
            while (row * 5 < table.length && table[row * 5] != a) row++;
            boolean isRanged = row * 5 >= table.length; // an action no row uses stands
            for (int r : ranged) isRanged |= r == row;
            // The ternary keeps a row past the table from being read. Reach is column 3 × 10
            // capped at 150, e.g. 8 gives 80.
            int reach = isRanged ? 0 : Math.min(150, table[row * 5 + 3] * 10);
            // The switch goes by the row's role, not by the action number.
            switch (row) {
                case 0: case 9: case 10: f.def.action(STOP, 0, 8); break;
                // walk actions keep the AI's speed (vx 4) and vertical step (vy 2) without applying them
                case 1: case 2: f.def.action(new int[] {0, 4, 2, 0, 0}, 1, 4, 0, 4); break;
                case 3: case 17: case 18: f.def.action(new int[] {15, -3, 0, -12, 2}, 2, 30); break;
                case 4: case 19: f.def.action(new int[] {15, -2, 0, -6, 2}, 2, 30); break;
                case 5: f.def.action(new int[] {15, -3, 0, -16, 2}, 2, 30); break;
                case 6: f.def.action(STILL, 3, 3, 4, 4); break;
                case 7: f.def.action(STILL, 3, 12); break;
                case 8: f.def.action(STILL, 3, 16); break;
                case 15: case 16: f.def.action(new int[] {1, -2, 0, 0, 0}, 2, 6); break;
                case 20: f.def.action(STOP, 4, 10); break;                                   // jump attack: crouch
                case 21: f.def.action(new int[] {12, 0, 0, -14, 1}, f.strike(20), 40); break; // leap
                case 22: f.def.action(STILL, f.strike(50), 6, 4, 4); break;                   // landing blow
                default: f.def.action(STOP, 0, 4, f.strike(reach), 3, 0, 3); break;           // 11-14 attacks
            }
        }
        f.def.save(type);
    }

    static void npc(int type, int color) throws IOException {
        Def d = new Def(SOLID);
        d.frame(d.slot(image(24, 40, color, null)), -12, -40, new int[] {-12, -40, 12, 0}, NONE);
        // action 0's vx byte is the portrait width that paintFrame anchors by; its flags apply no motion
        d.action(new int[] {0, 24, 0, 0, 0}, 0, 10);
        d.save(type);
    }

    static void writeEffects() throws IOException {
        // 2: hit sparks, one action per attacker state (0-3 combo, 4 projectile, 5 spin, 6 ring, 7 other)
        Def hit = new Def(0);
        int[] sparkColors = {0xFFFFFF, 0xFFFF80, 0xFFC040, 0xFF8040, 0x80C0FF, 0xC0FFC0, 0xFF80FF, 0xFF6060};
        // Sizes run 10, 12, … 24 px, one per attacker state.
        for (int i = 0; i < 8; i++) {
            int size = 10 + i * 2;
            hit.frame(hit.slot(image(size, size, sparkColors[i], null)), -size / 2, -30 - size / 2, NONE, NONE);
            hit.action(KEEP, i, 5);
        }
        hit.save(2);

        // 3: damage numbers: two digit strips, then the critical and miss labels
        Def number = new Def(0);
        number.slot(image(80, 12, 0x802020, "0123456789"));
        number.slot(image(80, 12, 0x404040, "0123456789"));
        int crit = number.slot(image(120, 16, 0xE04000, "CRITICAL"));
        int miss = number.slot(image(120, 16, 0x606060, "MISS"));
        // Frames 0-2 have no image (slot -1).
        number.frame(-1, 0, 0, NONE, NONE);
        number.frame(-1, 0, 0, NONE, NONE);
        number.frame(-1, 0, 0, NONE, NONE);
        number.frame(crit, 0, -16, NONE, NONE);
        number.frame(miss, 0, 0, NONE, NONE);
        number.action(new int[] {4, 0, 0, -3, 0}, 0, 20);      // rises while shown bright
        number.action(new int[] {4, 0, 0, -1, 0}, 1, 20);
        number.save(3);

        // 16: enemy effects: 0 strikes where the player stood, 1 spirals in on the player, 2 circles its owner
        Def fx = new Def(ENEMY);
        int mark = fx.slot(image(30, 8, 0x804080, null));
        int bolt = fx.slot(image(30, 60, 0xC060FF, null));
        int orb = fx.slot(image(14, 14, 0xA040C0, null));
        fx.frame(mark, -15, -4, NONE, NONE);
        // Only the bolt frame and the orb frame carry an attack box, so the mark does no harm.
        fx.frame(bolt, -15, -60, NONE, new int[] {-15, -60, 15, 0});
        fx.frame(orb, -7, -14, NONE, new int[] {-7, -14, 7, 0});
        fx.action(KEEP, 0, 12, 1, 4);
        fx.action(KEEP, 2, 10);
        fx.action(KEEP, 2, 10);
        fx.save(16);

        // 19: the shadow left by type 9's attack, hitting around it
        Def shadow = new Def(ENEMY);
        shadow.frame(shadow.slot(image(24, 42, 0x101010, null)), -12, -42, NONE, new int[] {-30, -42, 30, 0});
        shadow.action(KEEP, 0, 12);
        shadow.save(19);

        // 20: an effect that scripts spawn
        Def puff = new Def(0);
        puff.frame(puff.slot(image(30, 30, 0xE0E0E0, null)), -15, -30, NONE, NONE);
        puff.action(KEEP, 0, 12);
        puff.save(20);

        // 21: level up; it takes the player's facing, so its label reads the same mirrored
        Def level = new Def(0);
        level.frame(level.slot(image(80, 16, 0x2080FF, "▲ ▲ ▲")), -40, -64, NONE, NONE);
        level.action(KEEP, 0, 30);
        level.save(21);

        // 22: what type 6 throws: 0 flying, 1 breaking
        Def rock = new Def(ENEMY);
        int stone = rock.slot(image(12, 12, 0x909090, null));
        rock.frame(stone, -6, -12, NONE, new int[] {-8, -14, 8, 0});
        rock.frame(rock.slot(image(20, 6, 0x909090, null)), -10, -6, NONE, NONE);
        rock.action(KEEP, 0, 10);
        rock.action(KEEP, 1, 8);
        rock.save(22);

        // 26: drops, one action per icon type; 9 is gold
        Def drop = new Def(0);
        int[] iconColors = {0xC0C0C0, 0x806040, 0xA0A0A0, 0x604020, 0x40C0C0, 0xC040C0, 0x8A7050, 0xFF4040, 0xFF8000, 0xFFD700};
        for (int i = 0; i < 10; i++) {
            drop.frame(drop.slot(image(12, 12, iconColors[i], null)), -6, -12, NONE, NONE);
            drop.action(KEEP, i, 10);
        }
        drop.save(26);

        // 30: the trail of each player attack action; the player's own frames carry the hit
        Def trail = new Def(0);
        int arc = trail.slot(image(30, 30, 0xE0F0FF, null));
        trail.frame(-1, 0, 0, NONE, NONE);
        trail.frame(arc, 10, -36, NONE, NONE);
        // There is one trail action per player action 0-19, so the indexes must match writePlayer.
        // Attack actions show the arc frame.
        for (int a = 0; a < 20; a++) {
            boolean attack = (a >= 3 && a <= 7) || a == 16 || a == 17 || a == 19;
            trail.action(KEEP, attack ? 1 : 0, 6);
        }
        trail.save(30);

        // 31: the skill projectile: 0 launch, 1 flying, 2 burst
        Def ball = new Def(0);
        int shot = ball.slot(image(16, 12, 0x40E0FF, null));
        ball.frame(shot, -8, -30, NONE, new int[] {-8, -34, 8, -22});
        ball.frame(ball.slot(image(24, 24, 0xA0F0FF, null)), -12, -38, NONE, NONE);
        // Launch and flight both move 10 px a tick. The burst does not move.
        ball.action(new int[] {1, 10, 0, 0, 0}, 0, 2);
        ball.action(new int[] {1, 10, 0, 0, 0}, 0, 2);
        ball.action(new int[] {1, 0, 0, 0, 0}, 1, 4);
        ball.save(31);

        // 34: a spark of the ring: 0 appears, 1 circles, 2 fades
        Def spark = new Def(0);
        int star = spark.slot(image(14, 14, 0xFFFF60, null));
        spark.frame(star, -7, -14, NONE, NONE);
        spark.frame(star, -7, -14, NONE, new int[] {-10, -20, 10, 0});
        spark.action(KEEP, 0, 4);
        spark.action(KEEP, 1, 30);
        spark.action(KEEP, 0, 4);
        spark.save(34);
    }

    // ================= Maps =================

    static final int QUEST_GIVER = 1;

    /** A map under construction: tiles, area, strings, script pages and actor records. */
    static class MapData {
        int cols, rows;
        byte[][] layers;
        int[] area = new int[6]; // left, top, right, bottom, goal x, goal y
        List<int[]> groups = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        List<Object[]> pages = new ArrayList<>();  // id, page
        List<int[]> actors = new ArrayList<>();   // type, frame, flags, x, y, box l t r b, page entries...

        MapData(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            // Three layers: 0 holds tile ids, 2 marks blocked cells, and 1 is left at 0.
            layers = new byte[3][cols * rows];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Rows are 16 px: rows 0-9 wall, row 10 trim (ending at y 176, the area's
                    // top), row 15 road line, the rest road.
                    layers[0][r * cols + c] = (byte) (r < 10 ? 0 : r == 10 ? 1 : r == 15 ? 3 : 2);
                }
            }
        }

        void block(int col, int row) {
            layers[0][row * cols + col] = 4;
            // -1 in layer 2 marks the cell blocked. Tile 4 only draws the crate.
            layers[2][row * cols + col] = -1;
        }

        int str(String s) { strings.add(s); return strings.size() - 1; }

        /** An actor record; the extra values are its page table (an enemy's level first). */
        int actor(int type, int flags, int x, int y, int[] box, int... pageTable) {
            int[] a = new int[9 + pageTable.length];
            // Every actor starts on frame 0.
            a[0] = type; a[1] = 0; a[2] = flags; a[3] = x; a[4] = y;
            System.arraycopy(box, 0, a, 5, 4);
            System.arraycopy(pageTable, 0, a, 9, pageTable.length);
            actors.add(a);
            return actors.size() - 1;
        }

        /** A new script page, run by the actor with this id or called by this id. */
        Page page(int id) {
            Page page = new Page(this);
            pages.add(new Object[] {id, page});
            return page;
        }

        void save(int map) throws IOException {
            Out out = new Out();
            out.writeShort(cols);
            out.writeShort(rows);
            out.writeBoolean(false);
            for (byte[] layer : layers) out.write(layer);
            for (int v : area) out.writeShort(v);
            out.writeByte(groups.size());
            for (int[] g : groups) {
                out.writeByte(g.length);
                for (int id : g) out.writeShort(id);
            }
            out.writeShort(strings.size());
            for (String s : strings) out.writeUTF(s);
            out.writeShort(pages.size());
            for (Object[] p : pages) {
                out.writeShort((Integer) p[0]);
                List<int[]> commands = ((Page) p[1]).resolve();
                out.writeShort(commands.size());
                for (int[] c : commands) {
                    out.writeByte(c.length);
                    for (int v : c) out.writeShort(v);
                }
            }
            out.writeShort(actors.size());
            for (int[] a : actors) {
                // Record layout: short 0, byte type, byte frame, int flags, byte 10, then the page
                // table's length in bytes, x, y, box and entries. Types must fit in a byte.
                out.writeShort(0);
                out.writeByte(a[0]);
                out.writeByte(a[1]);
                out.writeInt(a[2]);
                out.writeByte(10);
                out.writeByte((a.length - 9) * 2);
                out.writeShort(a[3]);
                out.writeShort(a[4]);
                for (int i = 5; i < 9; i++) out.writeShort(a[i]);
                for (int i = 9; i < a.length; i++) out.writeShort(a[i]);
            }
            out.save("m" + map + ".bin");
        }
    }

    // comparisons of command 3
    static final int LT = 0, LE = 1, GT = 2, GE = 3, EQ = 4, NE = 5;

    /** Script commands with labels for the jumps; a jump's target is stored one before the label. */
    static class Page {
        final MapData map;
        final List<int[]> commands = new ArrayList<>();
        final Map<String, Integer> labels = new HashMap<>();
        /**
         * int[] keys hash by identity, so commands with equal contents stay separate jumps.
         */
        final Map<int[], String> jumps = new HashMap<>();

        Page(MapData map) { this.map = map; }

        Page c(int... command) { commands.add(command); return this; }

        /** A command whose last value jumps to the label. */
        Page jump(String label, int... command) {
            // One extra value for the target, filled in by resolve.
            int[] full = Arrays.copyOf(command, command.length + 1);
            jumps.put(full, label);
            return c(full);
        }

        /** Goes on when scriptVars[var] op value holds, else jumps to the label. */
        Page when(int var, int op, int value, String label) { return jump(label, 3, var, op, 0, value, 0); }

        /**
         * Command 2 with a 0 stores value into scriptVars[var].
         */
        Page set(int var, int value) { return c(2, var, 0, 0, value, 0); }

        Page say(String text) { return c(11, -1, map.str(text), 0, 0); }

        /** Command 24: lines beside the portrait of an actor type. */
        Page talk(int portrait, String... lines) {
            int[] command = new int[15];
            // Line slots 2-9 default to -1 when fewer lines are given.
            Arrays.fill(command, 2, 10, -1);
            command[0] = 24;
            command[1] = portrait;
            for (int i = 0; i < lines.length; i++) command[2 + i] = map.str(lines[i]);
            command[14] = 30;
            return c(command);
        }

        /** Command 15: options into scriptVars[var]. */
        Page choose(int var, String... options) {
            // Up to six options in slots 1-6; the chosen index goes to var.
            int[] command = {15, -1, -1, -1, -1, -1, -1, var};
            for (int i = 0; i < options.length; i++) command[1 + i] = map.str(options[i]);
            return c(command);
        }

        /**
         * A label names the index of the next command added.
         */
        Page at(String label) { labels.put(label, commands.size()); return this; }

        /** The commands with the jumps filled in and the terminator that is never run. */
        List<int[]> resolve() {
            for (Map.Entry<int[], String> jump : jumps.entrySet()) {
                // A label at command 5 stores 4. A label never defined with at gives null here,
                // and unboxing it throws.
                jump.getKey()[jump.getKey().length - 1] = labels.get(jump.getValue()) - 1;
            }
            List<int[]> all = new ArrayList<>(commands);
            all.add(new int[] {-1});
            return all;
        }
    }

    /** Pads a command with -1 up to its length. */
    static int[] pad(int length, int... start) {
        // copyOf pads with 0, which the fill turns into -1.
        int[] command = Arrays.copyOf(start, length);
        Arrays.fill(command, start.length, length, -1);
        return command;
    }

    static final int[] NO_BOX = {-1, -1, -1, -1};
    static final int BOSS = 0x100, LEFT = 1;

    static final int[] TALK_BOX = {-28, -24, 28, 24};
    static final int HIDE = 0x10, IDLE = 0x08;
    /**
     * NPC, RUNNER and HERALD are sprite types written by npc(4), the runner's save(0) and npc(1).
     */
    static final int NPC = 4, RUNNER = 0, HERALD = 1;

    /**
     * Map 0: the town with its people on the left, then one enemy of each type (two of type 8,
     * the quest's goal) and the boss, whose arrival is a battle scene.
     */
    static void writeMap0() throws IOException {
        MapData m = new MapData(150, 20);
        // Left, top, right, bottom, then the goal. The right edge is 150 cols × 16 = 2400.
        m.area = new int[] {0, 176, 2400, 300, 2300, 240};
        // Cols 20-21 and rows 13-14 cover x 320-351 and y 208-239.
        m.block(20, 13);
        m.block(21, 13);
        m.block(20, 14);
        m.block(21, 14);
        // Record order gives the actor ids that pages, groups, commands and tests use.
        m.actor(10, 0, 40, 240, NO_BOX);                     // 0 the player
        m.actor(NPC, 0, 150, 200, TALK_BOX);                 // 1 elder, the quest's giver
        m.actor(NPC, 0, 150, 285, TALK_BOX);                 // 2 guide
        m.actor(NPC, 0, 270, 200, TALK_BOX);                 // 3 merchant
        m.actor(NPC, 0, 270, 285, TALK_BOX);                 // 4 storekeeper
        m.actor(NPC, LEFT, 390, 200, TALK_BOX);              // 5 master
        m.actor(NPC, LEFT, 390, 285, TALK_BOX);              // 6 scribe
        m.actor(NPC, LEFT, 510, 200, TALK_BOX);              // 7 showman
        m.actor(NPC, LEFT, 510, 285, TALK_BOX);              // 8 coachman
        m.actor(RUNNER, 0, 0, 0, NO_BOX);                    // 9 the map's own checks
        m.actor(NPC, HIDE, 2050, 240, new int[] {-20, -70, 20, 70});     // 10 the boss's trigger
        m.actor(HERALD, HIDE | IDLE | LEFT, 2150, 200, new int[] {-200, -80, 100, 110}); // 11 herald
        m.actor(NPC, HIDE | IDLE, 560, 240, NO_BOX);         // 12 the showman's performer
        // For enemies, the one page-table value is the level.
        m.actor(6, LEFT, 800, 230, NO_BOX, 1);               // 13
        m.actor(7, LEFT, 1000, 270, NO_BOX, 1);              // 14
        m.actor(8, LEFT, 1200, 220, NO_BOX, 1);              // 15
        m.actor(8, LEFT, 1240, 280, NO_BOX, 1);              // 16
        m.actor(9, LEFT, 1420, 240, NO_BOX, 2);              // 17
        m.actor(35, LEFT, 1600, 260, NO_BOX, 2);             // 18
        m.actor(36, LEFT, 1760, 230, NO_BOX, 2);             // 19
        m.actor(33, LEFT | BOSS, 2250, 250, NO_BOX, 3);      // 20 the boss
        m.groups.add(new int[] {10, 20});

        m.page(1).c(28, 0, 4)                                // the elder: var4 is 0 once the quest is done
                .when(4, EQ, 0, "open").say("多谢你赶走了恶棍。").c(9)
                .at("open").c(pad(16, 27, 1, 5, 1, 300, m.str("信物")))
                .when(5, NE, -1, "ask").c(19, 0)
                .set(7, 0).set(8, 1).c(30, 5, 7, 8).c(9)
                .at("ask").c(29, 6).when(6, EQ, -1, "busy")
                .talk(NPC, "年轻人,东边有恶棍作乱。", "能帮我打倒两个持棍的吗?")
                .c(13, 3).when(3, EQ, 1, "no")
                .c(18, 0, 0).set(7, 0).set(8, 1).c(31, 7, 7, 8).c(9)
                .at("no").say("唉,那就算了。").c(9)
                .at("busy").say("恶棍还在东边。");
        m.page(2).c(2, 22, 1, 0, 1, 0).c(10, 100)         // the guide counts visits in var22
                .choose(2, "战斗", "物品", "菜单", "提示")
                .when(2, EQ, 0, "items").say("按确定键攻击,连按打出连击。").say("按1 3 7 9 0键用技能。")
                .c(1, 4, 0).jump("end", 4)
                .at("items").when(2, EQ, 1, "menu").say("按*和#键用快捷键上的药。").c(14).jump("end", 7)
                .at("menu").when(2, EQ, 2, "tip").c(12).jump("end", 8)
                .at("tip").set(11, 1).c(25, m.str("这条提示会自己消失"), 0, 0)
                .say("再按一次确定键。").c(1, 4, 1)
                .at("end").c(0, 5).say("一路小心!");
        // Id 100 matches no actor, so this page only runs when the guide's command 10 calls it.
        m.page(100).when(22, LE, 1, "again")                  // greeting, called by the guide
                .talk(NPC, "你好,我是向导。", "想知道什么尽管问。").c(9)
                .at("again").say("又见面了。");
        m.page(3).choose(9, "买", "卖", "交换", "离开")        // the merchant
                .when(9, EQ, 0, "sell").c(pad(43, 20, 0, 100, 68, 69, 70, 71, 72, 73, 74, 75, 1, 11, 18, 25, 32, 39)).c(9)
                .at("sell").when(9, EQ, 1, "trade").c(pad(43, 20, 1, 50)).c(9)
                .at("trade").when(9, EQ, 2, "bye")
                .c(pad(15, 17, 2, 1, m.str("兽皮和铁矿换铁剑"), m.str("兽皮"), m.str("铁矿"))).c(9)
                .at("bye");
        m.page(4).say("东西可以存在我这里。").c(46);              // the storekeeper
        m.page(5).when(33, EQ, 0, "menu").c(62, 72, 1, 1).set(33, 1) // the master's gift, once
                .at("menu").choose(10, "升级技能", "星环放到0键", "交出信物", "离开")
                .when(10, EQ, 0, "key").c(47).c(9)
                .at("key").when(10, EQ, 1, "token").c(69, 4).say("星环放到0键了。").c(9)
                .at("token").when(10, EQ, 2, "bye").c(28, 0, 35).when(35, EQ, 0, "bye").when(34, EQ, 0, "bye")
                .c(63, 78, 1, 1).c(62, 75, 1, 1).set(34, 1)
                .at("bye");
        // the scribe saves; var36 is 1 only inside the save, so a continued game does not ask again
        m.page(6).when(36, EQ, 0, "loaded").set(36, 1).c(23).set(36, 0).c(9)
                .at("loaded").set(36, 0);
        m.page(7).choose(15, "表演", "夜晚", "音乐", "战绩", "标记") // the showman
                .when(15, EQ, 0, "night")
                .c(48).c(58, 0, 0).c(41, 12, 1).c(52, 12, 1)
                .c(40, 12, 0, 4, 640, 220, 1).c(34, 12, 0).c(36, 12, 0, 1).c(39, 12, 0, 18)
                .c(32, 0, 0).c(37, -1, 20, 640, 200).c(38).c(0, 10).c(35, 12, 560, 240).c(33, 0)
                .c(66, 0, 1).c(67, 0, 0, 1).set(1, 4).c(68, 0, 0, 1, 0)
                .c(36, 12, 4, 1).c(52, 0, 0).c(51).c(58, 1, 1).c(49).say("表演结束!").c(9)
                .at("night").when(15, EQ, 1, "music")
                .when(16, EQ, 0, "day").c(55, 1).set(16, 1).c(9)
                .at("day").c(55, 0).set(16, 0).c(9)
                .at("music").when(15, EQ, 2, "score")
                .when(17, EQ, 0, "quiet").c(22, 0).set(17, 1).c(9)
                .at("quiet").c(22, -1).set(17, 0).c(9)
                .at("score").when(15, EQ, 3, "mark").c(21).c(9)
                .at("mark").c(61, 2300, 240).c(60, 19).c(64, 1, 30, 31).c(65, 32, 5)
                .when(19, EQ, 1, "off").say("标记在目标上。").c(9)
                .at("off").say("标记不在目标上。");
        // The fifth value of command 50 is the map, then mode, x and y. Map 6 leads to the title.
        m.page(8).choose(20, "二号地区", "首领处", "回标题", "离开") // the coachman
                .when(20, EQ, 0, "boss").c(50, 0, 0, 1, 0, 60, 240, 0).c(9)
                .at("boss").when(20, EQ, 1, "title").c(50, 0, 0, 0, 4, 2000, 240, 0).c(9)
                .at("title").when(20, EQ, 2, "bye").c(13, 3).when(3, EQ, 1, "bye").c(50, 0, 0, 6, 0, 0, 0, 0)
                .at("bye");
        // After the notice the runner waits 40 ticks, closes it with command 26 and clears var11.
        m.page(9).when(11, EQ, 1, "checks").c(0, 40).c(26).set(11, 0) // the runner closes the guide's notice
                .at("checks").when(12, EQ, 0, "end")
                .c(53, 13, 14, 15, 16, 17, 18, 19, 20, 13).c(54, 14)
                .when(13, EQ, 1, "end").set(12, 1).c(25, m.str("敌人全灭!"), 0, 0).c(21)
                .at("end");
        // var21 lets the scene start once. Command 42 turns the camera from actor 10 to the boss,
        // 20.
        m.page(10).when(21, EQ, 0, "end").set(21, 1)       // the boss's trigger starts the battle scene
                .c(41, 11, 1).c(42, 10, 20).set(23, 1).c(22, 1)
                .at("end");
        // The herald waits 20 ticks, speaks, then command 57 ends the scene.
        m.page(11).c(0, 20)                                   // the herald ends it
                .c(11, m.str("传令"), m.str("首领来了!"), 0, 0).c(57).c(36, 11, 4, 1);
        m.save(0);
    }

    /** Map 1: the second stage, with the way back, a sentinel's scene and the gate out. */
    static void writeMap1() throws IOException {
        MapData m = new MapData(60, 20);
        // 60 cols × 16 = 960.
        m.area = new int[] {0, 176, 960, 300, 900, 240};
        m.actor(10, 0, 40, 240, NO_BOX);                      // 0 the player
        m.actor(NPC, 0, 100, 200, TALK_BOX);                  // 1 coachman
        m.actor(HERALD, LEFT, 300, 200, new int[] {-30, -40, 30, 60}); // 2 sentinel
        m.actor(NPC, LEFT, 910, 240, new int[] {-40, -60, 20, 60});    // 3 gate
        m.actor(6, LEFT, 400, 230, NO_BOX, 2);                // 4
        m.actor(7, LEFT, 460, 270, NO_BOX, 2);                // 5
        m.page(1).choose(20, "回一号地区", "去关口", "离开")
                .when(20, EQ, 0, "gate").c(50, 0, 0, 0, 0, 460, 250, 0).c(9)
                .at("gate").when(20, EQ, 1, "bye").c(50, 0, 0, 1, 0, 850, 240, 0)
                .at("bye");
        // var40 makes the sentinel's scene play once.
        m.page(2).when(40, EQ, 0, "end").set(40, 1)
                .c(56).c(52, 2, 1).c(11, m.str("哨兵"), m.str("前面是关口,小心!"), 0, 0).c(57)
                .at("end");
        m.page(3).say("出了关口就回标题。").c(13, 3).when(3, EQ, 1, "end").c(50, 0, 0, 6, 0, 0, 0, 0)
                .at("end");
        m.save(1);
    }

    /** A DataOutputStream that saves itself into the resources. */
    static class Out extends DataOutputStream {
        /**
         * Bytes collect in memory, and a file is only written by save.
         */
        Out() { super(new ByteArrayOutputStream()); }

        void save(String name) throws IOException {
            try (FileOutputStream file = new FileOutputStream(new File(OUT, name))) {
                file.write(((ByteArrayOutputStream) out).toByteArray());
            }
        }
    }
}
