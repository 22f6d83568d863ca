/*
 * Each test launches a fresh MIDlet through Game, drives it with keys sent through the host or
 * straight to the canvas, and checks private fields by reflection, back-buffer pixels, tune states
 * and the saved records. Tests that enter a level stop the level's own thread, so frames then run
 * only when the test calls update, play or frames. Restart cases keep the same record stores,
 * which lets a new canvas read back saves, options and the best score. The helpers at the end read
 * level, lives, health and score, and count live shots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of ../shared/jobs.md, in its order. */
public class JobsTest {
    // placeholder colours of the logo's first frame, the story picture, the font strip, the
    // cover over "continue", the menu cursor, a digit and the off mark
    static final int LOGO = 0xF0C828, STORY = 0x963C28, FONT = 0xFAE63C, COVER = 0x464646;
    static final int CURSOR = 0xFF5000, DIGIT = 0xFFFFFF, OFF = 0xDC2828;

    @Test
    public void startPlaysTheIntroThenShowsTheMenuWithItsTune() throws Exception {
        Game g = Game.launch();
        // launch returns while the intro still runs, so the step counter is polled: step 1 is
        // checked for the logo's first frame and step 15 for the story picture, one pixel each.
        g.waitFor(() -> Game.integer(g.canvas, "introStep") >= 1);
        assertEquals(LOGO, g.pixel(36, 82));
        g.waitFor(() -> Game.integer(g.canvas, "introStep") >= 15);
        assertEquals(STORY, g.pixel(100, 5));
        g.waitForMenu();
        assertEquals(FONT, g.pixel(69, 77));
        assertEquals(Player.STARTED, g.player("menuMusic").getState());
    }

    @Test
    public void menuCursorMovesOverSevenRowsAndContinueIsCoveredWithoutASave() throws Exception {
        Game g = Game.start();
        assertEquals(0, Game.integer(g.canvas, "menuIndex"));
        // The cover over "continue" is drawn because the fresh stores hold no save.
        assertEquals(COVER, g.pixel(70, 90));
        // Eight presses from row 0 end on row 6, so the cursor stops at the last of the seven rows
        // and does not wrap.
        for (int i = 0; i < 8; i++) g.press(Game.DOWN);
        assertEquals(6, Game.integer(g.canvas, "menuIndex"));
        g.press(Canvas.KEY_NUM2);
        assertEquals(5, Game.integer(g.canvas, "menuIndex"));
        assertEquals(CURSOR, g.pixel(52, 137));
    }

    @Test
    public void newGameShowsLoadingThenStartsLevelOne() throws Exception {
        // 5 is pressed as soon as the menu takes keys, and the intro's thread wakes before the
        // loading page is painted
        Game g = Game.launch();
        Thread intro = (Thread) Game.get(g.canvas, "thread");
        g.waitFor(() -> Game.bool(g.canvas, "ready"));
        long t = System.currentTimeMillis();
        // Key down and up run inside one serial call, and the sleep after them holds the event
        // thread for 300 ms, so a paint the key asks for cannot start before the sleep ends.
        Display.getDisplay(g.midlet).callSerially(() -> {
            g.canvas.keyPressed(Game.FIRE);
            g.canvas.keyReleased(Game.FIRE);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        });
        g.settle();
        assertTrue(Game.bool(g.canvas, "loading"));
        // the intro's thread ends and leaves the level to the loading page's
        intro.join(1000);
        assertFalse(intro.isAlive());
        LevelScene s = g.awaitLevel();
        // t was taken before the key was queued, so the level starts no sooner than 1900 ms after
        // the press.
        assertTrue(System.currentTimeMillis() - t >= 1900);
        // A new game starts on level 1 with 3 lives, 12 health and score 0.
        assertArrayEquals(new int[]{1, 3, 12, 0}, state(s));
    }

    @Test
    public void playerMovesFiresAndShootsEnemies() throws Exception {
        Game g = Game.start();
        LevelScene s = g.newGame();
        g.play(() -> s.inControl, 40);
        int x = s.playerX;
        g.host().keyPressed(Canvas.KEY_NUM6);
        g.settle();
        // Three frames with 6 held move the player 12, that is 4 a frame; after the release three
        // more frames leave x where it is.
        g.frames(3);
        assertEquals(x + 12, s.playerX);
        g.host().keyReleased(Canvas.KEY_NUM6);
        g.settle();
        g.frames(3);
        assertEquals(x + 12, s.playerX);
        // Shots are in flight though 5 was never pressed, so autofire is on when a level starts.
        assertTrue(shots(s) > 0);
        // After 0, twenty frames leave every shot slot empty and one 5 fires exactly one shot; the
        // second 0 comes before play, whose frames then have to score with no fire key.
        g.press(Canvas.KEY_NUM0);
        g.frames(20);
        assertEquals(0, shots(s));
        g.press(Game.FIRE);
        assertEquals(1, shots(s));
        g.press(Canvas.KEY_NUM0);
        g.play(() -> s.score > 0, 3000);
        int kills = 0;
        for (int k : s.killsByType) kills += k;
        assertTrue(kills > 0);
    }

