import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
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
        g.waitFor(() -> Game.integer(g.canvas, "introStep") == 2);
        assertEquals(LOGO, g.pixel(36, 82));
        g.waitFor(() -> Game.integer(g.canvas, "introStep") == 16);
        assertEquals(STORY, g.pixel(100, 5));
        g.waitForMenu();
        assertEquals(FONT, g.pixel(69, 77));
        assertEquals(Player.STARTED, g.player("menuMusic").getState());
    }

    @Test
    public void menuCursorMovesOverSevenRowsAndContinueIsCoveredWithoutASave() throws Exception {
        Game g = Game.start();
        assertEquals(0, Game.integer(g.canvas, "menuIndex"));
        assertEquals(COVER, g.pixel(70, 90));
        for (int i = 0; i < 8; i++) g.press(Game.DOWN);
        assertEquals(6, Game.integer(g.canvas, "menuIndex"));
        g.press(Canvas.KEY_NUM2);
        assertEquals(5, Game.integer(g.canvas, "menuIndex"));
        assertEquals(CURSOR, g.pixel(52, 137));
    }

    @Test
    public void newGameShowsLoadingThenStartsLevelOne() throws Exception {
        Game g = Game.start();
        long t = System.currentTimeMillis();
        g.press(Game.FIRE);
        assertTrue(Game.bool(g.canvas, "loading"));
        LevelScene s = g.awaitLevel();
        assertTrue(System.currentTimeMillis() - t >= 1900);
        assertEquals(1, s.level);
        assertEquals(3, s.lives);
        assertEquals(12, s.health);
        assertEquals(0, s.score);
    }

    @Test
    public void playerMovesFiresAndShootsEnemies() throws Exception {
        Game g = Game.start();
        LevelScene s = g.newGame();
        g.play(() -> s.dying, 40);
        int x = s.playerX;
        g.canvas.keyPressed(Canvas.KEY_NUM6);
        g.frames(3);
        assertEquals(x + 12, s.playerX);
        g.canvas.keyReleased(Canvas.KEY_NUM6);
        g.frames(3);
        assertEquals(x + 12, s.playerX);
        assertTrue(shots(s) > 0);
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

    static int shots(LevelScene s) {
        int n = 0;
        for (boolean b : (boolean[]) Game.get(s, "shotActive")) if (b) n++;
        return n;
    }
}
