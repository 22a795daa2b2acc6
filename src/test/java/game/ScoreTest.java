/*
 * Plays the end of a won race and the name entry for a high score, on one English game started for
 * the class. Tests set race and score fields directly. The game's frames and the key presses then
 * carry them through the win picture, the score count-up and the menu, and the saved records are
 * read back.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.OK;
import static game.Phone.UP;
import static game.Phone.press;
import static game.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest
{
	static GameScreen _gs;

	@BeforeClass
	public static void start() throws Exception
	{
		_gs = Phone.startInEnglish();
	}

	@Test
	public void aWinShowsThePictureUnlocksTheNextLevelAndCountsTheScoreUp() throws Exception
	{
		Phone.toRace();
		// the last lap, in first place, with the finish line coming
		_gs._position = 0;
		_gs._lap = GameScreen.NB_LAP;
		_gs._cptLap = 0;
		_gs._finish._posY = 40;
		_gs._finish._state = GameScreen.O_MOVE;
		// Level 1 is still locked while the win picture shows, and the OK that leaves the picture
		// opens it.
		waitFor("the win picture", () -> _gs._gameState == GameScreen.G_WIN && _gs._img[GameScreen.WIN] != null);
		assertEquals(1, _gs._locked[1]);

		press(OK);
		assertEquals(GameScreen.G_END, _gs._gameState);
		assertEquals(1000 - _gs._time, _gs._score);
		assertEquals("the next level is open", 0, _gs._locked[1]);
		// The shown score counts up towards the real one over several frames, so just after OK it
		// is still below it.
		assertTrue("counting up", _gs._tmpScore < _gs._score);
		waitFor("the whole score", () -> _gs._tmpScore == _gs._score);
		press(OK);
		waitFor("the name entry", () -> _gs._mainState == GameScreen.S_MENU);
		assertEquals("the score beats the table", GameScreen.M_ENTER_SCORE, _gs._menuState);
	}

	@Test
	public void aNameEnteredForAHighScoreIsPutInPlaceSavedAndShown() throws Exception
	{
		Phone.toMainMenu();
		// Going back to the menu through the loading state with _enterScore set asks for a name,
		// here for level 2 with a score of 900.
		_gs._level = 2;
		_gs._score = 900;
		_gs._enterScore = true;
		_gs._cptLoad = 0;
		_gs._mainState = GameScreen.S_LOAD_MENU;
		waitFor("the name entry", () -> _gs._mainState == GameScreen.S_MENU);
		assertEquals(GameScreen.M_ENTER_SCORE, _gs._menuState);
		// 900 beats every score, so it takes the last place in the ascending table and 50 drops
		// out. Its three letters fill name places 12 to 14, giving "bza".
		press(DOWN, OK, UP, OK, OK);
		assertEquals("the table is shown", GameScreen.M_SCORES, _gs._menuState);
		assertEquals(2, _gs._levelScore);
		assertArrayEquals(new int[]{100, 150, 200, 250, 900}, _gs._highScores[2]);
		assertEquals("zzzzzzzzzzzzbza", new String(_gs._names[2]));

		// what was saved is what a later start loads
		_gs._highScores[2][4] = 0;
		_gs._names[2][12] = 0;
		_gs.Load_Records();
		assertEquals(900, _gs._highScores[2][4]);
		assertEquals('b', _gs._names[2][12]);
		assertEquals(2, _gs._lang);
	}

	@Test
	public void theLowestScoreThatQualifiesTakesTheBottomPlace() throws Exception
	{
		Phone.toMainMenu();
		// 60 beats only the lowest score, 50, so it takes that first place and the rest stay. With
		// _nbLetter at 2, a single OK finishes the entry.
		_gs._highScores[4] = new int[]{50, 100, 150, 200, 250};
		_gs._score = 60;
		_gs._levelScore = 4;
		_gs._nbLetter = 2;
		_gs._menuState = GameScreen.M_ENTER_SCORE;
		press(OK);
		assertArrayEquals(new int[]{60, 100, 150, 200, 250}, _gs._highScores[4]);
	}
}
