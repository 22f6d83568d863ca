/*
 * Each test enters a level through Game with its thread stopped, writes scene fields straight
 * through reflection to set up one case, such as enemy slot 0, a falling pickup, a bullet or a
 * boss shot, then calls update or fireShot on the test thread and checks fields or pixels.
 * levelOne turns autofire off and clears every enemy slot after the entry flight, so only what a
 * test places can be hit or collide. Shot power, scoring, pickups, damage, the HUD, each level's
 * files and bosses are covered in turn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules of a level that the jobs rest on, run frame by frame. */
public class RulesTest {

    /** Starts level 1 and waits for the player's entry flight to end; autofire is left off. */
    static LevelScene levelOne(Game g) throws Exception {
        LevelScene s = g.newGame();
        g.play(() -> s.inControl, 40);
        s.autofire = false;
        // Clearing every slot leaves enemy 0, placed by enemy, as the only one that can be hit or
        // touch the player.
        Arrays.fill((boolean[]) Game.get(s, "enemyActive"), false);
        return s;
    }

    /** Puts enemy 0 alone at x, y with the given hp and animation state. */
    static void enemy(LevelScene s, int x, int y, int hp, int state) {
        ((boolean[]) Game.get(s, "enemyActive"))[0] = true;
        ((boolean[]) Game.get(s, "enemyDying"))[0] = false;
        ((int[]) Game.get(s, "enemyX"))[0] = x;
        ((int[]) Game.get(s, "enemyY"))[0] = y;
        ((int[]) Game.get(s, "enemyDx"))[0] = 0;
        ((int[]) Game.get(s, "enemyDy"))[0] = 2;
        ((int[]) Game.get(s, "enemyHp"))[0] = hp;
        ((int[]) Game.get(s, "enemyState"))[0] = state;
    }

    static boolean dying(LevelScene s) {
        return ((boolean[]) Game.get(s, "enemyDying"))[0];
    }

    @Test
    public void aShotFromEverySlotHitsAnEnemy() throws Exception {
        Game g = Game.start();
        LevelScene s = levelOne(g);
        for (int slot = 0; slot < 8; slot++) {
            // the player's shot starts at x+15, y-5 and flies 10 up a frame into the enemy
            enemy(s, s.playerX + 6, s.playerY - 30, 1, 0);
            // Setting shotIndex makes fireShot use that slot, so the loop tries all eight, and
            // each hit frees the slot it used.
            s.shotIndex = slot;
            s.fireShot();
            s.update();
            assertTrue("slot " + slot, dying(s));
            assertFalse(((boolean[]) Game.get(s, "shotActive"))[slot]);
        }
    }

    @Test
    public void shotsTakeTheirPowerFromEnemyHpAndAKillScoresByFamily() throws Exception {
        Game g = Game.start();
        LevelScene s = levelOne(g);
        // State 2 with hp 2: a power-1 shot takes one hp, leaving 1, with no kill and no score.
        enemy(s, s.playerX + 6, s.playerY - 30, 2, 2);
        s.fireShot();
        s.update();
        assertFalse(dying(s));
        assertEquals(1, ((int[]) Game.get(s, "enemyHp"))[0]);
        assertEquals(0, s.score);
        enemy(s, s.playerX + 6, s.playerY - 30, 1, 2);
        s.fireShot();
        s.update();
        // The same state at hp 1 dies and scores 11.
        assertTrue(dying(s));
        assertEquals(11, s.score);
        // the triple shot's right lane alone, with power 3
        s.shotMode = 3;
        // At x+17 the enemy lies under the right lane only; that lane's power 3 meets hp 3, so one
        // update kills it.
        enemy(s, s.playerX + 17, s.playerY - 30, 3, 8);
        s.fireShot();
        s.update();
        assertTrue(dying(s));
        // The state-2 kill is counted at index 1 and the state-8 kill at index 4.
        assertArrayEquals(new int[]{0, 1, 0, 0, 1}, s.killsByType);
    }

