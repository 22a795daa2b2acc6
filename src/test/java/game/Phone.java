package game;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts game_2 in MicroEmulator's headless mode, once per test JVM (surefire forks
 * one for each test class, so each starts with an empty record store), and plays it with the
 * phone's keys, sent through the host as a player's presses are.
 */
class Phone
{
	/**
	 * Codes passed straight to the host's keyPressed and keyReleased.
	 */
	static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, OK = 20, SOFT1 = 21, SOFT2 = 22;

	static GameScreen _gs;

	static GameScreen start() throws Exception
	{
		// The system class loader loads the MIDlet with the tests' own classes, so the fields the
		// tests read are the game's.
		Headless.main(new String[]{"--usesystemclassloader", "game.game_2"});
		// The screen is set by startApp on the host's side, so it is polled for.
		waitFor("the game screen", () -> display().getCurrent() instanceof GameScreen);
		_gs = (GameScreen)display().getCurrent();
		return _gs;
	}

	/** A first start, through the language screen with English (down twice), to the main menu. */
	static GameScreen startInEnglish() throws Exception
	{
		start();
		// On a first start, S_MENU opens on the language screen.
		waitFor("the language screen", () -> _gs._mainState == GameScreen.S_MENU);
		press(DOWN, DOWN, OK);
		// mu holds the texts and is built only once a language is chosen.
		waitFor("the main menu", () -> _gs.mu != null);
		return _gs;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Each key is held for a few frames, then released. */
	static void press(int... keys) throws InterruptedException
	{
		for(int key : keys)
		{
			display().keyPressed(key);
			// 120 ms each way, so the game's frames see the key down, then up.
			Thread.sleep(120);
			display().keyReleased(key);
			Thread.sleep(120);
		}
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		// Gives up after 15 s and checks every 10 ms.
		long end = System.currentTimeMillis() + 15000;
		while(!done.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Back in the main menu on its first entry; from a race through the game's own way back. */
	static void toMainMenu() throws InterruptedException
	{
		if(_gs._mainState == GameScreen.S_GAME)
		{
			// No score entry, and loading restarts from zero.
			_gs._enterScore = false;
			_gs._cptLoad = 0;
			_gs._mainState = GameScreen.S_LOAD_MENU;
			waitFor("the menu", () -> _gs._mainState == GameScreen.S_MENU);
		}
		_gs._curs = 0;
		_gs._menuState = GameScreen.M_MAIN;
	}

	/** Play, the first level, the shown kart, then the start lights until the race is on. */
	static void toRace() throws InterruptedException
	{
		toMainMenu();
		press(OK, OK, OK);
		waitFor("the race", () -> _gs._mainState == GameScreen.S_GAME && _gs._gameState == GameScreen.G_PLAYING);
	}

	/**
	 * Stops the game's own frames (paint has no case for a main state of -1, so it changes
	 * nothing), so that a test can step Update_Game itself; gives the graphics to step it with.
	 */
	static Graphics freeze() throws InterruptedException
	{
		_gs._mainState = -1;
		// Lets a frame already under way finish before the test steps the game.
		Thread.sleep(200);
		return Image.createImage(GameScreen.SCR_W, GameScreen.SCR_H).getGraphics();
	}
}
