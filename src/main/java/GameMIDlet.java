/*
 * MIDlet entry point: builds one GameCanvas, shows it whenever started, and shuts it down before
 * reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	
	public GameCanvas canvas;

	public GameMIDlet() {
		Display.getDisplay(this);
		canvas=new GameCanvas(this);
	}
	
	public final void startApp() {
		if(canvas!=null) {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public final void pauseApp() {

	}

	public final void destroyApp(boolean arg0) {
		canvas.shutdown();
		// Runs only after canvas shutdown, so the platform learns of destruction once the game has
		// stopped.
		notifyDestroyed();
	}

}
