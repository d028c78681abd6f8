/*
 * Checks world rules outside combat: the stack cap of 99 and gear coming off when removed, a timed
 * damage buff, when a quest counts as found for its giver, animation timing and mirrored attack
 * boxes, and Continue with no save. The first four tests start a new game and call World and
 * SpriteDef methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest
{
    @Test
    public void stacksStopAt99AndGearThatRunsOutComesOff() throws Exception {
        World world = Game.start(false).world;
        // 98 plus one reaches the cap of 99; the next add returns false and leaves the count at
        // 99.
        world.itemCounts[45] = 98;
        assertTrue(world.addItem(45, 1, false));
        assertFalse(world.addItem(45, 1, false));
        assertEquals(99, world.itemCounts[45]);
        // Removing the only item 0, which sat in slot 0, unequips it and drops attack power from
        // 70 to 60.
        world.removeItem(0, 1);
        assertEquals(-1, world.equipped[0]);
        assertEquals(20 * 3, world.attackPower);
        assertFalse(world.useItem(world.items[10]));
        assertEquals(1, world.itemCounts[10]);
    }

    @Test
    public void aBuffAddsItsDamageUntilItRunsOut() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        world.addItem(72, 1, false);
        assertTrue(world.useItem(world.items[72]));
        assertEquals(20, world.activeBonus().extraDamage());
        game.ticks(600);
        assertNull(world.activeBonus());
    }

    @Test
    public void aQuestIsFoundOnlyForItsGiverOnceAcceptedAndItsGoalMetSince() throws Exception {
        World world = Game.start(false).world;
        Quest quest = world.quests[0];
        // Five kills made before acceptance do not count: findQuest(1) stays null after accepting
        // until two more kills, and giver 2 never gets this quest.
        world.killCounts[8] = 5;
        assertNull(world.findQuest(1));
        world.acceptQuest(quest);
        assertNull(world.findQuest(1));
        world.killCounts[8] += 2;
        assertNull(world.findQuest(2));
        assertSame(quest, world.findQuest(1));
    }

    @Test
    public void animationsHoldTheirLastFrameOrLoopAndBoxesMirror() throws Exception {
        World world = Game.start(false).world;
        SpriteDef def = world.loadSpriteDef(10);
        int slash = def.firstFrame(3, 0);
        // state[0] is the current frame. Five calls return false and the sixth and seventh return
        // true; the frame then rests at 0.
        int[] state = {slash, 3, 0, 0}; // a combo step: two striking sub-frames, then standing, 2 ticks each
        for (int i = 0; i < 5; i++) {
            assertFalse(def.advance(state, false));
        }
        assertTrue(def.advance(state, false));
        assertTrue(def.advance(state, false));
        assertEquals(0, state[0]);
        state = new int[] {1, 1, 0, 0}; // walking: two sub-frames of 4 ticks
        for (int i = 0; i < 7; i++) {
            assertFalse(def.advance(state, true));
        }
        assertTrue(def.advance(state, true));
        assertEquals(1, state[0]);
        // Box index 2 is 36 unmirrored; mirrored, index 0 is -36 and index 2 is 0, so the box
        // flips about x = 0.
        assertEquals(36, def.attackBox(slash, 2, false));
        assertEquals(-36, def.attackBox(slash, 0, true));
        assertEquals(0, def.attackBox(slash, 2, true));
    }

    @Test
    public void continueWithoutASaveStaysOnTheTitle() throws Exception {
        Game game = new Game();
        try {
            // Deleting the save store leaves Continue nothing to load; the exception when no store
            // exists is ignored.
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // there was none
        }
        game.tap(Canvas.DOWN);
        game.tap(Canvas.FIRE);
        game.ticks(20);
        assertEquals(GameScreen.TITLE, game.screen.state);
    }
}
