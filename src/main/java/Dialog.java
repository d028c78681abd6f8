/*
 * Holds one on-screen box and turns key bits into changes to the world. The screen keeps the open
 * dialog: its open method calls refresh, it passes each pressed key bit to key, and it calls paint
 * every frame. For list kinds, refresh builds the visible options and a parallel ids array from
 * the world's tables, and appends a close row last. On fire, key maps the selected row back
 * through ids to an item, skill or storage row and hands it to choose. close clears the screen's
 * dialog and then resumes the opener's script.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every box that a script opens, and the game menu: text lines, then options picked with up, down
 * and fire. Closing it resumes the script of the actor that opened it. List kinds end with a close
 * option; the menu turns its pages with left and right.
 */
public final class Dialog
{
    /**
     * Kind codes. paint draws MENU and every code above it except SAVE as a full-screen list. The
     * list kinds BUY to UPGRADE and MENU also end with an appended close row.
     */
    public static final int TEXT = 0;
    public static final int YES_NO = 1;
    public static final int CHOICE = 2;
    public static final int NOTICE = 3;
    public static final int MENU = 4;
    public static final int BUY = 5;
    public static final int SELL = 6;
    public static final int TRADE = 7;
    public static final int STORAGE = 8;
    public static final int UPGRADE = 9;
    public static final int SAVE = 10;
    /**
     * Titles of the menu's pages, in the order of the page numbers 0-3 that refresh tests. Left
     * and right wrap around modulo its length.
     */
    private static final String[] PAGES = {"状态", "物品", "技能", "任务"};
    /**
     * Each row's index is the action id that choose applies: 0 use, 1 equip, 2 and 3 the
     * hotkeyItems slots 0 and 1. The last entry is never listed as an action; it becomes the label
     * of the back row.
     */
    private static final String[] ITEM_ACTIONS = {"使用", "装备", "放到快捷键*", "放到快捷键#", "返回"};
    /**
     * Row i binds the skill to key bit 0x80 << i. Rows 0-4 therefore give 0x80 to 0x800, the bits
     * that keyBit returns for keys 1, 3, 7, 9 and 0. The last entry is the back row's label.
     */
    private static final String[] SKILL_KEYS = {"放到快捷键1", "放到快捷键3", "放到快捷键7", "放到快捷键9", "放到快捷键0", "返回"};

    /**
     * Fixed at construction. It selects both the layout that refresh builds and what fire does in
     * key.
     */
    private final int kind;
    public String title;
    public String[] lines;
    public String[] options;
    public int selected;
    /**
     * Index into world.scriptVars where YES_NO and CHOICE store the answer on fire.
     */
    public int var = -1;
    /**
     * The opener whose script close resumes. It is cleared on close, so a second close resumes
     * nothing.
     */
    public Actor actor;
    public Actor portrait;
    /**
     * Centre of a NOTICE banner, where 0 means the screen's centre. x also places the portrait and
     * shifts a TEXT title.
     */
    public int x;
    public int y;
    public boolean top;
    /**
     * Mirrors the portrait. In TRADE, a set flip keeps the box open after a successful trade.
     */
    public boolean flip;
    /**
     * Item ids offered by BUY. Negative entries are skipped.
     */
    public short[] goods;
    /**
     * Percentage applied to prices in BUY and SELL. For example, a price of 50 at rate 80 costs
     * 40. In TRADE it is shown after the offered item's name and passed to world.trade.
     */
    public int rate;
    public int offer;
    public int page;
    private int chosen = -1;   // the menu's item or skill whose actions are listed
    /**
     * ids[i] belongs to options[i]. The close row has no entry, so ids is one shorter than
     * options.
     */
    private int[] ids;         // what each list option stands for

    /**
     * options and ids stay null until refresh runs. The screen's open method calls refresh.
     */
    public Dialog(int kind, String title, String[] lines, Actor actor) {
        this.kind = kind;
        this.title = title;
        this.lines = lines;
        this.actor = actor;
    }

    /**
     * Opens the game menu on a page: 0 status, 1 items, 2 skills, 3 quests.
     */
    public void open(int page, Actor actor) {
        this.page = page;
        this.actor = actor;
        // Clearing chosen makes the menu open on the page's top-level list rather than on an
        // item's or skill's actions.
        chosen = -1;
        selected = 0;
        Actor.world.screen().open(this);
    }

