/*
 * Plays the race choice and races through the keys on one English game started for the class. Each
 * test begins from the main menu, or from a race reached through the helper. The game's frames run
 * on their own, so tests wait for slides, lights and speed to settle before they check fields.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.LEFT;
import static game.Phone.OK;
import static game.Phone.RIGHT;
import static game.Phone.SOFT1;
import static game.Phone.SOFT2;
import static game.Phone.display;
import static game.Phone.press;
import static game.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest
{
	static GameScreen _gs;

	@BeforeClass
	public static void start() throws Exception
	{
		_gs = Phone.startInEnglish();
	}

	@Test
	public void aLockedLevelShowsButCannotStart() throws Exception
	{
		Phone.toMainMenu();
		// OK opens the race choice. RIGHT slides to the second level, which a fresh record store
		// keeps locked, so OK there changes nothing.
		press(OK, RIGHT);
		waitFor("the next level", () -> !_gs._levelMove);
		assertEquals(1, _gs._level);
		press(OK);
		assertEquals("still choosing", GameScreen.M_CHOOSE_RACE, _gs._menuState);
		press(LEFT);
		waitFor("the first level", () -> !_gs._levelMove);
		assertEquals(0, _gs._level);
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
	}

	@Test
	public void theChosenKartIsTheOneRaced() throws Exception
	{
		Phone.toMainMenu();
		// OK, OK passes the level and reaches the kart choice, where RIGHT picks the second kart.
		// SOFT2 then steps back only one screen.
		press(OK, OK, RIGHT);
		waitFor("the next kart", () -> !_gs._kartMove);
		assertEquals(1, _gs._kart);
		press(SOFT2);
		assertEquals(GameScreen.M_CHOOSE_RACE, _gs._menuState);
		press(OK, OK);
		waitFor("the race", () -> _gs._mainState == GameScreen.S_GAME);
		// The second kart's driver image and a top speed of 90 show that the choice was carried
		// into the race.
		assertEquals("/gfx/player_B.png", _gs._img[GameScreen.DRIVER].name);
		waitFor("the start lights", () -> _gs._gameState == GameScreen.G_PLAYING);
		assertEquals(90, _gs._speedMax);
	}

	@Test
	public void afterTheLightsTheKartSpeedsUpSteersAndBrakes() throws Exception
	{
		Phone.toMainMenu();
		press(OK, OK, OK);
		waitFor("the start lights", () -> _gs._gameState == GameScreen.G_INTRO);
		assertEquals(0, _gs._speed);
		waitFor("the race", () -> _gs._gameState == GameScreen.G_PLAYING);
		waitFor("speed", () -> _gs._speed >= 40);
		// These keys are held on the display rather than pressed and released, so turning and
		// braking act over as many frames as the wait needs.
		display().keyPressed(RIGHT);
		waitFor("a right turn", () -> _gs._anim == 6 && _gs._X > GameScreen.X_INIT);
		display().keyReleased(RIGHT);
		display().keyPressed(DOWN);
		int speed = _gs._speed;
		waitFor("the brake", () -> _gs._speed < speed);
		display().keyReleased(DOWN);
		waitFor("the clock", () -> _gs._time > 0);
	}

	@Test
	public void pauseContinuesOrQuitsToTheMenu() throws Exception
	{
		Phone.toRace();
		press(SOFT1);
		assertEquals(GameScreen.G_PAUSE, _gs._gameState);
		press(OK);
		assertEquals("continue", GameScreen.G_PLAYING, _gs._gameState);
		press(SOFT2, DOWN, OK);
		waitFor("quit to the menu", () -> _gs._mainState == GameScreen.S_MENU);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
	}

	@Test
	public void theMusicPlaysInTheRaceAndStopsOnPauseAndAtTheEnd() throws Exception
	{
		Phone.toRace();
		Player tune = _gs.music.sp[GameScreen.SND_ZIK];
		assertEquals(Player.STARTED, tune.getState());
		press(SOFT1);
		assertNotEquals(Player.STARTED, tune.getState());
		press(OK);
		assertEquals(Player.STARTED, tune.getState());
		// Setting the end state directly, as if the race were over, leaves it to the game's frames
		// to stop the tune.
		_gs._gameState = GameScreen.G_END;
		waitFor("the end to stop it", () -> tune.getState() != Player.STARTED);

		Phone.toMainMenu();
		// Turning the music off in the options means the next race keeps the same player but does
		// not start it.
		press(DOWN, DOWN, OK, OK);
		assertEquals("music off", 1, _gs._isMusic);
		Phone.toRace();
		assertEquals(tune, _gs.music.sp[GameScreen.SND_ZIK]);
		assertNotEquals(Player.STARTED, tune.getState());
	}
}
