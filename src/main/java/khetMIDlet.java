/*
 * On its first start, the game builds the Assets screen with a MidiPlayer, shows it full screen
 * and starts its loop. Pausing forwards to Assets.pause. Destroying saves the game, releases and
 * resets Board, stops sound and marks screenState -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class khetMIDlet extends MIDlet {
    public static khetMIDlet myMIDlet;
    public static Assets myGame;

    public void startApp() {
        // startApp can run again after pauseApp, and this check stops a second Assets from being
        // built. destroyApp clears myGame.
        if (myGame == null) {
            myMIDlet = this;
            myGame = new Assets();
            Assets.soundPlayer = new MidiPlayer();
            myGame.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(myGame);
            myGame.startLoop();
        }
    }

    public void pauseApp() {
        Assets.pause();
    }

    public void destroyApp(boolean unconditional) {
        myGame.persistGame(true);
        Board.release();
        Board.reset();
        Assets.soundPlayer.stopPlayer();

        if (Assets.screenState != -1) {
            Assets.screenState = -1;
        }

        myGame = null;
        notifyDestroyed();
    }
}
