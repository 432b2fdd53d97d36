import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs FW in MicroEmulator's headless mode, once for the class, and drives it as the host does.
 * The tests run in name order, since they share one game: the launch first, the game over last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    interface Check
        {
        boolean ok()
            throws Exception;
        }

    static void waitFor(Check p1)
        throws Exception
        {
        // A ten-second deadline fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!p1.ok())
            {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            }
        }

    // Holds the key until the game loop has seen it, then lets go and waits one more round, by
    // which a press in KC has been taken too.
    static void press(int p1)
        throws Exception
        {
        M.T.keyPressed(p1);
        waitFor(() -> M.lkey == p1);
        M.T.keyReleased(p1);
        waitFor(() -> M.lkey == 0);
        }

    static MIDletAccess host()
        {
        return MIDletBridge.getMIDletAccess();
        }

    // The host's pause halts the game loop, so a test can set up the field without a race.
    static void hostpause()
        throws Exception
        {
        host().pauseApp();
        // The wait gives a round in progress time to finish before the caller writes the field.
        Thread.sleep(100);
        }

    static String record(int p1)
        throws Exception
        {
        // With false the store must already exist, or the open throws.
        RecordStore rs = RecordStore.openRecordStore("Tetridat", false);
        String text = new String(rs.getRecord(p1));
        rs.closeRecordStore();
        return text;
        }

    static Command command(String p1)
        throws Exception
        {
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(FW.CD))
            if (((Command) c).getLabel().equals(p1))
                return (Command) c;
        // Null while the current screen has no command of that label; callers poll for it.
        return null;
        }

    static void fill(int p1, int p2)
        {
        // Fills the lowest p2 rows of the first p1 columns, so fill(9, 3) sets 27 cells.
        for (int x = 1; x <= p1; x++)
            for (int y = 1; y <= p2; y++)
                M.gamefield[x - 1][y - 1] = 1;
        }

    static int cells()
        {
        int n = 0;
        for (int[] column : M.gamefield)
            for (int c : column)
                if (c != 0)
                    n++;
        return n;
        }

    @BeforeClass
    public static void start()
        throws Exception
        {
        // With the system class loader FW and M share the test's classes, so M's statics here are
        // the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "FW"});
        waitFor(() -> "1".equals(M.runs));
        }

    @Test
    public void t1Launch()
        throws Exception
        {
        // First launch: records 1 (runs) and 2 (best) are added, and this run is counted.
        assertEquals("1", record(1));
        assertEquals("1", record(2));
        assertEquals(1, M.maxscore);
        assertEquals(0, M.gamerunning);
        // FIRE starts a game, and -1 marks it running.
        press(M.T.getKeyCode(Canvas.FIRE));
        assertEquals(-1, M.gamerunning);
        assertEquals(3, M.blockx);
        assertEquals(16, M.blocky);
        }

    @Test
    public void t2Play()
        throws Exception
        {
        int y = M.blocky;
        waitFor(() -> M.blocky < y);
        int x = M.blockx;
        press(M.T.getKeyCode(Canvas.LEFT));
        assertEquals(x - 1, M.blockx);
        press(M.T.getKeyCode(Canvas.RIGHT));
        assertEquals(x, M.blockx);
        // Each row is copied, so an in-place turn cannot change the saved shape too.
        int[][] shape = new int[][] {M.block[0].clone(), M.block[1].clone(), M.block[2].clone(), M.block[3].clone()};
        press('1');
        assertFalse(Arrays.deepEquals(shape, M.block));
        press('3');
        assertTrue(Arrays.deepEquals(shape, M.block));
        // A full bottom row is cleared when the next piece locks: +1 for the piece, +10 for the
        // line, and the drop 5 ms faster.
        hostpause();
        fill(10, 1);
        host().startApp();
        int score = M.score;
        // The score first changes when the piece locks.
        while (M.score == score)
            press(M.T.getKeyCode(Canvas.DOWN));
        assertEquals(score + 11, M.score);
        // 500 less 5 for one line gives 495.
        assertEquals(495, M.gamespeeddelay);
        // Only the four cells of the locked piece are left.
        assertEquals(4, cells());
        }

    @Test
    public void t3ResqueStrike()
        throws Exception
        {
        hostpause();
        fill(9, 3);
        host().startApp();
        press('*');
        assertEquals(0, cells());
        assertTrue(M.rstrike > 690);
        int left = M.rstrike;
        waitFor(() -> M.rstrike < left);
        // No second strike until the count is down to 0.
        hostpause();
        fill(9, 3);
        host().startApp();
        press('*');
        assertEquals(27, cells());
        // Setting the count to 1 spares the test the full countdown.
        M.rstrike = 1;
        waitFor(() -> M.rstrike == 0);
        press('*');
        assertEquals(0, cells());
        }

    @Test
    public void t4Pause()
        throws Exception
        {
        press('#');
        assertEquals(-1, M.gamepaused);
        int y = M.blocky;
        // 700 ms is longer than the drop delay, so a running loop would have moved the piece.
        Thread.sleep(700);
        assertEquals(y, M.blocky);
        press('#');
        assertEquals(0, M.gamepaused);
        waitFor(() -> M.blocky != y);
        // The host's pause halts it the same way, and its resume starts no second game.
        M canvas = M.T;
        host().pauseApp();
        assertEquals(-1, FW.MP);
        Thread.sleep(100);
        int paused = M.blocky;
        Thread.sleep(700);
        assertEquals(paused, M.blocky);
        host().startApp();
        assertEquals(0, FW.MP);
        // The resume returned early and left the same canvas in place.
        assertSame(canvas, M.T);
        waitFor(() -> M.blocky != paused);
        }

    @Test
    public void t5FullLinesRemoved()
        throws Exception
        {
        hostpause();
        M.initializegamefield();
        fill(10, 2);
        M.gamefield[4][2] = 3;
        // Just above 320, so any cut per line would pass below it unless it is held there.
        M.gamespeeddelay = 322;
        int score = M.score;
        M.removefulllines();
        // Both full rows go, the row above them moves down two, and the delay stops at 320.
        assertEquals(3, M.gamefield[4][0]);
        assertEquals(1, cells());
        // Two lines at 10 each; no piece locks here, so there is no +1.
        assertEquals(score + 20, M.score);
        assertEquals(320, M.gamespeeddelay);
        host().startApp();
        }

    @Test
    public void t6BlockedRotationAndMoveUndone()
        throws Exception
        {
        hostpause();
        M.initializegamefield();
        // An upright bar in the first column: turning it or moving it left would leave the board.
        M.block = new int[4][4];
        M.block[1] = new int[] {2, 2, 2, 2};
        // Block column 1 at blockx -1 puts the bar in field column 0.
        M.blockx = -1;
        M.blocky = 5;
        int score = M.score;
        M.rotateleft();
        assertArrayEquals(new int[] {2, 2, 2, 2}, M.block[1]);
        M.rotateright();
        assertArrayEquals(new int[] {2, 2, 2, 2}, M.block[1]);
        M.moveblock(-1, 0);
        assertEquals(-1, M.blockx);
        assertEquals(0, cells());
        // A blocked sideways move does not lock the piece.
        assertEquals(score, M.score);
        host().startApp();
        }

    @Test
    public void t7GameOver()
        throws Exception
        {
        // The field is full but for column 10, so the piece locks and the next one does not fit.
        hostpause();
        fill(9, 20);
        // This puts the piece over the filled columns, away from the open column 10.
        M.blockx = 3;
        // 5 plus 1 for the lock gives 6, more than the stored best of 1.
        M.score = 5;
        host().startApp();
        // The Play command appears only once the game is over.
        waitFor(() -> command("Play") != null);
        assertEquals("6", record(2));
        host().getDisplayAccess().commandAction(command("Play"), FW.CD);
        waitFor(() -> M.gamerunning == -1);
        assertEquals(0, M.score);
        assertEquals(500, M.gamespeeddelay);
        // A tie keeps the stored best: it is stored as "06" here, so a rewrite would show.
        hostpause();
        RecordStore rs = RecordStore.openRecordStore("Tetridat", false);
        rs.setRecord(2, "06".getBytes(), 0, 2);
        rs.closeRecordStore();
        fill(9, 20);
        M.blockx = 3;
        M.score = 5;
        host().startApp();
        waitFor(() -> command("Quit") != null);
        // The stored "06" is read as 6.
        assertEquals(6, M.maxscore);
        assertEquals("06", record(2));
        FW game = FW.fw;
        host().getDisplayAccess().commandAction(command("Quit"), FW.CD);
        // Quit ends the MIDlet, so the host's current MIDlet changes.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        }
    }
