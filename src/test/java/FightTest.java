/*
 * Drives the real game screen and world through the Game helper to check combat: starting gear and
 * stats, the four-step fire combo with its hit effects, skill and item hotkeys, enemy AI and each
 * enemy type's attack, dodging, a kill's drop and level-up, and the player's defeat. Every test
 * begins with Game.start(false). Many tests then re-place actors inside Game.until conditions, so
 * positions the AI would change stay fixed while ticks run toward the checked state. One test
 * swaps the static Actor.dropSlots table and puts it back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest
{
    /**
     * Actor index used by most tests below; where it must stay put, the tests pin it back to homeX
     * and homeY every tick, because it moves on its own.
     */
    private static final int KICKER = 13; // type 6 at 800, 230, level 1

    @Test
    public void newGameGivesTheStartingGearEquippedAndPotionsOnTheHotkeys() throws Exception {
        World world = Game.start(false).world;
        assertArrayEquals(new int[] {0, 10, 17, 24, 31, 38}, world.equipped);
        assertEquals(15, world.itemCounts[68]);
        assertEquals(5, world.itemCounts[69]);
        assertArrayEquals(new int[] {68, 69}, world.hotkeyItems);
        // 20 * 3 is the value without gear, and the starting weapon adds 10, giving 70; RulesTest
        // sees 60 once that weapon is removed.
        assertEquals(20 * 3 + 10, world.attackPower);
        assertEquals(1, Actor.player.level);
        assertEquals(Actor.player.maxHp, Actor.player.hp);
    }

    @Test
    public void fireRunsTheFourStepComboAndHitsShowNumbersAndEffects() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        world.sceneMode = 3;
        Actor player = game.player();
        Actor enemy = world.actors[KICKER];
        String steps = "";
        boolean shown = false;
        // Each pass puts the player 24 px left of the enemy, taps fire once and appends the action
        // state the tap started. The loop stops after four steps (eight characters) or 40 passes,
        // so a broken combo fails the equality check below instead of looping forever.
        for (int i = 0; i < 40 && steps.length() < 8; i++) {
            game.beside(enemy, 24);
            game.tap(Canvas.FIRE);
            steps += player.actionState;
            shown |= game.count(2) > 0 && game.count(3) > 0; // the hit effect and the damage number
            game.until(() -> player.actionState == 0, 30);
        }
        assertEquals("11121314", steps);
        assertTrue(shown);
        assertTrue(world.maxCombo >= 4);
        assertTrue(enemy.hp < enemy.maxHp);
        game.ticks(60);
        assertEquals(0, world.comboCount);
        assertTrue(world.maxCombo >= 4);
    }

    @Test
    public void damageNumbersDrawTheirDigitsAndTheMissAndCriticalLabels() throws Exception {
        World world = Game.start(false).world;
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // A standalone type 3 actor, the damage number counted in the combo test: its hp is the
        // value to draw, 0 draws the miss label, and hasAttacker adds the critical label.
        Actor number = world.spawnActor(3, 0, true, null);
        Game.put(number, world.cameraX() + 120, 200);
        number.hp = 0;
        number.paint(g);
        assertEquals(0x606060, pixel(screen, 62, 201)); // the miss label, 60 px left of the number
        number.hp = 25;
        number.hasAttacker = true;
        number.paint(g);
        assertEquals(0xE04000, pixel(screen, 62, 185)); // the critical label above it
        assertEquals(0x802020, pixel(screen, 112, 200)); // the first of two 8 px digit cells
        assertEquals(0x802020, pixel(screen, 127, 200));
    }

    /**
     * Reads a single pixel and masks off the alpha byte, so results compare with plain 0xRRGGBB
     * constants.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void skillHotkeysNeedTheSkillLearnedAndEnoughMp() throws Exception {
        Game game = Game.start(false);
        Actor player = game.player();
        // 40 MP covers one cast: the key 1 skill starts action state 17 and costs 10 (40 to 30).
        // With 5 left, the same key neither acts nor spends.
        player.mp = 40;
        game.tap(Canvas.KEY_NUM3); // not learned
        assertEquals(0, player.actionState);
        assertEquals(40, player.mp);
        game.tap(Canvas.KEY_NUM1);
        assertEquals(17, player.actionState);
        assertEquals(30, player.mp);
        game.until(() -> player.actionState == 0, 40);
        player.mp = 5;
        game.tap(Canvas.KEY_NUM1);
        assertEquals(0, player.actionState);
        assertEquals(5, player.mp);
    }

    @Test
    public void theProjectileFliesAndHitsAndTheRingHasTheSkillLevelsSparks() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        world.sceneMode = 4;
        Actor player = game.player();
        Actor enemy = world.actors[KICKER];
        // Skill levels are set before the key 9 and key 0 casts below; with skill 4 at level 4,
        // the ring shows 4 type 34 actors in scene mode 4 and 6 in scene mode 0.
        world.skills[3].level = 1;
        world.skills[4].level = 4;
        game.until(() -> { // the camera comes over, as the projectile ends off the screen
            Game.put(enemy, enemy.homeX, enemy.homeY);
            game.beside(enemy, 100);
            return false;
        }, 30);
        player.mp = player.maxMp;
        game.tap(Canvas.KEY_NUM9);
        assertEquals(20, player.actionState);
        // The enemy is pinned at home each tick so the projectile's target does not move; it has
        // 30 ticks to land a hit.
        assertTrue(game.until(() -> {
            Game.put(enemy, enemy.homeX, enemy.homeY);
            return enemy.hp < enemy.maxHp;
        }, 30));
        game.until(() -> player.actionState == 0, 40);
        player.mp = player.maxMp;
        game.tap(Canvas.KEY_NUM0);
        assertEquals(4, game.count(34));
        // Waiting for the sparks to be gone and the cast to end makes the second count start from
        // zero, with the player free to act.
        game.until(() -> game.count(34) == 0 && player.actionState == 0, 100);
        world.sceneMode = 0;
        player.mp = player.maxMp;
        game.tap(Canvas.KEY_NUM0);
        assertEquals(6, game.count(34));
    }

    @Test
    public void itemHotkeysUsePotionsAndAnEmptyOneDoesNothing() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        Actor player = game.player();
        // KEY_STAR uses hotkeyItems[0], item 68: hp goes from 10 to 70 and the stack from 15 to
        // 14.
        player.hp = 10;
        game.tap(Canvas.KEY_STAR);
        assertEquals(70, player.hp);
        assertEquals(14, world.itemCounts[68]);
        player.mp = 0;
        world.itemCounts[69] = 0;
        game.tap(Canvas.KEY_POUND);
        assertEquals(0, player.mp);
        assertEquals(0, world.itemCounts[69]);
    }

    @Test
    public void enemiesIdleChaseAttackAndWalkBackHome() throws Exception {
        Game game = Game.start(false);
        game.world.sceneMode = 3;
        Actor enemy = game.world.actors[KICKER];
        game.ticks(20);
        assertEquals(0, enemy.aiMode);
        game.beside(enemy, 60);
        assertTrue(game.until(() -> enemy.aiMode == 1, 5));
        assertTrue(game.until(() -> enemy.actionState >= 11 && enemy.actionState <= 14, 400));
        // With the player moved far away and the enemy 100 px from home, the enemy must enter mode
        // 5 and walk until it is in mode 0 within 16 px of homeX.
        Game.put(game.player(), 40, 240);
        Game.put(enemy, enemy.homeX + 100, enemy.homeY);
        assertTrue(game.until(() -> enemy.aiMode == 5, 400));
        assertTrue(game.until(() -> enemy.aiMode == 0 && Math.abs(enemy.posX - enemy.homeX) < 16, 600));
    }

    @Test
    public void eachEnemyTypeMakesItsOwnAttack() throws Exception {
        // actor id and the type its attack spawns: 6 throws, 7 / 35 / 36 effects, 9 its shadow
        int[][] attacks = {{13, 22}, {14, 16}, {17, 19}, {18, 16}, {19, 16}};
        // Each pair gets a fresh game, so one fight leaves no spawned actors for the next. Every
        // tick the enemy is re-pinned and the player put 50 px left of it, until an actor of the
        // expected type appears or 3000 ticks pass.
        for (int[] attack : attacks) {
            Game game = Game.start(false);
            game.world.sceneMode = 3;
            Actor enemy = game.world.actors[attack[0]];
            assertTrue("type " + enemy.typeId, game.until(() -> {
                Game.put(enemy, enemy.homeX, enemy.homeY); // too far from home it would walk back
                game.beside(enemy, 50);
                return game.count(attack[1]) > 0;
            }, 3000));
        }
        Game game = Game.start(false);
        game.world.sceneMode = 3;
        game.world.scriptVars[21] = 1; // the boss's battle scene has been
        Actor boss = game.world.actors[20];
        assertTrue(game.until(() -> {
            Game.put(boss, boss.homeX, boss.homeY);
            game.beside(boss, 150);
            return boss.actionState == 21;
        }, 3000));
        assertTrue(game.until(() -> boss.actionState == 22, 100));
    }

    @Test
    public void enemyHitsTakeThePlayersHpUnlessDodged() throws Exception {
        Game game = Game.start(false);
        World world = game.world;
        Actor player = game.player();
        Actor enemy = world.actors[KICKER];
        // At 1000 the hit is expected to be dodged: the first damage number (type 3) appears while
        // hp is still full. At -1000 a hit has to land and lower hp.
        world.dodgeRate = 1000;
        assertTrue(game.until(() -> {
            Game.put(enemy, enemy.homeX, enemy.homeY);
            game.beside(enemy, 40);
            return game.count(3) > 0;
        }, 1000));
        assertEquals(player.maxHp, player.hp);
        world.dodgeRate = -1000;
        assertTrue(game.until(() -> {
            Game.put(enemy, enemy.homeX, enemy.homeY);
            game.beside(enemy, 40);
            return player.hp < player.maxHp;
        }, 1000));
    }

    @Test
    public void aDefeatedEnemyDropsGivesExpALevelAndIsCounted() throws Exception {
        // Actor.dropSlots is static and shared by every test, so the original table is kept and
        // restored in finally even if an assertion fails.
        byte[] slots = Actor.dropSlots;
        Actor.dropSlots = new byte[100]; // every roll takes drop slot 0: gold for type 6
        try {
            Game game = Game.start(false);
            World world = game.world;
            world.sceneMode = 3;
            Actor player = game.player();
            Actor enemy = world.actors[KICKER];
            // One hp and one exp short of expToNext let a single landed hit both kill the enemy
            // and level the player up.
            enemy.hp = 1;
            world.exp = world.expToNext - 1;
            // Fire is tapped beside the enemy until the killing hit sets flag 4; flag 64 follows
            // within 200 ticks, by which time the kill, level-up and drop are checked.
            assertTrue(game.until(() -> {
                game.beside(enemy, 24);
                game.tap(Canvas.FIRE);
                return enemy.hasFlag(4);
            }, 400));
            assertTrue(game.until(() -> enemy.hasFlag(64), 200));
            assertEquals(1, world.killCounts[6]);
            assertEquals(2, player.level);
            assertEquals(1, world.skillPoints);
            assertEquals(22, world.statStrength);
            assertEquals(200, world.expToNext);
            assertEquals(1, game.count(26));
            Actor drop = null;
            for (int i = 0; i < world.activeCount; i++) {
                drop = world.activeActors[i].typeId == 26 ? world.activeActors[i] : drop;
            }
            assertEquals(9, drop.getFrame());
            // The drop's mp holds its gold amount; two ticks after the player is put on it,
            // world.gold equals that amount and the drop is gone.
            int gold = drop.mp;
            game.ticks(20);
            Game.put(player, drop.posX, drop.groundY);
            game.ticks(2);
            assertEquals(gold, world.gold);
            assertEquals(0, game.count(26));
        } finally {
            Actor.dropSlots = slots;
        }
    }

    @Test
    public void aDefeatedPlayerFallsAndGameOverReturnsToTheTitle() throws Exception {
        Game game = Game.start(false);
        Actor player = game.player();
        player.hp = 1;
        game.world.dodgeRate = -1000;
        assertTrue(game.until(() -> {
            Actor enemy = game.world.actors[KICKER];
            // The enemy is moved beside the player only while the player lacks flag 4; once it is
            // set, the fall plays out until gameOver.
            if (!player.hasFlag(4)) {
                Game.put(enemy, enemy.homeX, enemy.homeY);
                game.beside(enemy, 40);
            }
            return game.world.gameOver;
        }, 2000));
        assertEquals(8, player.actionState);
        game.tap(Canvas.FIRE);
        game.ticks(20);
        assertEquals(GameScreen.TITLE, game.screen.state);
    }
}