    @Test
    public void poundPausesTheLevelAndSavesIt() throws Exception {
        Game g = Game.start();
        LevelScene s = g.newGame();
        s.lives = 2;
        s.health = 9;
        s.score = 42;
        g.player("gameMusic").start();
        g.press(Game.BACK);
        // The record holds level 1, an int that is 0 here, then the lives, health and score set
        // above.
        assertArrayEquals(new int[]{1, 0, 2, 9, 42}, Game.savedGame());
        assertTrue(s.paused);
        assertFalse(s.running);
        assertTrue(g.player("gameMusic").getState() != Player.STARTED);
        assertEquals(1, Game.integer(g.canvas, "menuIndex"));
        // The font pixel where the cover was shows "continue" open now that a save exists.
        assertEquals(FONT, g.pixel(69, 89));
    }

    @Test
    public void continueResumesThePausedLevelOrLoadsTheSaveAfterARestart() throws Exception {
        Game g = Game.start();
        LevelScene s = g.newGame();
        s.playerX = 30;
        g.press(Game.BACK);
        // 5 on continue resumes this same scene rather than loading the save: its thread runs
        // again, hold returns the same object, and playerX is unchanged.
        g.press(Game.FIRE);
        assertTrue(s.running);
        assertSame(s, g.hold());
        assertFalse(s.paused);
        assertEquals(30, s.playerX);
        s.level = 2;
        s.lives = 2;
        s.health = 5;
        s.score = 77;
        g.press(Game.BACK);
        // # saves the changed values; the new canvas opens on continue because a save exists, and
        // 5 then loads it into a new scene.
        g.restart();
        assertEquals(1, Game.integer(g.canvas, "menuIndex"));
        g.press(Game.FIRE);
        LevelScene t = g.awaitLevel();
        assertNotSame(s, t);
        assertArrayEquals(new int[]{2, 2, 5, 77}, state(t));
    }

    @Test
    public void beatingTheBossSavesTheNextLevelShowsResultsAndPoundLoadsIt() throws Exception {
        Game g = Game.start();
        LevelScene s = g.newGame();
        g.play(() -> Game.bool(g.canvas, "levelDone"), 20000);
        // When the level ends the player has flown up to y -40 or above.
        assertTrue(s.playerY <= -40);
        assertFalse(Game.bool(g.canvas, "gameWon"));
        // The results page holds the scene's own kill array, not a copy.
        assertSame(s.killsByType, Game.get(g.canvas, "results"));
        // The next level is saved before # is pressed, and # on the results page loads it.
        assertEquals(2, Game.savedGame()[0]);
        g.press(Game.BACK);
        assertEquals(2, g.awaitLevel().level);
    }

    @Test
    public void winningLevelFourSaysYouWinAndPoundDiscardsTheSave() throws Exception {
        Game g = Game.start();
        LevelScene s = g.loadLevel(4);
        assertEquals(4, s.level);
        g.play(() -> Game.bool(g.canvas, "levelDone"), 30000);
        assertTrue(Game.bool(g.canvas, "gameWon"));
        // The win leaves the save on level 4 until # removes it.
        assertEquals(4, Game.savedGame()[0]);
        poundDiscardsTheSave(g);
    }

    @Test
    public void losingTheLastLifeShowsGameOverAndPoundDiscardsTheSave() throws Exception {
        Game g = Game.start();
        LevelScene s = g.newGame();
        g.press(Game.BACK);
        // The level is paused and continued first; hold then stops its thread again so the frames
        // below run here.
        g.press(Game.FIRE);
        g.hold();
        s.lives = 1;
        s.score = 15;
        s.dead = true;
        for (int i = 0; i < 20 && !Game.bool(g.canvas, "showGameOver"); i++) s.update();
        assertTrue(Game.bool(g.canvas, "showGameOver"));
        g.settle();
        assertEquals(Player.STARTED, g.player("gameMusic").getState());
        // The int after the music flag in rec_bool holds the best score, now the 15 reached here.
        assertEquals(15, Game.options()[3]);
        poundDiscardsTheSave(g);
    }