    public void close() {
        // The screen's dialog is cleared before the script resumes. A dialog the resumed script
        // opens is therefore the one left showing.
        Actor.world.screen().open(null);
        Actor opener = actor;
        actor = null;
        if (opener != null) {
            opener.resumeScript();
        }
    }

    /**
     * Bits: 1 left, 2 right, 4 up, 8 down, 0x10 fire. Any other bit does nothing here.
     */
    public void key(int bit) {
        World world = Actor.world;
        if ((bit == 4 || bit == 8) && options != null) {
            // Up adds length - 1 instead of subtracting 1, which keeps the value non-negative. For
            // example, with 3 options, up from 0 gives (0 + 2) % 3 = 2.
            selected = (selected + (bit == 4 ? options.length - 1 : 1)) % options.length;
        } else if ((bit == 1 || bit == 2) && kind == MENU && chosen < 0) {
            page = (page + (bit == 1 ? PAGES.length - 1 : 1)) % PAGES.length;
            selected = 0;
            refresh();
        } else if (bit == 0x10) {
            if (kind == TEXT || kind == NOTICE) {
                close();
            } else if (kind == YES_NO || kind == CHOICE) {
                // CHOICE stores the selected index. YES_NO stores 1 for the first option and 0 for
                // the second.
                world.scriptVars[var] = (short) (kind == CHOICE ? selected : 1 - selected);
                close();
            } else if (kind == SAVE) {
                // Only the first option saves. A save that throws is reported by a toast, and the
                // box closes either way.
                if (selected == 0) {
                    try {
                        world.saveGame();
                        world.screen().showToast("已保存", false, true);
                    } catch (Exception e) {
                        world.screen().showToast("保存失败", false, true);
                    }
                }
                close();
            } else if (selected == options.length - 1) {
                if (chosen >= 0) {
                    chosen = -1;
                    selected = 0;
                    refresh();
                } else {
                    close();
                }
            } else {
                // The refresh afterwards shows the new counts and gold, and clamps selected if the
                // list got shorter.
                choose(world, ids[selected]);
                refresh();
            }
        }
    }

    /**
     * id is the ids entry of the chosen row. Its meaning depends on kind: an item id, an item or
     * storage row, a skill index, or an action index.
     */
    private void choose(World world, int id) {
        String toast = null;
        switch (kind) {
            case BUY:
                // Integer division rounds down. For example, a price of 33 at rate 150 gives 4950
                // / 100 = 49.
                int price = world.items[id].price * rate / 100;
                if (world.gold < price) {
                    toast = "金钱不足";
                } else if (world.addItem(id, 1, false)) {
                    world.gold -= price;
                    toast = "买入" + world.items[id].name;
                }
                break;
            case SELL:
                world.removeItem(id, 1);
                world.addGold(world.items[id].price * rate / 100);
                toast = "卖出" + world.items[id].name;
                break;
            case TRADE:
                // A failed trade shows a toast and leaves the box open.
                if (!world.trade(lines, offer, rate)) {
                    toast = "物品不足";
                    break;
                }
                toast = "得到" + world.items[offer].name;
                // When the box stays open, key's refresh redraws the trade row for another try.
                if (!flip) {
                    close();
                }
                break;
            case STORAGE:
                // Ids past the item table stand for the storage's rows.
                int[] from = id < world.items.length ? world.itemCounts : world.storage;
                int[] to = from == world.storage ? world.itemCounts : world.storage;
                // Both row ranges reduce to the item's index.
                id %= world.items.length;
                // The receiving side is capped at 99. A full target leaves both counts unchanged.
                if (to[id] < 99) {
                    // Held items leave through removeItem; stored items are decremented directly.
                    if (from == world.itemCounts) {
                        world.removeItem(id, 1);
                    } else {
                        from[id]--;
                    }
                    to[id]++;
                }
                break;
            case UPGRADE:
                world.upgradeSkill(world.skills[id]);
                break;
            // MENU: the first pick on a top-level list only records chosen and shows its actions.
            // The second pick applies the action and returns to the top list.
            default:
                selected = 0;
                if (chosen < 0) {
                    chosen = id;
                } else if (page == 1) {
                    Drop item = world.items[chosen];
                    if (id == 0) {
                        world.useItem(item);
                    } else if (id == 1 && item.kind < 6) {
                        world.equip(item);
                    } else if (id >= 2) {
                        world.hotkeyItems[id - 2] = chosen;
                    }
                    chosen = -1;
                } else {
                    // Action row id 0-4 becomes key bit 0x80 << id, as SKILL_KEYS lists.
                    world.equipSkill(0x80 << id, world.skills[chosen]);
                    chosen = -1;
                }
                break;
        }
        if (toast != null) {
            world.screen().showToast(toast, false, true);
        }
    }

