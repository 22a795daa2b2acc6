/*
 * Checks a first start with an empty record store. The screens run in order up to the language
 * question, and the record written then holds the default scores, names and settings.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** A first start, with no records yet. */
public class StartTest
{
	static GameScreen _gs;

	@BeforeClass
	public static void start() throws Exception
	{
		_gs = Phone.start();
	}

	@Test
	public void theLogosThenLoadingThenTheLanguageScreenThenTheMenu() throws Exception
	{
		assertEquals("the logos come first", GameScreen.S_INTRO, _gs._mainState);
		Phone.waitFor("the first screen after loading", () -> _gs._mainState == GameScreen.S_MENU);
		assertNull("loading freed the logos", _gs._efusion);
		assertNotNull("and showed the intro screen", _gs._img[GameScreen.INTRO]);
		assertEquals("no language yet: it is asked for", GameScreen.M_CHOOSE_LANG, _gs._menuState);
		assertNull(_gs.mu);

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.OK);
		assertEquals(GameScreen.M_MAIN, _gs._menuState);
		assertEquals("the texts are English", "Play", _gs.mu.sTrad[0]);
	}

	@Test
	public void theFirstStartStoresTheDefaults() throws Exception
	{
		// The record is 182 bytes: 25 scores of four digits each, then 'z' names in bytes 100 to
		// 174, then the values checked at 176 and at 178 to 181.
		byte[] defaults = new byte[182];
		// For the third score of a level, i%5 + 1 is 3, so the digits are 0, 3/2 = 1, 15%10 = 5
		// and 0, which make 150.
		for(int i=0 ; i<25 ; i++)
		{
			// 50, 100, 150, 200, 250 on each level, as four digits
			defaults[i*4 + 1] = (byte)((i%5 + 1)/2);
			defaults[i*4 + 2] = (byte)((i%5 + 1)*5%10);
		}
		Arrays.fill(defaults, 100, 175, (byte)'z');
		defaults[176] = -1;
		Arrays.fill(defaults, 178, 182, (byte)1);

		RecordStore store = RecordStore.openRecordStore("RacingRecord", false);
		assertArrayEquals(defaults, store.getRecord(1));
		store.closeRecordStore();
	}
}
