/*
 * Checks walking on map 0, from the title screen onward. It covers where a new game puts the
 * player, how direction keys walk and turn it, and which tiles, edges, areas and actors stop it.
 * The expected positions follow from MakeData's steps of 4 px a tick sideways and 3 px up or down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest
{
    @Test
    public void newGameEntersMapZeroAtItsStart() throws Exception {
        // A new Game begins at the title rather than in play.
        Game game = new Game();
        assertEquals(GameScreen.TITLE, game.screen.state);
        game.tap(Canvas.FIRE);
        assertTrue(game.until(() -> game.screen.state == GameScreen.PLAY, 20));
        assertEquals(0, game.world.currentMap);
        Actor player = game.player();
        assertSame(game.world.actors[0], player);
        assertEquals(40, player.posX);
        assertEquals(240, player.groundY);
        assertSame(Actor.PLAYER_ACTIONS, player.actionTable);
        assertEquals(1, game.world.imageRefCounts[player.tileIds[0]]);
        assertSame(player, game.world.cameraTarget);
    }

    @Test
    public void directionKeysWalkFacingTheWayAndStopOnRelease() throws Exception {
        Game game = Game.start(false);
        Actor player = game.player();
        game.press(Canvas.RIGHT);
        game.ticks(10);
        assertEquals(1, player.getFrame());
        // Flag 1 is the bit MakeData writes as LEFT, and it stays unset while the player faces
        // right.
        assertFalse(player.hasFlag(1));
        int x = player.posX;
        // At 4 px a tick, 10 ticks carry the player from 40 well past 70.
        assertTrue(x > 70);
        game.release(Canvas.RIGHT);
        game.ticks(3);
        assertEquals(0, player.getFrame());
        assertEquals(x, player.posX);
        game.hold(Canvas.LEFT, 3);
        assertTrue(player.hasFlag(1));
        assertTrue(player.posX < x);
        game.hold(Canvas.DOWN, 3);
        assertTrue(player.groundY > 240);
    }

    @Test
    public void blockedTilesTheEdgeAndTheWalkableAreaStopThePlayer() throws Exception {
        Game game = Game.start(false);
        Actor player = game.player();
        // The crate covers columns 20 and 21 and rows 13 and 14, which is x 320 to 351 and y 208
        // to 239. The player starts at y 220, inside those rows, and four 4 px steps take it from
        // 300 to 316.
        Game.put(player, 300, 220);
        game.hold(Canvas.RIGHT, 10);
        assertEquals(316, player.posX); // the crate's tiles start at 320
        Game.put(player, 20, 240);
        game.hold(Canvas.LEFT, 5);
        assertEquals(12, player.posX); // the next step would pass the 10 px margin
        Game.put(player, 40, 190);
        game.hold(Canvas.UP, 10);
        // Four 3 px steps take groundY from 190 to 178.
        assertEquals(178, player.groundY); // the next step would pass the top, 176
        assertEquals(178, player.posY); // and the sprite stays on its ground
        Game.put(player, 40, 240);
        game.hold(Canvas.UP, 4);
        // Four ticks of 3 px take groundY from 240 to 228.
        assertEquals(228, player.groundY);
    }

    @Test
    public void solidActorsBlockAndTheCameraFollows() throws Exception {
        Game game = Game.start(false);
        Actor player = game.player();
        Game.put(player, 120, 200); // the elder stands at 150, 200
        game.hold(Canvas.RIGHT, 12);
        assertEquals(144, player.posX);
        Game.put(player, 500, 240);
        game.ticks(30);
        // The camera keeps its target 120 px right of its left edge.
        assertEquals(500 - 120, game.world.cameraX());
    }
}