    @Test
    public void pickupsGiveALifeScoreOrAShotModeAndDropOnTheWaveTimer() throws Exception {
        Game g = Game.start();
        LevelScene s = levelOne(g);
        // type, then lives, health, score and shot mode after the catch
        int[][] cases = {{8, 3, 12, 0, 0}, {9, 2, 5, 100, 0}, {10, 2, 5, 0, 3}, {11, 2, 5, 0, 1},
                         {12, 2, 5, 0, 2}};
        for (int[] c : cases) {
            s.lives = 2;
            s.health = 5;
            s.score = 0;
            s.shotMode = 0;
            Game.set(s, "pickupFalling", true);
            Game.set(s, "pickupType", c[0]);
            // 10 right of and 6 below the player, the pickup is caught on the next update. Worked:
            // type 8 raises lives 2 to 3 and health 5 to 12, type 9 adds 100 score, and types 10,
            // 11 and 12 set shot modes 3, 1 and 2.
            Game.set(s, "pickupX", s.playerX + 10);
            Game.set(s, "pickupY", s.playerY + 6);
            s.update();
            assertTrue(s.pickupShown);
            assertArrayEquals(Arrays.copyOfRange(c, 1, 5), new int[]{s.lives, s.health, s.score, s.shotMode});
        }
        // With the wave timer at 17 and the scroll at 176, one update drops a new pickup, here of
        // type 11.
        Game.set(s, "waveTimer", 17);
        Game.set(s, "scrollY", 176);
        s.update();
        assertTrue(Game.bool(s, "pickupFalling"));
        assertEquals(11, Game.integer(s, "pickupType"));
    }

    @Test
    public void bulletsAndContactCostHealthAndAtNoHealthALifeIsLost() throws Exception {
        Game g = Game.start();
        LevelScene s = levelOne(g);
        boolean[] bullet = (boolean[]) Game.get(s, "bulletActive");
        int[] bx = (int[]) Game.get(s, "bulletX"), by = (int[]) Game.get(s, "bulletY");
        // the entry flash is still on: a bullet passes through
        bullet[1] = true;
        bx[1] = s.playerX + 5;
        by[1] = s.playerY + 2;
        s.update();
        // The flash keeps health at 12 and the bullet stays active.
        assertEquals(12, s.health);
        assertTrue(bullet[1]);
        bullet[1] = false;
        // an enemy drops a bullet on the player, and the hit gives its slot back
        s.hurt = false;
        enemy(s, s.playerX, s.playerY - 60, 1, 6);
        for (int i = 0; i < 12 && !s.hurt; i++) s.update();
        // One bullet costs 1 health, 12 to 11, and the one that hit, in slot 4, is freed.
        assertEquals(11, s.health);
        assertTrue(s.hurt);
        assertFalse(bullet[4]);
        ((boolean[]) Game.get(s, "enemyActive"))[0] = false;
        g.frames(30);
        // With no enemy left, 30 frames later the free-slot index is back on 4, the slot the hit
        // gave back.
        assertEquals(4, Game.integer(s, "freeBulletSlot"));
        // contact costs the enemy's hp plus 1, and the score loses its hp
        s.hurt = false;
        s.score = 10;
        s.shotMode = 2;
        enemy(s, s.playerX + 10, s.playerY - 10, 2, 0);
        s.update();
        // Worked: hp 2 costs 3 health, 11 to 8, and 2 score, 10 to 8; the shot mode falls to 0 and
        // the enemy dies.
        assertEquals(8, s.health);
        assertEquals(8, s.score);
        assertEquals(0, s.shotMode);
        assertTrue(dying(s));
        s.health = 0;
        s.hurt = false;
        bullet[1] = true;
        bx[1] = s.playerX + 5;
        by[1] = s.playerY + 2;
        // At 0 health one bullet kills; within 20 frames a life goes, 3 to 2, health is back at 12
        // and the entry flight starts again.
        s.update();
        assertTrue(s.dead);
        for (int i = 0; i < 20 && s.dead; i++) s.update();
        assertEquals(2, s.lives);
        assertEquals(12, s.health);
        assertTrue(Game.bool(s, "entering"));
    }

