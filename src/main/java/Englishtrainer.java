import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the one cGame canvas, shows it and runs its loop.
 */
public class Englishtrainer extends MIDlet {
	cGame game;

	public void startApp() {
		// startApp runs again after every resume, so this guard keeps one cGame and one loop
		// thread.
		if (game == null) {
			game = new cGame(this);
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Ends cGame's loop, which calls destroyApp again as it stops.
		cGame.currentScreen = -1;
		notifyDestroyed();
	}
}
