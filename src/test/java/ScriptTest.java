/*
 * Runs NPC script pages on map 0 through real key handling: trigger boxes, dialogs that wait for a
 * key, choices and calls, a cutscene, the menu, and a quest from acceptance to reward. visit() is
 * the shared entry used here and by ShopTest. After it, each test reads the open dialog from
 * game.dialog() and advances with tap, or with pick, which moves the selection with up and down
 * before pressing fire.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest
{
    // NPC ids on map 0
    private static final int ELDER = 1, GUIDE = 2, SHOWMAN = 7, PERFORMER = 12;

    /** Walks the player into an NPC's trigger box (from below it) and ticks once. */
    static void visit(Game game, int npc) {
        // The player is put 40 px below the NPC's ground line and ticked once, then 10 px below
        // and ticked twice. Every call is therefore a fresh entry into the box, and a page starts
        // only on entry, not while the player stays inside.
        Actor actor = game.world.actors[npc];
        Game.put(game.player(), actor.posX - 20, actor.groundY + 40);
        game.ticks(1);
        Game.put(game.player(), actor.posX - 20, actor.groundY + 10);
        game.ticks(2);
    }

    @Test
    public void aTriggerBoxStartsThePageOnceAndDialogsWaitForAKey() throws Exception {
        Game game = Game.start(false);
        visit(game, ELDER);
        Dialog talk = game.dialog();
        assertNotNull(talk.portrait);
        assertEquals("年轻人,东边有恶棍作乱。", talk.lines[1]);
        game.ticks(10);
        assertSame(talk, game.dialog());
        game.tap(Canvas.FIRE);
        assertEquals("确认吗?", game.dialog().lines[0]);
        game.pick(1); // no
        assertEquals("唉,那就算了。", game.dialog().lines[0]);
        game.tap(Canvas.FIRE);
        assertNull(game.dialog());
        game.ticks(10);
        assertNull(game.dialog()); // still inside the box: the page does not start again
        visit(game, ELDER);
        assertNotNull(game.dialog().portrait);
    }

    @Test
    public void aChoiceGoesWhereItsAnswerSaysAndCallsComeBack() throws Exception {
        Game game = Game.start(false);
        visit(game, GUIDE);
        assertEquals("你好,我是向导。", game.dialog().lines[1]); // the called page, first visit
        game.tap(Canvas.FIRE);
        assertArrayEquals(new String[] {"战斗", "物品", "菜单", "提示"}, game.dialog().options);
        // Option 3 shows a hint that closes by itself; within 60 ticks the next dialog replaces
        // it.
        game.pick(3);
        assertEquals("这条提示会自己消失", game.dialog().lines[0]);
        assertTrue(game.until(() -> game.dialog() != null && game.dialog().lines[0].equals("再按一次确定键。"), 60)); // closed by the runner (26)
        game.tap(Canvas.FIRE);
        game.ticks(10);
        assertNull(game.dialog()); // waits for the key (1)
        game.tap(Canvas.FIRE);
        assertTrue(game.until(() -> game.dialog() != null, 10)); // then waits 5 ticks (0)
        assertEquals("一路小心!", game.dialog().lines[0]);
        game.tap(Canvas.FIRE);
        // scriptVars[22] counts the guide's visits: 1 after the first, 2 after the second, whose
        // greeting differs.
        assertEquals(1, game.world.scriptVars[22]);
        visit(game, GUIDE);
        assertEquals("又见面了。", game.dialog().lines[0]);
        assertEquals(2, game.world.scriptVars[22]);
    }

    @Test
    public void theShowMovesShowsFreezesSpawnsAndHidesActors() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        Actor performer = world.actors[PERFORMER];
        // Option 0 starts the show: cutscene mode goes on, the performer is shown and followed by
        // the camera, then moved to 640, 220.
        visit(game, SHOWMAN);
        game.pick(0);
        assertTrue(world.cutsceneMode);
        assertFalse(performer.hasFlag(0x10)); // shown (41)
        assertSame(performer, world.cameraTarget); // (52)
        assertTrue(game.until(() -> performer.posX == 640 && performer.groundY == 220, 200)); // moved (40)
        // Two more ticks let the script turn the performer left and set scriptVars[18] before the
        // checks.
        game.ticks(2);
        assertTrue(performer.hasFlag(1)); // faces left (36), read back by 39
        assertEquals(1, world.scriptVars[18]);
        assertTrue(game.player().frozen); // (32)
        assertEquals(1, game.count(20)); // spawned (37)
        assertTrue(game.until(() -> game.dialog() != null, 40));
        assertEquals("表演结束!", game.dialog().lines[0]);
        assertTrue(performer.hasFlag(0x10));
        // When the show ends, the performer is hidden again and placed at 560, the player
        // unfrozen, and camera and cutscene mode restored.
        assertEquals(560, performer.posX); // placed (35)
        assertFalse(game.player().frozen); // (33)
        assertSame(game.player(), world.cameraTarget);
        assertFalse(world.cutsceneMode);
    }

    @Test
    public void theMenuShowsItsPagesAndItsItemsAndHotkeysWorkAsOnTheKeys() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        Actor player = game.player();
        visit(game, GUIDE);
        game.tap(Canvas.FIRE);
        game.pick(2); // the menu (12)
        Dialog menu = game.dialog();
        assertSame(game.screen.menu, menu);
        assertEquals("等级 1  金钱 0", menu.lines[0]);
        game.tap(Canvas.RIGHT);
        assertEquals("物品", menu.title);
        assertEquals("[E] 木剑 x1", menu.options[0]);
        // Items 2 and 69 are added while the menu is open, so refresh() rebuilds its options
        // before any pick.
        world.addItem(2, 1, false);
        world.addItem(69, 1, false);
        menu.refresh();
        game.pick(1); // 铁剑
        game.pick(1); // equip
        // The 铁剑 gives 26 in place of the starting weapon's 10: 60 + 26 = 86.
        assertEquals(20 * 3 + 26, world.attackPower);
        player.hp = 10;
        game.pick(menu.options.length - 3); // 小红药
        game.pick(0); // use
        assertEquals(70, player.hp);
        assertEquals(14, world.itemCounts[68]);
        game.pick(menu.options.length - 2); // 小蓝药
        game.pick(2); // on the * hotkey
        assertEquals(69, world.hotkeyItems[0]);
        game.tap(Canvas.RIGHT);
        assertEquals("技能", menu.title);
        game.pick(4); // 星环
        game.pick(0); // on the 1 key
        // The 1 key's skill slot is read back with the mask 0x80.
        assertSame(world.skills[4], world.equippedSkill(0x80));
        // The last option closes the menu; the guide's page then goes on and shows its next
        // dialog.
        game.pick(menu.options.length - 1);
        assertNull(game.dialog());
        assertTrue(game.until(() -> game.dialog() != null, 10)); // the guide's page goes on
        game.tap(Canvas.FIRE);
        player.mp = 0;
        game.tap(Canvas.KEY_STAR);
        assertEquals(30, player.mp);
    }

    @Test
    public void aQuestIsAcceptedShownAndRewardedOnceItsGoalIsMet() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        Quest quest = world.quests[0];
        visit(game, ELDER);
        game.tap(Canvas.FIRE);
        game.pick(0); // yes
        assertEquals("接受任务", game.dialog().title);
        game.tap(Canvas.FIRE);
        assertTrue(quest.accepted);
        assertTrue(quest.tracked);
        assertSame(quest, world.currentQuest());
        // Page 3 of the menu lists the tracked quest with 0 of its 2 kills.
        game.screen.menu.open(3, null);
        assertEquals("* 清除恶棍 0/2", game.dialog().lines[0]);
        game.dialog().close();
        visit(game, ELDER);
        assertEquals("恶棍还在东边。", game.dialog().lines[0]);
        game.tap(Canvas.FIRE);
        // Two kills since acceptance meet the goal; the next visit offers the reward, and
        // reporting pays 300 gold and item 78.
        world.killCounts[8] += 2;
        visit(game, ELDER);
        assertEquals("奖励: 300金 信物", game.dialog().lines[2]);
        game.tap(Canvas.FIRE);
        assertEquals("任务完成", game.dialog().title);
        game.tap(Canvas.FIRE);
        assertTrue(quest.completed);
        assertTrue(quest.reported);
        assertEquals(300, world.gold);
        assertEquals(1, world.itemCounts[78]);
        // Once reported, the quest is no longer found for the elder, whose page switches to its
        // thank-you line.
        assertNull(world.findQuest(ELDER));
        visit(game, ELDER);
        assertEquals("多谢你赶走了恶棍。", game.dialog().lines[0]);
    }
}
