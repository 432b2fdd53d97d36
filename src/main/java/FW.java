import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It sets up the canvas M and its off-screen image, starts the game
 * thread, and hands the chosen command to the game through LC.
 */
public class FW extends MIDlet
    implements CommandListener {

    public static FW fw;
    public static Displayable CD;
    public static Command LC;
    public static int MP;

    public void startApp()
        {
        MP = 0;
        // A resume after pauseApp only clears MP. The canvas and the game thread are still there.
        if (fw == this)
            return;
        fw = this;
        M.T = new M();
        // The image takes the canvas size, so the canvas has to be created first.
        M.I = Image.createImage(M.T.getWidth(), M.T.getHeight());
        M.G = M.I.getGraphics();
        CD = M.T;
        M.T.setCommandListener(this);
        Display.getDisplay(this).setCurrent(M.T);
        // The thread starts last, once T, I, G and the command listener are all set.
        new Thread(M.T).start();
        }

    public void pauseApp()
        {
        MP = -1;
        }

    public void destroyApp(boolean p1)
        {
        // The host is told the MIDlet is gone whatever p1 says.
        notifyDestroyed();
        }

    public void commandAction(Command p1, Displayable p2)
        {
        // Only the latest command is kept; each call overwrites LC.
        LC = p1;
        }
    }
