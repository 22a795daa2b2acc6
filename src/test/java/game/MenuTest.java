/*
 * Drives the main menu and its submenus with key presses on one English game started for the whole
 * class, checking the cursor and menu state the game reaches. Before each test the menu is set
 * back to its first entry, so each test counts its presses from there.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.LEFT;
import static game.Phone.OK;
import static game.Phone.RIGHT;
import static game.Phone.SOFT2;
import static game.Phone.UP;
import static game.Phone.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	static GameScreen _gs;

	@BeforeClass
	public static void start() throws Exception
	{
		_gs = Phone.startInEnglish();
	}

	@Before
	public void inTheMainMenu() throws Exception
	{
		Phone.toMainMenu();
	}

	@Test
	public void theMainMenuWrapsAndOpensEachEntry() throws Exception
	{
		press(UP);
		// There are six entries, 0 to 5, and UP from the first one lands on the last.
		assertEquals("up from the first entry wraps to Exit", 5, _gs._curs);
		press(DOWN);
		assertEquals("a press moves once", 0, _gs._curs);
		// Entry e is reached with e presses of DOWN from the first entry, so Play opens the race
		// choice after no press and Credits after four.
		byte[] opens = {GameScreen.M_CHOOSE_RACE, GameScreen.M_HELP, GameScreen.M_OPTIONS, GameScreen.M_SCORES, GameScreen.M_CREDITS};
		for(int entry=0 ; entry<opens.length ; entry++)
		{
			for(int i=0 ; i<entry ; i++)
				press(DOWN);
			press(OK);
			assertEquals(opens[entry], _gs._menuState);
			press(SOFT2);
			assertEquals(GameScreen.M_MAIN, _gs._menuState);
		}
	}

	@Test
	public void helpTurnsItsTwoPagesAndBackReturns() throws Exception
	{
		press(DOWN, OK);
		assertEquals(0, _gs._help);
		press(OK);
		assertEquals("the second page", 1, _gs._help);
		press(OK);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
		press(DOWN, OK, SOFT2);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
	}

	@Test
	public void optionsTurnTheMusicOffAndOnAndBackReturns() throws Exception
	{
		press(DOWN, DOWN, OK, OK);
		// The music flag indexes the On and Off texts from 9: a flag of 1 reads Off and a flag of
		// 0 reads On.
		assertEquals("Off", _gs.mu.sTrad[9 + _gs._isMusic]);
		press(OK);
		assertEquals("On", _gs.mu.sTrad[9 + _gs._isMusic]);
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
	}

	@Test
	public void choosingALanguageInOptionsRebuildsTheTextsAndReturns() throws Exception
	{
		// DOWN, DOWN, OK opens the options, and DOWN, OK opens their second entry, the language
		// screen.
		press(DOWN, DOWN, OK, DOWN, OK);
		assertEquals(GameScreen.M_CHOOSE_LANG, _gs._menuState);
		press(RIGHT);
		// The languages sit in two columns of three, 0 to 2 and 3 to 5. RIGHT from English, 2,
		// gives 5, and UP then LEFT gives 1, whose texts are German.
		assertEquals("right goes to the other column", 5, _gs._lang);
		press(UP, LEFT);
		assertEquals(1, _gs._lang);
		press(OK);
		assertEquals(GameScreen.M_OPTIONS, _gs._menuState);
		assertEquals("Optionen", _gs.mu.sTrad[2]);
		// From the options, OK reopens the language screen, and DOWN moves from 1 to 2 so that
		// English is chosen again for the later tests.
		press(OK, DOWN, OK);
		assertEquals("Options", _gs.mu.sTrad[2]);
	}

	@Test
	public void highScoresShowEachLevelInTurn() throws Exception
	{
		// UP three times from the first entry wraps round to entry 3, the high scores.
		press(UP, UP, UP, OK);
		assertEquals(GameScreen.M_SCORES, _gs._menuState);
		// A fresh record store holds 50 to 250 on each level, lowest first.
		assertArrayEquals(new int[]{50, 100, 150, 200, 250}, _gs._highScores[_gs._levelScore]);
		// Each OK shows the next level, and after level 4 it wraps to 0.
		for(int level=1 ; level<=5 ; level++)
		{
			press(OK);
			assertEquals(level%5, _gs._levelScore);
		}
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
	}

	@Test
	public void creditsReturnOnOkOrBack() throws Exception
	{
		// UP twice from the first entry lands on entry 4, the credits.
		press(UP, UP, OK);
		assertEquals(GameScreen.M_CREDITS, _gs._menuState);
		press(OK);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
		press(UP, UP, OK, SOFT2);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
	}
}
