import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless runner (record stores in memory, so each start
 * begins with none) and drives it as the host does: keys go through the host's display access,
 * and a level's frames are run one by one after its own thread is stopped.
 */
final class Game {
    /**
     * 5 fires and picks a menu row, 2 and 8 move the menu cursor up and down, and # goes back.
     */
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
    static final int BACK = Canvas.KEY_POUND;
    ToxicTerror midlet;
    GameCanvas canvas;

    /**
     * The previous test's game, kept so that the next launch can pause its level first.
     */
    private static Game last;

    /** Starts the MIDlet; the intro is still running when this returns. */
    static Game launch() throws Exception {
        // The host hides the last test's canvas when the new MIDlet starts, and a running level
        // would then save itself into the new record stores.
        if (last != null && last.scene() != null) last.scene().paused = true;
        // Loads the MIDlet through the system class loader, so that its classes are the ones this
        // test casts to, as ToxicTerror and GameCanvas below.
        Headless.main(new String[]{"--usesystemclassloader", "ToxicTerror"});
        Game g = last = new Game();
        g.midlet = (ToxicTerror) MIDletBridge.getCurrentMIDlet();
        // The canvas may not be current yet when main returns, so this polls for it.
        g.waitFor(() -> Display.getDisplay(g.midlet).getCurrent() != null);
        g.canvas = (GameCanvas) Display.getDisplay(g.midlet).getCurrent();
        return g;
    }

    /** Starts the MIDlet and waits for the first menu paint. */
    static Game start() throws Exception {
        Game g = launch();
        g.waitForMenu();
        return g;
    }

    /** The platform starts the MIDlet again: startApp builds a fresh canvas over the same stores. */
    void restart() {
        GameCanvas old = canvas;
        midlet.startApp();
        // Compares by identity, because the old canvas stays current until startApp's new one
        // replaces it.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != old);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        waitForMenu();
    }

    /**
     * Waits for the first menu paint to end, with the menu tune started where music is on, and
     * for the intro's thread to end, as a player would.
     */
    void waitForMenu() {
        // The "thread" field holds the intro's thread here, and the menu tune is required only
        // while music is on.
        waitFor(() -> !bool(canvas, "inIntro") && !bool(canvas, "menuPending")
                && !((Thread) get(canvas, "thread")).isAlive()
                && (!bool(canvas, "musicOn") || player("menuMusic").getState() == Player.STARTED));
    }

    /** A key goes down and up as the host delivers it, and the paints it asked for end. */
    void press(int key) {
        // Both calls only queue the events on the host's event thread, so nothing has happened
        // until settle returns.
        host().keyPressed(key);
        host().keyReleased(key);
        settle();
    }

    /** The host's side of the display: it queues key events on its event thread, as paints are. */
    DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Waits for the events queued so far, then for a paint they scheduled, then for a paint
     * already running.
     */
    void settle() {
        // The callSerially runnable runs after the events already queued, so the first wait drains
        // the key events.
        serially();
        // Forces the paint those events asked for; the second wait then covers a paint the event
        // thread was already running.
        canvas.serviceRepaints();
        serially();
    }

