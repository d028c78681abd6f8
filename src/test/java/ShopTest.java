/*
 * Exercises the NPC services on map 0 through ScriptTest.visit and dialog picks: the merchant's
 * store and trade, the storekeeper's storage, the master's gift and skill training, and the
 * scribe's save followed by Continue from the title. Each test starts a fresh game and checks item
 * counts, gold and levels after the picks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest
{
    // NPC ids on map 0
    private static final int MERCHANT = 3, STOREKEEPER = 4, MASTER = 5, SCRIBE = 6;

    @Test
    public void theStoreSellsForGoldOnlyAndBuysBack() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        ScriptTest.visit(game, MERCHANT);
        // Buying with 0 gold changes nothing; once gold is 30, fire on the still-selected entry
        // buys one for 20, leaving 10.
        game.pick(0); // buy
        assertEquals("小红药  20金", game.dialog().options[0]);
        game.pick(0);
        assertEquals(15, world.itemCounts[68]); // no gold
        world.gold = 30;
        game.tap(Canvas.FIRE);
        assertEquals(16, world.itemCounts[68]);
        assertEquals(10, world.gold);
        game.pick(game.dialog().options.length - 1);
        assertNull(game.dialog());
        ScriptTest.visit(game, MERCHANT);
        // Selling pays half of 20, so gold goes from 10 to 20 and the stack from 16 to 15; the six
        // gear entries are listed first.
        game.pick(1); // sell, at half the price
        game.pick(6); // 小红药, after the six pieces of gear
        assertEquals(15, world.itemCounts[68]);
        assertEquals(20, world.gold);
    }

    @Test
    public void aTradeTakesTheNamedItemsForTheOneOffered() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        ScriptTest.visit(game, MERCHANT);
        game.pick(2);
        game.pick(0);
        assertEquals(0, world.itemCounts[2]); // no 兽皮 and 铁矿 yet
        assertEquals("交换 铁剑 x1", game.dialog().options[0]);
        // With both named items present, fire swaps them for item 2 and closes the dialog.
        world.addItem(45, 1, false);
        world.addItem(46, 1, false);
        game.tap(Canvas.FIRE);
        assertEquals(1, world.itemCounts[2]);
        assertEquals(0, world.itemCounts[45]);
        assertEquals(0, world.itemCounts[46]);
        assertNull(game.dialog());
    }

    @Test
    public void storageKeepsAnItemAndGivesItBack() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        ScriptTest.visit(game, STOREKEEPER);
        // Option 6 stores one 小红药, which then appears as option 8 to take back out.
        game.tap(Canvas.FIRE);
        game.pick(6); // 小红药
        assertEquals(14, world.itemCounts[68]);
        assertEquals(1, world.storage[68]);
        assertEquals("小红药 x1 取出", game.dialog().options[8]);
        game.pick(8);
        assertEquals(15, world.itemCounts[68]);
        assertEquals(0, world.storage[68]);
        game.pick(0); // stored gear comes off
        assertEquals(-1, world.equipped[0]);
    }

    @Test
    public void skillPointsRaiseASkillUpToLevelSix() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        // After the master's gift and option 0, seven picks of option 1 take skills[1] up to the
        // cap of 6 and still leave one point unspent.
        world.skillPoints = 7;
        ScriptTest.visit(game, MASTER);
        assertEquals("得到", game.dialog().title); // the master's gift (62)
        game.tap(Canvas.FIRE);
        assertEquals(1, world.itemCounts[72]);
        game.pick(0);
        for (int i = 0; i < 7; i++) {
            game.pick(1);
        }
        assertEquals(6, world.skills[1].level);
        assertEquals(1, world.skillPoints);
    }

    @Test
    public void aSavedGameContinuesFromTheTitleAfterARestart() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        Actor player = game.player();
        world.gold = 123;
        world.scriptVars[30] = 7;
        world.skills[2].level = 3;
        world.itemCounts[68] = 9;
        world.quests[0].accepted = true;
        player.level = 4;
        player.hp = 50;
        // Recomputes the derived stats from the values set above, so maxHp and attackPower match
        // level 4 before the save.
        world.updatePlayerStats();
        ScriptTest.visit(game, SCRIBE);
        int x = player.posX;
        game.pick(0);
        // start(true) taps DOWN before fire, choosing Continue on a new Game's title; the
        // in-memory record store from the one-time device setup still holds the save.
        Game restarted = Game.start(true);
        assertNull(restarted.dialog()); // back inside the scribe's box, but not asked again
        World loaded = restarted.world;
        Actor again = restarted.player();
        assertEquals(0, loaded.currentMap);
        assertEquals(x, again.posX);
        assertEquals(4, again.level);
        assertEquals(50, again.hp);
        assertEquals(player.maxHp, again.maxHp);
        assertEquals(123, loaded.gold);
        assertEquals(7, loaded.scriptVars[30]);
        assertEquals(3, loaded.skills[2].level);
        assertEquals(9, loaded.itemCounts[68]);
        assertTrue(loaded.quests[0].accepted);
        assertEquals(world.attackPower, loaded.attackPower);
    }
}