    /**
     * Rebuilds the lines and options of the list kinds from the world.
     */
    void refresh() {
        // text becomes lines, list becomes options, and rows becomes ids. list and rows grow in
        // step through add.
        World world = Actor.world;
        ObjectList text = new ObjectList();
        ObjectList list = new ObjectList();
        ObjectList rows = new ObjectList();
        String close = "关闭";
        switch (kind) {
            case TEXT:
            case NOTICE:
                // These keep the lines they were given, and their options stay null.
                return;
            case YES_NO:
            case SAVE:
                options = new String[] {"是", "否"};
                return;
            case CHOICE:
                // CHOICE keeps the options its opener set.
                return;
            case BUY:
                for (int i = 0; i < goods.length; i++) {
                    if (goods[i] >= 0) {
                        add(list, rows, world.items[goods[i]].name + "  " + world.items[goods[i]].price * rate / 100 + "金", goods[i]);
                    }
                }
                text.add("金钱: " + world.gold);
                break;
            case SELL:
            case STORAGE:
                for (int i = 0; i < world.items.length; i++) {
                    if (world.itemCounts[i] > 0) {
                        add(list, rows, held(world, i) + (kind == SELL ? "  " + world.items[i].price * rate / 100 + "金" : " 存入"), i);
                    }
                }
                // Storage rows get ids offset by the item table's length, which is how choose
                // tells them apart from held rows.
                for (int i = 0; kind == STORAGE && i < world.items.length; i++) {
                    if (world.storage[i] > 0) {
                        add(list, rows, world.items[i].name + " x" + world.storage[i] + " 取出", i + world.items.length);
                    }
                }
                text.add("金钱: " + world.gold);
                break;
            case TRADE:
                // A single row for the offered item. lines is kept, because world.trade reads it.
                list.add("交换 " + world.items[offer].name + " x" + rate);
                rows.add(new Integer(offer));
                close = "离开";
                break;
            case UPGRADE:
            case MENU:
                // UPGRADE and the menu's skill page share the skill list. A chosen skill on the
                // menu shows the key rows instead.
                if (kind == UPGRADE || page == 2) {
                    if (kind == UPGRADE || chosen < 0) {
                        for (int i = 0; i < world.skills.length; i++) {
                            Skill skill = world.skills[i];
                            add(list, rows, skill.name + " Lv" + skill.level + " MP" + skill.mpCost, i);
                        }
                        text.add("技能点: " + world.skillPoints);
                    } else {
                        for (int i = 0; i < SKILL_KEYS.length - 1; i++) {
                            add(list, rows, SKILL_KEYS[i], i);
                        }
                        close = SKILL_KEYS[SKILL_KEYS.length - 1];
                    }
                } else if (page == 0) {
                    Actor player = Actor.player;
                    text.add("等级 " + player.level + "  金钱 " + world.gold);
                    text.add("HP " + player.hp + "/" + player.maxHp + "  MP " + player.mp + "/" + player.maxMp);
                    text.add("经验 " + world.exp + "/" + world.expToNext);
                    text.add("力量 " + world.statStrength + "  防御 " + world.statDefense + "  敏捷 " + world.statAgility);
                    text.add("攻击 " + world.attackPower + "  技能点 " + world.skillPoints);
                } else if (page == 1) {
                    if (chosen < 0) {
                        for (int i = 0; i < world.items.length; i++) {
                            if (world.itemCounts[i] > 0) {
                                add(list, rows, held(world, i), i);
                            }
                        }
                    } else {
                        text.add(world.items[chosen].name);
                        for (int i = 0; i < ITEM_ACTIONS.length - 1; i++) {
                            add(list, rows, ITEM_ACTIONS[i], i);
                        }
                        close = ITEM_ACTIONS[ITEM_ACTIONS.length - 1];
                    }
                } else {
                    // Quests show as text only, so this page's only option is the close row.
                    for (int i = 0; i < world.quests.length; i++) {
                        Quest quest = world.quests[i];
                        if (quest.accepted) {
                            text.add((quest.tracked ? "* " : "") + quest.name + (quest.completed ? " 完成"
                                    : " " + quest.progress() + "/" + quest.goalCount));
                        }
                    }
                }
                if (kind == MENU) {
                    title = PAGES[page];
                }
                break;
            default:
                break;
        }
        // Appended after all rows, so options.length == ids.length + 1. key relies on this: the
        // last index is close, and every other index maps into ids.
        list.add(close);
        options = new String[list.size];
        list.copyInto(options);
        ids = new int[rows.size];
        for (int i = 0; i < rows.size; i++) {
            ids[i] = ((Integer) rows.get(i)).intValue();
        }
        if (kind != TRADE) {
            lines = new String[text.size];
            text.copyInto(lines);
        }
        // Keeps the cursor in range when the list shrank. For example, selling the last unit of
        // the bottom item removes its row.
        selected = Math.min(selected, options.length - 1);
    }