    private void serially() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            // Fails after 5 s instead of hanging when the event thread never gets to the runnable.
            assertTrue("event thread busy", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the menu cursor to a row and selects it. */
    void select(int row) {
        moveTo(row);
        press(FIRE);
    }

    /**
     * The row must be one the cursor can reach: the cursor stops on the last row, so for a row
     * past it the second loop never ends.
     */
    void moveTo(int row) {
        while (integer(canvas, "menuIndex") > row) press(UP);
        while (integer(canvas, "menuIndex") < row) press(DOWN);
    }

    /** Picks "new game" and waits for level 1 to start, then holds its thread. */
    LevelScene newGame() {
        // Row 0 is "new game".
        select(0);
        return awaitLevel();
    }

    /**
     * Saves level l as the end of the level before does, then loads it as # on the results page
     * does. The save's page is painted first, so that only the loading page's paint starts a
     * loading thread.
     */
    LevelScene loadLevel(int l) {
        // Level l with 3 lives, health 12 and score 0, the state a new game starts level 1 with.
        canvas.saveGame(l, 3, 12, 0);
        // Lets the save's page paint first, so that only the loading page's paint starts a loading
        // thread.
        settle();
        canvas.restartLevel();
        return awaitLevel();
    }

    /** Waits for the loading page's thread to start the level, then stops the scene's thread. */
    LevelScene awaitLevel() {
        // Screen 0 with loading cleared means the level is running.
        waitFor(() -> !bool(canvas, "loading") && integer(canvas, "screen") == 0);
        return hold();
    }

    /** Stops the scene's own thread so that the test runs its frames. */
    LevelScene hold() {
        LevelScene s = scene();
        // The scene's loop is stopped through its flag; the join gives up after 2 s, and a scene
        // without a thread is returned as it is.
        s.running = false;
        try {
            Thread t = (Thread) get(s, "thread");
            if (t != null) t.join(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return s;
    }

    LevelScene scene() {
        return (LevelScene) get(canvas, "game");
    }

    /**
     * Runs frames until the condition holds, with the player's health kept up and the player
     * steered with 4 and 6 under a boss; fails after max frames.
     */
    void play(java.util.function.BooleanSupplier done, int max) {
        LevelScene s = scene();
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            // Health is reset every frame, so the player cannot die while frames are run.
            s.health = 12;
            // A shot starts at playerX + 15, so this is the x of the player's shot line.
            int shot = s.playerX + 15;
            // Keeps the shot line more than 4 px inside the boss's left and right edges, e.g.
            // bossX 40 steers right while playerX is 29 or less.
            if (s.bossActive && shot <= s.bossX + 4) canvas.keyPressed(Canvas.KEY_NUM6);
            else if (s.bossActive && shot >= s.bossX + s.bossWidth - 4) canvas.keyPressed(Canvas.KEY_NUM4);
            else canvas.keyReleased(Canvas.KEY_NUM6);
            // Frames run on the test thread, with keys given straight to the canvas rather than
            // through the host's queue.
            s.update();
        }
        assertTrue("not reached in " + max + " frames", done.getAsBoolean());
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) scene().update();
    }

    Player player(String name) {
        return (Player) get(canvas, name);
    }

    /** The colour of a back-buffer pixel, 0xRRGGBB. */
    int pixel(int x, int y) {
        return pixel((Image) get(canvas, "backBuffer"), x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the alpha byte is masked off: 0xFFF0C828 becomes 0xF0C828.
        return rgb[0] & 0xffffff;
    }

    /** The saved game in rec_ints, one int a record; null where there is no store. */
    static int[] savedGame() throws Exception {
        RecordStore rs;
        try {
            // With false, a missing store throws instead of being made, and the save counts as
            // absent.
            rs = RecordStore.openRecordStore("rec_ints", false);
        } catch (Exception e) {
            return null;
        }
        int[] v = new int[rs.getNumRecords()];
        for (int i = 0; i < v.length; i++) {
            // Record IDs start at 1, and each record is one 4-byte big-endian int.
            byte[] b = rs.getRecord(i + 1);
            assertTrue(b.length == 4);
            v[i] = new DataInputStream(new ByteArrayInputStream(b)).readInt();
        }
        rs.closeRecordStore();
        return v;
    }

    /** rec_bool read back: music, sound, vibra as 1 or 0, then the best score of each record. */
    static int[] options() throws Exception {
        // This store has to exist; no missing store is turned into null here.
        RecordStore rs = RecordStore.openRecordStore("rec_bool", false);
        int[] v = new int[6];
        for (int i = 0; i < 3; i++) {
            byte[] b = rs.getRecord(i + 1);
            // Each record is a boolean byte followed by a 4-byte int.
            assertTrue(b.length == 5);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            v[i] = in.readBoolean() ? 1 : 0;
            v[3 + i] = in.readInt();
        }
        rs.closeRecordStore();
        return v;
    }

    void waitFor(java.util.function.BooleanSupplier c) {
        // Polls every 10 ms and fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean bool(Object o, String name) {
        return (Boolean) get(o, name);
    }

    static int integer(Object o, String name) {
        return (Integer) get(o, name);
    }

    private static Field field(Object o, String name) {
        try {
            // Looks only at the object's own class, so a field declared in a superclass is not
            // found.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
