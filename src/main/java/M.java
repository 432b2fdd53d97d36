/*
 * Runs a falling-block puzzle game on a full-screen canvas, with all game state kept in static
 * fields that static methods share. rungame resets that state, sizes the board from the image I,
 * shows a start screen, and then repeats rounds until gameover reports a quit choice. Each round
 * polls keys and a timer every 40 ms. Moves and rotations change the 4x4 piece block inside the
 * 10x20 grid gamefield, and a blocked downward move locks the piece, clears full rows and spawns
 * the next one. Drawing calls go to G and are followed by repaint and serviceRepaints on T, whose
 * paint draws I; a record store keeps the run count and the high score between runs.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class M extends GameCanvas
    implements Runnable {

    public M()
        {
        // Passing false keeps key events enabled, so keyPressed and keyReleased below are called
        // and fill KC and KP.
        super(false);
        setFullScreenMode(true);
        }

    public void paint(Graphics p1)
        {
        p1.drawImage(I, 0, 0, Graphics.LEFT|Graphics.TOP);
        }

    public static Random RNG;

    public void run()
        {
        try {
            // Any exception thrown by the game ends run here without further handling.
            rungame();
            }
        catch (Exception p1)
            {
            }
        }

    public static Image I;
    public static M T;
    public static Graphics G;

    /**
     * Holds the last pressed key code until a poll reads it and sets it back to 0, so each press
     * is seen once.
     */
    public static int KC;
    /**
     * Holds the key currently down, or 0 after any release; the game compares it with lkey to act
     * once per hold.
     */
    public static int KP;

    public void keyPressed(int p1)
        {
        KC = p1;
        KP = p1;
        }

    public void keyReleased(int p1)
        {
        // Clears KP on any release, even if another key is still down.
        KP = 0;
        }

    public static int[] IC;
    /**
     * Current piece as a 4x4 grid indexed [x-1][y-1], with row 4 as the top; each cell is 0 for
     * empty or a color from 1 to 6. Cell (x, y) lies on field column blockx + x and row blocky +
     * y.
     */
    public static int[][] block;
    public static int blockx;
    /**
     * Edge length of one cell in pixels, set by setsizes.
     */
    public static int blocksize;
    public static int blocky;
    public static Command clickedcommand;
    public static String runs;
    public static String countstr;
    public static int countint;

    public static void welcomescreen()
        throws Exception
        {
        boolean newstore = false;
        // Create is true, so the first run makes an empty store. getNextRecordID returns 1 only
        // when no record has ever been added, and the two seed records then get IDs 1 and 2, which
        // the reads below rely on.
        rs = RecordStore.openRecordStore("Tetridat", true);
        nextid = rs.getNextRecordID();
        if (nextid == 1)
            newstore = true;
        else
            newstore = false;
        if (newstore)
            {
            // Record 1 starts at "0" for the run count and record 2 at "1" for the high score.
            recordid = rs.addRecord("0".getBytes(), 0, 1);
            recordid = rs.addRecord("1".getBytes(), 0, 1);
            }
        // Record 1 holds the run count. It is read, incremented and written back, so runs shows
        // this run's number.
        countstr = new String(rs.getRecord(1));
        countint = Integer.parseInt(countstr);
        countint++;
        countstr = new StringBuffer().append(countint).toString();
        rs.setRecord(1, countstr.getBytes(), 0, countstr.length());
        runs = countstr;
        // Record 2 holds the high score that is shown here and compared in gameover.
        countstr = new String(rs.getRecord(2));
        countint = Integer.parseInt(countstr);
        maxscore = countint;
        rs.closeRecordStore();
        G.setColor(0,0,0);
        G.fillRect(0,0,screenwidth, screenheight);
        G.setColor(255,0,192);
        G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        String title = "Tetris2";
        // Centers the text: x is half of the width left over beside it.
        int titlex = (screenwidth - G.getFont().stringWidth(title))
                    /2;
        // The title is centered vertically, and the credit and start lines follow it one font
        // height apart.
        int y = (screenheight-G.getFont().getHeight())/2;
        G.drawString(title, titlex, y, Graphics.TOP|Graphics.LEFT);
        y += G.getFont().getHeight();
        G.setColor(192,0,160);
        G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String maxscoreinf = new StringBuffer().append("max: ").append(maxscore).toString();
        G.drawString(maxscoreinf, 2, 2,Graphics.TOP|Graphics.LEFT);
        G.drawString(new StringBuffer().append("runs: ").append(runs).toString(), 2, 2+G.getFont().getHeight(), Graphics.TOP|Graphics.LEFT);
        String credits = "Created by ExampleAuthor";
        int x = (screenwidth - G.getFont().stringWidth(credits))/2;
        G.drawString(credits, x, y, Graphics.TOP|Graphics.LEFT);
        y += G.getFont().getHeight();
        String starttext = "Press any key to start";
        x = (screenwidth - G.getFont().stringWidth(starttext))/2;
        G.drawString(starttext, x, y, Graphics.TOP|Graphics.LEFT);
        String pausetext = "# Pause";
        // The help lines are anchored to the bottom: the pause hint sits 2 pixels above the bottom
        // edge and the strike hint one line above it.
        y = screenheight - G.getFont().getHeight() - 2;
        G.drawString(pausetext, 2, y, Graphics.TOP | Graphics.LEFT);
        String striketext = "* ResqueStrike";
        y -= G.getFont().getHeight();
        G.drawString(striketext, 2, y, Graphics.TOP|Graphics.LEFT);
        T.repaint();
        T.serviceRepaints();
        int key = 0;
        // Polls KC every 40 ms like the game loop, so a press is not cleared while it is written.
        // It consumes the key, so that press does not also act in the first game frame.
        do
            {
            Thread.sleep(40);
            key = KC;
            KC = 0;
            }
        while (key == 0);
        }

    // Returns -1 when the player chose to quit, 0 to play again.
    public static int gameover()
    throws Exception
        {
        boolean quitchosen = false;
        G.setColor(16,16,16);
        G.fillRect(0,0,screenwidth, screenheight);
        G.setColor(255,0,192);
        G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // The high score is read from the store again because an earlier round in this run may
        // have raised it.
        rs = RecordStore.openRecordStore("Tetridat", true);
        countstr = new String(rs.getRecord(2));
        countint = Integer.parseInt(countstr);
        maxscore = countint;
        // Only a strictly higher score is written; a tie shows the normal score line.
        if (score > maxscore)
            {
            countstr = new StringBuffer().append(score).toString();
            rs.setRecord(2, countstr.getBytes(), 0, countstr.length());
            G.drawString(new StringBuffer().append("Highscore! (").append(score).append(')').toString(), 2,2,Graphics.TOP|Graphics.LEFT);
            }
        else
            G.drawString(new StringBuffer().append("Score: ").append(score).append(", hi: ").append(maxscore).toString(), 2,2,Graphics.TOP|Graphics.LEFT);
        rs.closeRecordStore();
        String gameovertext = "Game over!";
        int x = (screenwidth - G.getFont().stringWidth(gameovertext))/2;
        int y = (screenheight-G.getFont().getHeight())/2;
        G.drawString(gameovertext, x, y, Graphics.TOP|Graphics.LEFT);
        T.repaint();
        T.serviceRepaints();
        // Both commands are made anew on each call and compared by identity below, so any non-null
        // value other than quit counts as Play.
        Command play = new Command("Play", Command.SCREEN, 1);
        Command quit = new Command("Quit", Command.EXIT, 1);
        FW.CD.addCommand(play);
        FW.CD.addCommand(quit);
        while (true)
            {
            // Polls FW.LC every 100 ms and clears it after reading, so one choice is handled once.
            Thread.sleep(100);
            Command chosen = FW.LC;
            FW.LC = null;
            if (chosen != null)
                {
                if (chosen == quit)
                    quitchosen = true;
                else
                    quitchosen = false;
                break;
                }
            }
        // Removes both commands so they are not left on FW.CD during the next round.
        FW.CD.removeCommand(play);
        FW.CD.removeCommand(quit);
        return quitchosen ? -1 : 0;
        }

    public static void setsizes()
    throws Exception
        {
        int fitwidth = 0;
        int fitheight = 0;
        screenwidth = I.getWidth();
        screenheight = I.getHeight();
        // Cell size is the smaller of width/10 and height/20, so the whole 10x20 grid fits. For a
        // 240x320 image this is 24 against 16, giving 16, screenx = (240-160)/2 = 40 and screeny =
        // 0.
        fitwidth = screenwidth / 10;
        fitheight = screenheight / 20;
        if (fitwidth > fitheight)
            blocksize = fitheight;
        else
            blocksize = fitwidth;
        screenx = (screenwidth - 10*blocksize)/2;
        screeny = (screenheight - 20*blocksize)/2;
        }

    public static int[][] gamefield;

    public static void initializegamefield()
    throws Exception
        {
        int x = 0;
        int y = 0;
        // Sets every one of the 10x20 cells to 0; used at each round start and by the strike key.
        for (x=1;x<=10;x++)
            {
            for (y=1;y<=20;y++)
                {
                gamefield[x - 1][y - 1] = 0;
                }
            }
        }

    public static int screenwidth;
    public static int screenheight;
    public static int score;

    public static void drawscore()
    throws Exception
        {
        int width = 0;
        int lineheight = 0;
        int seconds = 0;
        int part = 0;
        String scoretext = new StringBuffer().append('&').append(score).toString();
        // lineheight is measured before the small font is set, so the RS marker sits one line of
        // the font that was active before this call below the score.
        lineheight = G.getFont().getHeight();
        G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        G.setColor(255,255,255);
        G.drawString(scoretext, 2, 2, Graphics.TOP|Graphics.LEFT);
        // RS shows while a strike countdown is still running.
        if (rstrike > 0)
            G.drawString("RS", 2, 2+lineheight, Graphics.TOP|Graphics.LEFT);
        // Whole seconds are taken and multiplied back, so the clock drops the milliseconds; the
        // long cast keeps the product from overflowing int.
        seconds = (int)(System.currentTimeMillis()/1000);
        String clock = "^";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date((long)seconds * 1000));
        part = calendar.get(Calendar.HOUR_OF_DAY);
        // Each part below 10 gets a leading zero to give a fixed HH:MM:SS form, so 9:05:03 becomes
        // "^09:05:03".
        if (part < 10)
            clock = new StringBuffer().append(clock).append('0').toString();
        clock = new StringBuffer().append(clock).append(part).append(':').toString();
        part = calendar.get(Calendar.MINUTE);
        if (part < 10)
            clock = new StringBuffer().append(clock).append('0').toString();
        clock = new StringBuffer().append(clock).append(part).append(':').toString();
        part = calendar.get(Calendar.SECOND);
        if (part < 10)
            clock = new StringBuffer().append(clock).append('0').toString();
        clock = new StringBuffer().append(clock).append(part).toString();
        width = G.getFont().stringWidth(clock);
        // Right-aligned 2 pixels from the right edge, using the measured width.
        G.drawString(clock, screenwidth - width - 2, 2, Graphics.TOP|Graphics.LEFT);
        }

    public static void drawblock(int p1, int p2, int p3)
    throws Exception
        {
        int x = p1;
        int y = p2;
        int c = p3;
        int r = 0;
        int g = 0;
        int b = 0;
        boolean visible = false;
        // Colors 1 to 6 each set two channels; any other value leaves all three at 0.
        if (c == 2)
            {
            r = 255;
            b = 192;
            }
        if (c == 1)
            {
            g = 255;
            r = 192;
            }
        if (c == 3)
            {
            b = 255;
            r = 192;
            }
        if (c == 4)
            {
            r = 255;
            g = 192;
            }
        if (c == 5)
            {
            g = 192;
            b = 255;
            }
        if (c == 6)
            {
            g = 255;
            b = 192;
            }
        // Color 0 and cells outside columns 1..10 or rows 1..20 are not drawn.
        if (c != 0)
            if ((y>0 && y<=20)&&(x>0 && x<=10))
                visible = true;
            else
                visible = false;
        else
            visible = false;
        if (visible)
            {
            x -= 1;
            G.setColor(r,g,b);
            // Rows count up from the bottom, and row y's top edge is y cells above screenheight -
            // screeny. With screenheight 320, screeny 0 and blocksize 16, row 1 starts at 304 and
            // row 20 at 0.
            G.fillRect(screenx + x*blocksize, screenheight - screeny - y*blocksize, blocksize, blocksize);
            G.setColor(r/2,g/2,b/2);
            // The outline uses half of each channel of the fill color.
            G.drawRect(screenx + x*blocksize, screenheight - screeny - y*blocksize, blocksize, blocksize);
            }
        }

    public static void redrawgamescreen()
    throws Exception
        {
        int x = 0;
        int y = 0;
        int color = 0;
        G.setColor(0,0,0);
        G.fillRect(0,0,screenwidth, screenheight);
        // The board is dark grey, and for the first ticks of a strike it flashes brighter. rstrike
        // 700 gives 32 + 40*5 = 232, then 192, 152, 112 and 72, and from 695 downward it stays at
        // 32.
        color = 32;
        if (rstrike > 695)
            color += 40 * (rstrike - 695);
        G.setColor(color,color,color);
        // The +1 covers the extra pixel that drawRect adds to each cell outline at the right and
        // bottom.
        G.fillRect(screenx, screeny, 10*blocksize+1, 20*blocksize+1);
        for (x=1;x<=10;x++)
            {
            for (y=1;y<=20;y++)
                {
                drawblock(x, y, gamefield[x - 1][y - 1]);
                }
            }
        // The piece is drawn over the settled cells at its current offset.
        for (x=1;x<=4;x++)
            {
            for (y=1;y<=4;y++)
                {
                drawblock(x + blockx, y + blocky, block[x - 1][y - 1]);
                }
            }
        // Text is drawn last so it stays above the board.
        drawscore();
        T.repaint();
        T.serviceRepaints();
        }

    public static void createnewblock()
    throws Exception
        {
        int blocktype = 0;
        int blockcolor = 0;
        int x = 0;
        int y = 0;
        // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is never negative:
        // the type is 0 to 6 and the color 1 to 6.
        blocktype = (RNG.nextInt() & Integer.MAX_VALUE)%7;
        blockcolor = (RNG.nextInt() & Integer.MAX_VALUE)%6+1;
        // Each of the seven shapes writes all 16 cells, so nothing from the previous piece is left
        // behind.
        if (blocktype == 0)
            {
            block[1 - 1][4 - 1] = 0;
            block[2 - 1][4 - 1] = blockcolor;
            block[3 - 1][4 - 1] = blockcolor;
            block[4 - 1][4 - 1] = 0;
            block[1 - 1][3 - 1] = 0;
            block[2 - 1][3 - 1] = blockcolor;
            block[3 - 1][3 - 1] = blockcolor;
            block[4 - 1][3 - 1] = 0;
            block[1 - 1][2 - 1] = 0;
            block[2 - 1][2 - 1] = 0;
            block[3 - 1][2 - 1] = 0;
            block[4 - 1][2 - 1] = 0;
            block[1 - 1][1 - 1] = 0;
            block[2 - 1][1 - 1] = 0;
            block[3 - 1][1 - 1] = 0;
            block[4 - 1][1 - 1] = 0;
            }
        if (blocktype == 1)
            {
            block[1 - 1][4 - 1] = 0;
            block[2 - 1][4 - 1] = blockcolor;
            block[3 - 1][4 - 1] = 0;
            block[4 - 1][4 - 1] = 0;
            block[1 - 1][3 - 1] = 0;
            block[2 - 1][3 - 1] = blockcolor;
            block[3 - 1][3 - 1] = 0;
            block[4 - 1][3 - 1] = 0;
            block[1 - 1][2 - 1] = 0;
            block[2 - 1][2 - 1] = blockcolor;
            block[3 - 1][2 - 1] = 0;
            block[4 - 1][2 - 1] = 0;
            block[1 - 1][1 - 1] = 0;
            block[2 - 1][1 - 1] = blockcolor;
            block[3 - 1][1 - 1] = 0;
            block[4 - 1][1 - 1] = 0;
            }
        if (blocktype == 2)
            {
            block[1 - 1][4 - 1] = 0;
            block[2 - 1][4 - 1] = blockcolor;
            block[3 - 1][4 - 1] = 0;
            block[4 - 1][4 - 1] = 0;
            block[1 - 1][3 - 1] = 0;
            block[2 - 1][3 - 1] = blockcolor;
            block[3 - 1][3 - 1] = blockcolor;
            block[4 - 1][3 - 1] = 0;
            block[1 - 1][2 - 1] = 0;
            block[2 - 1][2 - 1] = 0;
            block[3 - 1][2 - 1] = blockcolor;
            block[4 - 1][2 - 1] = 0;
            block[1 - 1][1 - 1] = 0;
            block[2 - 1][1 - 1] = 0;
            block[3 - 1][1 - 1] = 0;
            block[4 - 1][1 - 1] = 0;
            }
        if (blocktype == 3)
            {
            block[1 - 1][4 - 1] = 0;
            block[2 - 1][4 - 1] = 0;
            block[3 - 1][4 - 1] = blockcolor;
            block[4 - 1][4 - 1] = 0;
            block[1 - 1][3 - 1] = 0;
            block[2 - 1][3 - 1] = blockcolor;
            block[3 - 1][3 - 1] = blockcolor;
            block[4 - 1][3 - 1] = 0;
            block[1 - 1][2 - 1] = 0;
            block[2 - 1][2 - 1] = blockcolor;
            block[3 - 1][2 - 1] = 0;
            block[4 - 1][2 - 1] = 0;
            block[1 - 1][1 - 1] = 0;
            block[2 - 1][1 - 1] = 0;
            block[3 - 1][1 - 1] = 0;
            block[4 - 1][1 - 1] = 0;
            }
        if (blocktype == 4)
            {
            block[1 - 1][4 - 1] = 0;
            block[2 - 1][4 - 1] = blockcolor;
            block[3 - 1][4 - 1] = 0;
            block[4 - 1][4 - 1] = 0;
            block[1 - 1][3 - 1] = 0;
            block[2 - 1][3 - 1] = blockcolor;
            block[3 - 1][3 - 1] = 0;
            block[4 - 1][3 - 1] = 0;
            block[1 - 1][2 - 1] = 0;
            block[2 - 1][2 - 1] = blockcolor;
            block[3 - 1][2 - 1] = blockcolor;
            block[4 - 1][2 - 1] = 0;
            block[1 - 1][1 - 1] = 0;
            block[2 - 1][1 - 1] = 0;
            block[3 - 1][1 - 1] = 0;
            block[4 - 1][1 - 1] = 0;
            }
        if (blocktype == 5)
            {
            block[1 - 1][4 - 1] = 0;
            block[2 - 1][4 - 1] = 0;
            block[3 - 1][4 - 1] = blockcolor;
            block[4 - 1][4 - 1] = 0;
            block[1 - 1][3 - 1] = 0;
            block[2 - 1][3 - 1] = 0;
            block[3 - 1][3 - 1] = blockcolor;
            block[4 - 1][3 - 1] = 0;
            block[1 - 1][2 - 1] = 0;
            block[2 - 1][2 - 1] = blockcolor;
            block[3 - 1][2 - 1] = blockcolor;
            block[4 - 1][2 - 1] = 0;
            block[1 - 1][1 - 1] = 0;
            block[2 - 1][1 - 1] = 0;
            block[3 - 1][1 - 1] = 0;
            block[4 - 1][1 - 1] = 0;
            }
        if (blocktype == 6)
            {
            block[1 - 1][4 - 1] = 0;
            block[2 - 1][4 - 1] = 0;
            block[3 - 1][4 - 1] = 0;
            block[4 - 1][4 - 1] = 0;
            block[1 - 1][3 - 1] = 0;
            block[2 - 1][3 - 1] = blockcolor;
            block[3 - 1][3 - 1] = 0;
            block[4 - 1][3 - 1] = 0;
            block[1 - 1][2 - 1] = blockcolor;
            block[2 - 1][2 - 1] = blockcolor;
            block[3 - 1][2 - 1] = blockcolor;
            block[4 - 1][2 - 1] = 0;
            block[1 - 1][1 - 1] = 0;
            block[2 - 1][1 - 1] = 0;
            block[3 - 1][1 - 1] = 0;
            block[4 - 1][1 - 1] = 0;
            }
        // Draws at the current blockx and blocky; blockisdown sets the spawn position before this
        // call and rungame sets it after.
        redrawgamescreen();
        }

    public static void removefulllines()
    throws Exception
        {
        int x = 0;
        int y = 0;
        int above = 0;
        boolean full = false;
        // Rows are checked from the bottom up. A full row is removed by copying every higher row
        // down by one and clearing row 20.
        for (y=1;y<=20;y++)
            {
            full = true;
            for (x=1;x<=10;x++)
                if (gamefield[x - 1][y - 1] == 0)
                    {
                    full = false;
                    }
            if (full)
                {
                for (above=y+1;above<=20;above++)
                    for (x=1;x<=10;x++)
                        {
                        gamefield[x - 1][(above - 1)- 1] = gamefield[x - 1][above - 1];
                        }
                for (x=1;x<=10;x++)
                    gamefield[x - 1][20 -1] = 0;
                // Each cleared row adds 10 points and shortens the drop delay by 5 ms, down to 320
                // ms; starting from 500, that floor is reached after 36 rows.
                score += 10;
                gamespeeddelay -= 5;
                if (gamespeeddelay < 320)
                    gamespeeddelay = 320;
                // Stepping y back checks the same index again, since the row moved into it may
                // also be full.
                y -= 1;
                }
            }
        }

    public static void blockisdown()
    throws Exception
        {
        int x = 0;
        int y = 0;
        // One point for each landed piece.
        score++;
        for (x=1;x<=4;x++)
            for (y=1;y<=4;y++)
                if (block[x - 1][y - 1] != 0)
                    {
                    // The piece was moved back to its last valid spot before this call, so these
                    // indexes are in range; only non-empty cells are copied.
                    gamefield[(x + blockx)- 1][(y + blocky)- 1] = block[x - 1][y - 1];
                    }
        removefulllines();
        // Spawn offset (3, 16) puts the 4x4 grid over columns 4 to 7 and rows 17 to 20.
        blockx = (10-4)/2;
        blocky = 20-4;
        createnewblock();
        // If the new piece already overlaps, clearing gamerunning ends the round loop in rungame.
        if (blockpositionvalid() == 0)
            gamerunning = 0;
        }

    // Returns -1 if the current block fits into the field, 0 otherwise.
    public static int blockpositionvalid()
    throws Exception
        {
        int x = 0;
        int y = 0;
        int xd = 0;
        int yd = 0;
        boolean result = true;
        // Each non-empty cell must lie in columns 1..10 and rows 1..20 on an empty field cell. The
        // bounds tests come before the field lookup, so gamefield is only indexed in range, and a
        // single failure keeps the result false.
        for (x=1;x<=4;x++)
            {
            for (y=1;y<=4;y++)
                if (block[x - 1][y - 1] != 0)
                    {
                    xd = blockx + x;
                    yd = blocky + y;
                    if (xd <= 0)
                        result = false;
                    else if (xd > 10)
                        result = false;
                    else if (yd <= 0)
                        result = false;
                    else if (yd > 20)
                        result = false;
                    else if (gamefield[xd - 1][yd - 1] != 0)
                        result = false;
                    }
            }
        return result ? -1 : 0;
        }

    public static void rotateleft()
    throws Exception
        {
        int x = 0;
        int y = 0;
        int swap = 0;
        // Transposes: the inner loop starts at y = x so each pair is swapped once, and the
        // diagonal is swapped with itself.
        for (x=1;x<=4;x++)
            {
            for (y=x;y<=4;y++)
                {
                swap = block[x - 1][y - 1];
                block[x - 1][y - 1] = block[y - 1][x - 1];
                block[y - 1][x - 1] = swap;
                }
            }
        // Reversing the rows within each column after the transpose completes a quarter turn.
        for (x=1;x<=4;x++)
            {
            swap = block[x - 1][1 - 1];
            block[x - 1][1 - 1] = block[x - 1][4 - 1];
            block[x - 1][4 - 1] = swap;
            swap = block[x - 1][2 - 1];
            block[x - 1][2 - 1] = block[x - 1][3 - 1];
            block[x - 1][3 - 1] = swap;
            }
        // If the turned piece collides, the opposite turn undoes it and redraws.
        if (blockpositionvalid() == 0)
            rotateright();
        else
            redrawgamescreen();
        }

    public static void rotateright()
    throws Exception
        {
        int x = 0;
        int y = 0;
        int swap = 0;
        for (x=1;x<=4;x++)
            {
            for (y=x;y<=4;y++)
                {
                swap = block[x - 1][y - 1];
                block[x - 1][y - 1] = block[y - 1][x - 1];
                block[y - 1][x - 1] = swap;
                }
            }
        // Here the columns are reversed instead, which gives the turn in the other direction, so
        // each rotation method undoes the other.
        for (y=1;y<=4;y++)
            {
            swap = block[1 - 1][y - 1];
            block[1 - 1][y - 1] = block[4 - 1][y - 1];
            block[4 - 1][y - 1] = swap;
            swap = block[2 - 1][y - 1];
            block[2 - 1][y - 1] = block[3 - 1][y - 1];
            block[3 - 1][y - 1] = swap;
            }
        if (blockpositionvalid() == 0)
            rotateleft();
        else
            redrawgamescreen();
        }

    public static void moveblock(int p1, int p2)
    throws Exception
        {
        int y = 0;
        int x = 0;
        x = p1;
        y = p2;
        // The move is applied first and undone if the position check fails.
        blockx += x;
        blocky += y;
        if (blockpositionvalid() == 0)
            {
            blockx -= x;
            blocky -= y;
            // A blocked downward move means the piece has landed; a blocked sideways move is
            // dropped without a redraw.
            if (y != 0)
                blockisdown();
            }
        else
            redrawgamescreen();
        }

    public static int screenx;
    public static int screeny;
    /**
     * Truncated millisecond reading taken at the last timed drop.
     */
    public static int time;
    /**
     * -1 while a round is in play, 0 once it ends.
     */
    public static int gamerunning;
    /**
     * Milliseconds between automatic one-row drops: 500 at round start, never below 320.
     */
    public static int gamespeeddelay;
    public static Command pausecommand;

    public static void processkeyactions()
    throws Exception
        {
        int kc = 0;
        int gameaction = 0;
        int ke = 0;
        // Reads and zeroes KC once per frame, so a press acts in at most one frame.
        kc = KC;
        KC = 0;
        if (kc != 0)
            gameaction = T.getGameAction(kc);
        // UP and key '1' rotate one way. FIRE and key '3' rotate the other way. DOWN drops one
        // row.
        if (gameaction == UP)
            rotateleft();
        if (gameaction == FIRE)
            rotateright();
        if (gameaction == DOWN)
            moveblock(0, -1);
        if (gameaction == LEFT)
            moveblock(-1, 0);
        if (gameaction == RIGHT)
            moveblock(1, 0);
        ke = KP;
        // Comparing with lkey makes a held key act once. lkey is updated only later, in
        // processpausekey, so that call must stay after this one.
        if ((ke == KEY_NUM1) && (lkey != ke))
            rotateleft();
        if ((ke == KEY_NUM3) && (lkey != ke))
            rotateright();
        // The strike clears the whole field, but only when no countdown is running. The 700 then
        // falls by one for each timed drop in checktime, so the next strike is possible after 700
        // drops.
        if ((ke == KEY_STAR) && (lkey != ke))
            if (rstrike <= 0)
                {
                rstrike = 700;
                initializegamefield();
                }
        }

    /**
     * 0 while playing and -1 while paused; processpausekey flips it with ~.
     */
    public static int gamepaused;
    public static int maxscore;
    public static int recordid;
    /**
     * KP as it was in the previous frame.
     */
    public static int lkey;

    public static void processpausekey()
    throws Exception
        {
        String pausetext;
        int ke = 0;
        ke = KP;
        if ((ke == KEY_POUND) && (lkey != ke))
            {
            gamepaused = ~gamepaused;
            // The label is drawn only when pausing; the next board redraw after resuming paints
            // over it.
            if (gamepaused != 0)
                {
                G.setColor(255,255,255);
                G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                pausetext= "PAUSED";
                G.drawString(pausetext, screenwidth/2-G.getFont().stringWidth(pausetext)/2, screenheight/2-G.getFont().getHeight()/2, Graphics.TOP|Graphics.LEFT);
                T.repaint();
                T.serviceRepaints();
                }
            }
        // Stored every frame, paused or not, so a held key acts once and processkeyactions
        // compares against this value in the next frame.
        lkey = ke;
        }

    public static void checktime()
    throws Exception
        {
        int milliseconds = 0;
        // The int cast can wrap; a negative difference is treated as elapsed time, so drops keep
        // coming after the wrap.
        milliseconds = (int)System.currentTimeMillis();
        if ((milliseconds - time > gamespeeddelay)|(milliseconds - time < 0))
            {
            moveblock(0, -1);
            if (rstrike > 0)
                rstrike--;
            // time takes the reading from before the move, so time spent drawing does not lengthen
            // the interval.
            time = milliseconds;
            }
        }

    public static Command quitcommand;
    /**
     * Opened and closed within each method that uses it.
     */
    public static RecordStore rs;
    /**
     * Timed drops left before another strike is allowed; values above 695 also brighten the board.
     */
    public static int rstrike;
    public static int nextid;

    public static void rungame()
    throws Exception
        {
        // Every static is reset here; static fields outlive instances, so this gives each launch a
        // fresh state.
        RNG = new Random();
        IC = new int[25];
        KC = 0;
        KP = 0;
        gamefield = new int[10][20];
        block = new int[4][4];
        blockx = 0;
        blocky = 0;
        blocksize = 0;
        screenwidth = 0;
        screenheight = 0;
        screenx = 0;
        screeny = 0;
        score = 0;
        time = 0;
        gamerunning = 0;
        gamespeeddelay = 0;
        pausecommand = new Command(new String(), Command.SCREEN, 1);
        quitcommand = new Command(new String(), Command.SCREEN, 1);
        clickedcommand = new Command(new String(), Command.SCREEN, 1);
        gamepaused = 0;
        maxscore = 0;
        runs = new String();
        nextid = 0;
        countstr = new String();
        countint = 0;
        recordid = 0;
        rstrike = 0;
        lkey = 0;
        // Must run before welcomescreen, which centers text with screenwidth and screenheight.
        setsizes();
        welcomescreen();
        // Replaces the font left by welcomescreen; drawscore measures its line height with the
        // font in effect.
        G.setFont(Font.getDefaultFont());
        do
            {
            initializegamefield();
            // Each round starts with an empty field, a 500 ms delay and zero score. rstrike is not
            // reset, so a running countdown carries over into the next round.
            gamespeeddelay = 500;
            score = 0;
            createnewblock();
            blockx = (10-4)/2;
            blocky = 20-4;
            // Starts the drop timer now, so the first drop comes one full delay later.
            time = (int)System.currentTimeMillis();
            gamerunning = -1;
            redrawgamescreen();
            gamepaused = 0;
            while (gamerunning != 0)
                {
                // Game logic runs only while gamepaused is 0 and ~FW.MP is nonzero. Otherwise time
                // keeps being refreshed, so no drop fires the moment play resumes.
                if ((~FW.MP & ~gamepaused) != 0)
                    {
                    processkeyactions();
                    checktime();
                    }
                else
                    time = (int)System.currentTimeMillis();
                // Runs even while paused so that # can resume; it must follow processkeyactions
                // because it updates lkey.
                processpausekey();
                // 40 ms per frame, the same interval used for polling in welcomescreen.
                Thread.sleep(40);
                }
            }
        while (gameover() == 0);
        FW.fw.destroyApp(true);
        }
    }
