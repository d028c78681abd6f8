import javax.microedition.lcdui.Graphics;

/**
 * The player's hp, mp and exp bars, level, gold, the item hotkeys' counts and the combo counter.
 * flash(2, true) makes the combo counter blink for a moment; it is the only element that blinks.
 */
public final class Hud
{
    private int comboFlash;

    public void flash(int element, boolean on) {
        if (element == 2) {
            // The counter blinks for the next 12 paints. Any other element is ignored.
            comboFlash = on ? 12 : 0;
        }
    }

    public void paint(Graphics g, int width) {
        World world = Actor.world;
        Actor player = Actor.player;
        bar(g, 4, player.hp, player.maxHp, 0xD03030);
        bar(g, 12, player.mp, player.maxMp, 0x3060E0);
        bar(g, 20, world.exp, world.expToNext, 0xE0C030);
        g.setColor(0xFFFFFF);
        g.drawString("Lv" + player.level + "  " + world.gold + "金", 110, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("*" + world.itemCounts[world.hotkeyItems[0]] + " #" + world.itemCounts[world.hotkeyItems[1]],
                width - 4, 2, Graphics.TOP | Graphics.RIGHT);
        if (world.comboCount > 1) {
            // The colour alternates every two paints while the flash runs and stays orange once it
            // reaches 0.
            g.setColor(comboFlash % 4 >= 2 ? 0xFFFF40 : 0xFF8020);
            g.drawString(world.comboCount + " 连击", width - 4, 40, Graphics.TOP | Graphics.RIGHT);
        }
        if (comboFlash > 0) {
            comboFlash--;
        }
    }

    private static void bar(Graphics g, int y, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(4, y, 100, 6);
        g.setColor(color);
        // The max calls keep a negative value at 0 and a zero max from dividing by zero: 30 of 120
        // fills 25 of the 100 pixels.
        g.fillRect(4, y, 100 * Math.max(0, value) / Math.max(1, max), 6);
    }
}
