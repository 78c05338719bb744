/*
 * Lifecycle handling for one MainCanvas: startApp clears its paused flag and shows it, pauseApp
 * sets the flag and reports the pause, and terminate goes through destroyApp to notifyDestroyed.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mobile3DevMIDlet extends MIDlet {

    /**
     * The canvas is built with this MIDlet before startApp runs, so it already exists for every
     * lifecycle call.
     */
    public MainCanvas gameView = new MainCanvas(this);
	public Display display;

	public void startApp() {
		System.gc();
		Runtime.getRuntime().gc();
		this.gameView.paused = false;
		this.display = Display.getDisplay(this);
		// Set again, the shown canvas would also get a hideNotify queued after its showNotify.
		if (this.display.getCurrent() == this.gameView)
			this.gameView.showNotify();
		else
			this.display.setCurrent(this.gameView);
	}

	public void pauseApp() {
		System.gc();
		Runtime.getRuntime().gc();
		this.gameView.paused = true;
		this.notifyPaused();
	}

	public void terminate(boolean unconditional) {
		this.destroyApp(unconditional);
	}

	public void destroyApp(boolean unconditional) {
		try {
			this.notifyDestroyed();
		} catch (Exception e) {
			System.out.println("Destruction of Midlet");
		}
	}
}
