/*
 * Creates the game screen on the first start, reuses it on every later start, and shows it on the
 * display.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game_2 extends MIDlet
{
	GameScreen _screen;

	protected void startApp()
	{
		if(_screen == null)
			_screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(_screen);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