    @Test
    public void hudShowsScoreLivesHealthAndTheLastPickup() throws Exception {
        Game g = Game.start();
        LevelScene s = levelOne(g);
        s.lives = 2;
        s.health = 5;
        s.score = 42;
        s.pickupShown = true;
        Game.set(s, "pickupType", 10);
        // One update paints the HUD for these values, which is then read pixel by pixel from the
        // back buffer.
        s.update();
        assertEquals(0xE6E600, g.pixel(135, 112));
        assertEquals(0x3C3C3C, g.pixel(161, 112));
        assertEquals(0x00E600, g.pixel(145, 54));
        assertEquals(0x3C3C3C, g.pixel(148, 54));
        assertEquals(0xFFFFFF, g.pixel(133, 16));
        assertEquals(0x00FFFF, g.pixel(133, 161));
    }

    @Test
    public void eachLevelLoadsItsOwnFilesAndItsBossComesAfterItsPasses() throws Exception {
        Game g = Game.start();
        int[] tile = {0x287828, 0x785A32, 0x5A5A64, 0x643278};
        int[] enemy = {0xC80000, 0xC80000, 0x00C800, 0x00C800};
        int[] boss = {0x960000, 0x78003C, 0x009600, 0x3C0078};
        int[] health = {45, 30, 55, 65};
        for (int l = 1; l <= 4; l++) {
            LevelScene s = g.loadLevel(l);
            // The first pixel of the first tile, enemy and boss part image differs by level, so
            // each level loads its own images.
            assertEquals(tile[l - 1], Game.pixel(((Image[]) Game.get(g.canvas, "tileImages"))[0], 0, 0));
            assertEquals(enemy[l - 1], Game.pixel(((Image[]) Game.get(g.canvas, "enemySprites"))[0], 0, 0));
            assertEquals(boss[l - 1], Game.pixel(((Image[]) Game.get(g.canvas, "partSprites"))[0], 0, 0));
            g.play(() -> s.bossActive, 6000);
            // Worked: on level 3 the boss comes with spawnCount 4, bossType 0 and health 55; odd
            // levels bring type 0 and even levels type 1.
            assertEquals(l + 1, Game.integer(s, "spawnCount"));
            assertEquals(l % 2 == 1 ? 0 : 1, s.bossType);
            assertEquals(health[l - 1], s.bossHealth);
        }
    }

    @Test
    public void theStillBossTakesShotPowerFillsASlotEachHitAndSendsEnemies() throws Exception {
        Game g = Game.start();
        LevelScene s = g.loadLevel(2);
        g.play(() -> Game.bool(s, "bossEntered"), 6000);
        // Once the level 2 boss has entered, the scroll has stopped.
        assertFalse(s.scrolling);
        s.autofire = false;
        s.shotMode = 2;
        Arrays.fill((boolean[]) Game.get(s, "shotActive"), false);
        s.fireShot();
        ((int[]) Game.get(s, "shotLeftX"))[s.shotIndex] = s.bossX + 30;
        ((int[]) Game.get(s, "shotY"))[s.shotIndex] = s.bossY + 15;
        // filledSlots is static and read before the hit, so the slot the hit fills is the one at
        // that count.
        int health = s.bossHealth, filled = LevelScene.filledSlots;
        s.update();
        // Shot mode 2 takes 2 from the boss health.
        assertEquals(health - 2, s.bossHealth);
        assertTrue(s.slotFilled[filled]);
        g.frames(4);
        boolean[] active = (boolean[]) Game.get(s, "enemyActive");
        // Four frames later enemy slot 9 is in use while slot 8 is not.
        assertTrue(active[9]);
        assertFalse(active[8]);
    }
}