    // A held item with its count, marked [E] while equipped.
    private static String held(World world, int id) {
        Drop item = world.items[id];
        // The [E] mark appears only for equipment kinds whose slot in world.equipped holds this
        // id.
        return (item.kind < 6 && world.equipped[item.kind] == id ? "[E] " : "") + item.name + " x" + world.itemCounts[id];
    }

    /**
     * Keeps list and rows the same length. This lets ids line up with options.
     */
    private static void add(ObjectList list, ObjectList rows, String option, int id) {
        list.add(option);
        rows.add(new Integer(id));
    }

    /**
     * List kinds fill the screen; the others are a box at the bottom (or top), and a notice is a
     * banner centred at (x, y), the screen's centre when both are 0.
     */
    public void paint(Graphics g, int width, int height) {
        Font font = g.getFont();
        int lineH = font.getHeight() + 2;
        // One line for each text line, each option and the title.
        int count = (lines == null ? 0 : lines.length) + (options == null ? 0 : options.length) + (title == null ? 0 : 1);
        int boxX = 4;
        int boxW = width - 8;
        boolean list = kind >= MENU && kind != SAVE;
        // Capped to the screen. Overflowing options scroll instead, as worked out below.
        int boxH = Math.min(count * lineH + 8, height - (list ? 36 : 8));
        int boxY = list ? 30 : top ? 4 : height - boxH - 4; // lists start below the HUD
        if (kind == NOTICE) {
            // A notice's width comes from its first line only.
            boxW = font.stringWidth(lines[0]) + 16;
            boxX = (x == 0 ? width / 2 : x) - boxW / 2;
            boxY = (y == 0 ? height / 2 : y) - boxH / 2;
        }
        if (portrait != null) {
            // The portrait stands on the box's top edge at x.
            portrait.paintFrame(g, x, boxY, 0, Graphics.BOTTOM | Graphics.LEFT, flip, false);
        }
        g.setColor(0x102040);
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(0xFFFFFF);
        g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        int textY = boxY + 4;
        if (title != null) {
            g.setColor(0xFFD040);
            g.drawString(kind == MENU ? "< " + title + " >" : title, boxX + 6 + (kind == TEXT ? x : 0), textY, Graphics.TOP | Graphics.LEFT);
            textY += lineH;
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null) {
                g.drawString(lines[i], boxX + 6, textY, Graphics.TOP | Graphics.LEFT);
                textY += lineH;
            }
        }
        // How many option rows fit below the text. first scrolls so the selected row is the last
        // one shown. For example, with rowsShown 5 and selected 7, first is 3 and rows 3-7 are
        // drawn.
        int rowsShown = (boxY + boxH - textY) / lineH;
        int first = Math.max(0, selected - rowsShown + 1);
        for (int i = first; options != null && i < options.length && i < first + rowsShown; i++) {
            g.setColor(i == selected ? 0xFFD040 : 0xA0A0A0);
            g.drawString((i == selected ? "> " : "  ") + options[i], boxX + 6, textY, Graphics.TOP | Graphics.LEFT);
            textY += lineH;
        }
    }
}
