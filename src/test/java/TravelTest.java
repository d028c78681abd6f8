/*
 * Drives whole games through the map 0 and map 1 scripts that tools/MakeData writes. Each test
 * reaches a script through ScriptTest.visit or by walking into a trigger, picks options and runs
 * ticks. It then checks the map, the player's position, the screen state and the script variables
 * those scripts leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TravelTest
{
    /**
     * Actor ids on map 0: 8 is the coachman, 7 the showman and 20 the boss, the last of the
     * enemies 13 to 20.
     */
    private static final int COACHMAN = 8, SHOWMAN = 7, BOSS = 20;

    @Test
    public void theCoachmanTravelsToMapOneAndBack() throws Exception {
        Game game = Game.start(false);
        // The level is set so both asserts on it can show that it survives each change of map.
        game.player().level = 3;
        ScriptTest.visit(game, COACHMAN);
        game.pick(0);
        // The screen stays locked while the move plays, and 15 ticks let it finish.
        assertTrue(game.screen.locked);
        game.ticks(15);
        assertEquals(1, game.world.currentMap);
        assertEquals(60, game.player().posX);
        assertEquals(3, game.player().level);
        // On map 1, actor 1 is the coachman, whose option 0 goes back to map 0 at 460, 250.
        ScriptTest.visit(game, 1);
        game.pick(0);
        game.ticks(15);
        assertEquals(0, game.world.currentMap);
        assertEquals(460, game.player().posX);
        assertEquals(250, game.player().groundY);
        assertEquals(3, game.player().level);
    }

    @Test
    public void aWarpMovesThePlayerWithinTheMap() throws Exception {
        Game game = Game.start(false);
        Actor player = game.player();
        ScriptTest.visit(game, COACHMAN);
        // Option 1 moves to 2000, 240 on the same map with scene mode 4, so the player actor stays
        // the same object.
        game.pick(1);
        game.ticks(15);
        assertSame(player, game.player());
        assertEquals(0, game.world.currentMap);
        assertEquals(2000, player.posX);
        assertEquals(4, game.world.sceneMode);
    }

    @Test
    public void aMapOfSixOrAboveLeavesForTheTitle() throws Exception {
        Game game = Game.start(false);
        ScriptTest.visit(game, COACHMAN);
        // Option 2 first asks a yes-or-no question, and answer 0 goes on to map 6.
        game.pick(2);
        game.pick(0); // confirm
        game.ticks(15);
        assertEquals(GameScreen.TITLE, game.screen.state);
    }

    @Test
    public void theBosssBattleSceneStopsAllButTheHeraldAndEndsIntoTheFight() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        Actor boss = world.actors[BOSS];
        // The trigger, actor 10, stands at 2050 with a box 20 px to either side, so walking right
        // from 2010 enters it.
        Game.put(game.player(), 2010, 240);
        game.hold(Canvas.RIGHT, 10);
        assertTrue(world.inBattleScene);
        assertSame(boss, world.cameraTarget);
        int x = game.player().posX;
        // The herald's page waits before its line, and meanwhile neither the player nor the boss's
        // AI may move.
        assertTrue(game.until(() -> game.dialog() != null, 40));
        assertEquals("首领来了!", game.dialog().lines[0]);
        assertEquals(x, game.player().posX);
        assertEquals(0, boss.aiMode);
        game.tap(Canvas.FIRE);
        assertFalse(world.inBattleScene);
        assertSame(game.player(), world.cameraTarget);
        game.ticks(1);
        assertEquals(1, world.scriptVars[23]); // the trigger's script goes on
    }

    @Test
    public void theShowmansNightMarksAndResults() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        ScriptTest.visit(game, SHOWMAN);
        // Option 1 turns night on because var 16 starts at 0.
        game.pick(1);
        assertTrue(world.nightMode);
        ScriptTest.visit(game, SHOWMAN);
        // Option 4 marks 2300, 240 and sets vars 31 and 32 through the mark commands, choosing its
        // line from var 19.
        game.pick(4);
        assertEquals("标记在目标上。", game.dialog().lines[0]);
        assertEquals(1, world.scriptVars[31]);
        assertEquals(5, world.scriptVars[32]);
        game.tap(Canvas.FIRE);
        ScriptTest.visit(game, SHOWMAN);
        // Option 3 runs command 21, the same one the runner ends with, and the results screen
        // follows it.
        game.pick(3);
        game.ticks(15);
        assertEquals(GameScreen.RESULTS, game.screen.state);
        game.tap(Canvas.FIRE);
        assertEquals(GameScreen.PLAY, game.screen.state);
    }

    @Test
    public void whenEveryEnemyIsDownTheRunnerSaysSoAndShowsTheResults() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        // Once every enemy is stunned, the runner's check sets var 14 to 1 and shows the notice.
        for (int id = 13; id <= BOSS; id++) {
            world.actors[id].stun();
        }
        game.ticks(2);
        assertEquals("敌人全灭!", game.dialog().lines[0]);
        assertEquals(1, world.scriptVars[14]);
        game.tap(Canvas.FIRE);
        game.ticks(15);
        assertEquals(GameScreen.RESULTS, game.screen.state);
        assertNull(game.dialog());
    }
}