    /** # on the last page deletes rec_ints and shows the menu on "new game". */
    static void poundDiscardsTheSave(Game g) throws Exception {
        g.press(Game.BACK);
        assertNull(Game.savedGame());
        assertFalse(Game.bool(g.canvas, "hasSave"));
        assertTrue(Game.bool(g.canvas, "menuActive"));
        assertEquals(0, Game.integer(g.canvas, "menuIndex"));
    }

    @Test
    public void optionsToggleMusicSoundAndVibraAndAreReadBackAtTheNextStart() throws Exception {
        Game g = Game.start();
        // 5 on the first option stops the menu tune and a second 5 starts it again; each DOWN then
        // 5 turns the next option off, sound then vibra.
        g.select(2);
        g.press(Game.FIRE);
        assertTrue(g.player("menuMusic").getState() != Player.STARTED);
        g.press(Game.FIRE);
        assertEquals(Player.STARTED, g.player("menuMusic").getState());
        g.press(Game.DOWN);
        g.press(Game.FIRE);
        g.press(Game.DOWN);
        g.press(Game.FIRE);
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0}, Game.options());
        g.press(Game.BACK);
        g.restart();
        g.select(2);
        // After the restart both off marks are painted, so the options were read back from
        // rec_bool.
        assertEquals(OFF, g.pixel(105, 121));
        assertEquals(OFF, g.pixel(105, 133));
        g.press(Game.BACK);
        assertFalse(g.newGame().vibrateEnabled);
    }

    @Test
    public void topScoreShowsTheBestScorePaddedAndKeepsItAcrossRestarts() throws Exception {
        Game g = Game.start();
        // # on the level makes 42 the best score at once, before any restart.
        g.newGame().score = 42;
        g.press(Game.BACK);
        g.select(3);
        assertEquals(DIGIT, g.pixel(73, 105));
        assertEquals(42, Game.options()[3]);
        g.press(Game.BACK);
        g.restart();
        assertEquals(42, Game.integer(g.canvas, "bestScore"));
    }

    @Test
    public void controlsAndAboutOpenWithFireAndCloseWithPound() throws Exception {
        Game g = Game.start();
        g.select(4);
        assertEquals(DIGIT, g.pixel(55, 90));
        g.press(Game.BACK);
        assertTrue(Game.bool(g.canvas, "menuActive"));
        assertFalse(Game.bool(g.canvas, "showControls"));
        g.select(5);
        assertEquals(DIGIT, g.pixel(107, 162));
        g.press(Game.BACK);
        assertTrue(Game.bool(g.canvas, "menuActive"));
        assertFalse(Game.bool(g.canvas, "showAbout"));
    }

    @Test
    public void quitReleasesTheTunesAndEndsTheMidlet() throws Exception {
        Game g = Game.start();
        g.moveTo(6);
        // Only the key down is sent and nothing is settled, since the MIDlet ends; the wait polls
        // until the bridge's current MIDlet changes.
        g.host().keyPressed(Game.FIRE);
        g.waitFor(() -> MIDletBridge.getCurrentMIDlet() != g.midlet);
        assertNull(g.player("menuMusic"));
        assertNull(g.player("gameMusic"));
    }

    @Test
    public void hidingTheCanvasPausesAndSavesARunningLevelOnly() throws Exception {
        Game g = Game.launch();
        // Hiding during the intro still lets the menu arrive, and hiding on the menu writes no
        // save.
        g.canvas.hideNotify();
        g.waitForMenu();
        g.canvas.hideNotify();
        assertNull(Game.savedGame());
        LevelScene s = g.newGame();
        s.score = 9;
        g.canvas.hideNotify();
        // Hiding a running level saves it, pauses it and puts the menu cursor on continue.
        assertArrayEquals(new int[]{1, 0, 3, 12, 9}, Game.savedGame());
        assertTrue(s.paused);
        assertEquals(1, Game.integer(g.canvas, "menuIndex"));
    }

    /** Level, lives, health and score. */
    static int[] state(LevelScene s) {
        return new int[]{s.level, s.lives, s.health, s.score};
    }

    static int shots(LevelScene s) {
        int n = 0;
        for (boolean b : (boolean[]) Game.get(s, "shotActive")) if (b) n++;
        return n;
    }
}
