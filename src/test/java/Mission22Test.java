/*
 * Starts the phone and the MIDlet once for the whole class and keeps it in the shared static
 * field, then reopens the level menu before each test. Tests start a level through the form's
 * choice and start command, inject key codes into the GameScreen, and poll its fields (position,
 * drift, lifes, points, treasures, tiles) until the game's own thread produces the expected state.
 * Every wait is a bounded poll, so a stuck game fails the test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet in MicroEmulator's headless phone: each test starts from the level menu that
 * startApp shows, presses keys as the phone would and waits, in a bounded poll, for the outcome.
 */
public class Mission22Test {
    static Mission22 midlet;

    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Uses an in-memory record store, and the system class loader so that the MIDlet's class
        // matches the Mission22 the cast below uses.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Mission22"});
        // Headless.main can return before the MIDlet becomes current, so the test polls for it.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Mission22);
        midlet = (Mission22) MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void openMenu() throws Exception {
        // Calling startApp directly brings back the level menu wherever the previous test left the
        // display.
        midlet.startApp();
        waitFor("the level menu", () -> current() instanceof Loader);
    }

    static Displayable current(){
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Checks the condition before each 10 ms sleep, so a condition that is already true
        // returns at once; after 30 seconds the test fails. Exceptions thrown by the condition
        // propagate.
        for(long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(10)){
            if(System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    static GameScreen startLevel(int index) throws Exception {
        Loader menu = (Loader) current();
        // Selecting the entry and firing the start command stand in for the user's choice and key
        // press.
        menu.levelChoice.setSelectedIndex(index, true);
        menu.commandAction(menu.startCommand, menu);
        waitFor("the game screen", () -> current() instanceof GameScreen);
        GameScreen game = (GameScreen) current();
        // A nonzero xpos is the sign that the level file has been read and the figure placed.
        waitFor("the level to load", () -> game.xpos != 0);
        return game;
    }

    /** Waits for the menu with the message, then for the level's repaint thread to end. */
    static void waitForMenu(String message, Thread loop) throws Exception {
        // The menu's first item must be a StringItem holding the message plus a newline.
        waitFor("the menu with " + message, () -> current() instanceof Loader
                && ((StringItem) ((Loader) current()).get(0)).getText().equals(message + "\n"));
        // The join is bounded, so a loop that never ends fails the assertion below instead of
        // blocking.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void startShowsTheLevelMenuFromLevsIni(){
        Loader menu = (Loader) current();
        assertEquals("Load Form", menu.getTitle());
        assertEquals("Select Level: ", menu.levelChoice.getLabel());
        assertEquals(2, menu.levelChoice.size());
        assertEquals("level1.lev", menu.levelChoice.getString(0));
        assertEquals("level2.lev", menu.levelChoice.getString(1));
    }

    @Test
    public void readLineEndsAtCrLfAnEmptyLineOrTheEnd(){
        InputStream in = new ByteArrayInputStream("one\r\ntwo\r\n\r\nthree\r\n".getBytes());
        assertEquals("one", Loader.readLine(in));
        assertEquals("two", Loader.readLine(in));
        // The empty line after "two" makes this call return null, so "three" is never reached.
        assertNull(Loader.readLine(in));
        in = new ByteArrayInputStream("last".getBytes());
        assertEquals("last", Loader.readLine(in));
        assertNull(Loader.readLine(in));
    }

    @Test
    public void startLevelPlacesTheFigureOnTheStartAndDrawsTheBoard() throws Exception {
        GameScreen game = startLevel(1);
        assertEquals("level2.lev", game.name);
        // Tiles are 20 pixels wide and the figure sits at a tile's centre: 27*20+10 = 550 and
        // 15*20+10 = 310.
        assertEquals(27*20+10, game.xpos);
        assertEquals(15*20+10, game.ypos);
        assertEquals(0, game.tiles[27][15]);
        assertEquals(2, game.treasures);
        // The figure's image at the centre, the treasure two tiles above it.
        int cx = game.w/2+100, cy = game.h/2+100;
        // Drawing happens on the game's thread, so this polls. Here cy-40 is two 20-pixel tiles
        // above the figure.
        waitFor("the board drawn around the figure", () -> pixel(game.img, cx, cy) == pixel(game.figure, 0, 0)
                && pixel(game.img, cx, cy-40) == pixel(game.treasure, 0, 0));
    }

    static int pixel(Image image, int x, int y){
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void keysSteerTheFigureAndOtherKeysDoNothing() throws Exception {
        GameScreen game = startLevel(0);
        // Each row holds a key code, the expected xdrift and the expected ydrift. The last row
        // shows that KEY_NUM5 leaves the drift from -1 unchanged.
        int[][] drifts = {{-3, -2, 2}, {-4, 2, 2}, {-2, 0, 2}, {-1, 0, -2}, {GameScreen.KEY_NUM5, 0, -2}};
        for(int[] key : drifts){
            game.keyPressed(key[0]);
            assertEquals(key[1], game.xdrift);
            assertEquals(key[2], game.ydrift);
        }
        // The remaining drift is (0, -2), so only ypos should change.
        waitFor("the figure to move up", () -> game.ypos < game.ystart && game.xpos == game.xstart);
    }

    @Test
    public void leavingTheBoardReversesTheDriftOnThatAxis() throws Exception {
        GameScreen game = startLevel(0);
        game.keyPressed(-1);
        waitFor("the top edge to turn the figure down", () -> game.ydrift == 2);
        assertEquals(0, game.xdrift);
        game.keyPressed(-3);
        waitFor("the left edge to turn the figure right", () -> game.xdrift == 2);
        assertEquals(2, game.ydrift);
    }

    @Test
    public void pointsAreTakenAndTenOfThemGiveALife() throws Exception {
        GameScreen game = startLevel(0);
        // Moving down column 2 crosses ten points in rows 3 to 12. The tenth raises lifes from 3
        // to 4 and resets points to 0.
        game.keyPressed(-2);
        waitFor("the tenth point's life", () -> game.lifes == 4);
        assertEquals(0, game.points);
        for(int y = 3; y < 13; y++) assertEquals(0, game.tiles[2][y]);
    }

    @Test
    public void stonesCostALifeAndTheLastOneLosesTheGame() throws Exception {
        GameScreen game = startLevel(0);
        // Each press moves the figure right into the stone at tile (5, 5). A lost life puts the
        // figure back on the start with no drift, and the stone stays.
        for(int lifes = 2; lifes > 0; lifes--){
            game.keyPressed(-4);
            int left = lifes;
            waitFor("a life lost", () -> game.lifes == left && game.xdrift == 0 && game.ydrift == 0
                    && game.xpos == game.xstart && game.ypos == game.ystart);
            assertEquals(1, game.tiles[5][5]);
        }
        // The thread is taken before the final loss so that waitForMenu joins this level's loop.
        Thread loop = game.t;
        game.keyPressed(-4);
        waitForMenu("You lost!", loop);
    }

    @Test
    public void theLastTreasureWinsTheGame() throws Exception {
        GameScreen game = startLevel(1);
        Thread loop = game.t;
        game.keyPressed(-1);
        waitFor("the first treasure", () -> game.treasures == 1);
        // The treasure two tiles above the start, at row 13, is removed while the game screen
        // stays current.
        assertEquals(0, game.tiles[27][13]);
        assertTrue(current() == game);
        waitForMenu("You won!", loop);
    }

    @Test
    public void selectStopsTheGameAndALevelCanBeStartedAgain() throws Exception {
        GameScreen game = startLevel(0);
        Thread loop = game.t;
        game.keyPressed(-5);
        waitForMenu("game stopped", loop);
        GameScreen again = startLevel(0);
        // A restarted level begins on its start tile again.
        assertEquals(again.xstart, again.xpos);
    }
}
