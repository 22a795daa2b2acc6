package game;

import static game.Phone.DOWN;
import static game.Phone.OK;
import static game.Phone.SOFT2;
import static game.Phone.UP;
import static game.Phone.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitSavesTheRecordsFreesAllAndEndsTheMidlet() throws Exception
	{
		GameScreen gs = Phone.startInEnglish();
		Phone.toRace();
		// Kept so that, after the exit, the tune's stream can be shown to be closed.
		InputStream tuneFile = gs.music.in[GameScreen.SND_ZIK];
		Phone.toMainMenu();
		// Options, OK on its first entry turns the music off, then back to the main menu.
		press(DOWN, DOWN, OK, OK, SOFT2);
		assertEquals("music off", 1, gs._isMusic);
		// as if the third level had been won and a score entered
		gs._locked[3] = 0;
		gs._highScores[1][3] = 1234;
		gs._names[1][9] = 'q';

		// Up from the first entry wraps to Exit.
		press(UP, OK);
		Phone.waitFor("the end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof game_2));
		assertNull(gs.music);
		assertNull(gs.mu);
		for(Image2 image : gs._img)
			assertNull(image);
		assertThrows("the tune's file is closed", IOException.class, () -> tuneFile.read());
		// the host hides the canvas once the MIDlet has ended: the exit is not run a second time
		gs.hideNotify();

		// Reads back what the exit saved; language 2 is the English chosen at the start.
		gs.Load_Records();
		assertEquals(1, gs._isMusic);
		assertEquals(2, gs._lang);
		assertEquals(0, gs._locked[3]);
		// Only level 3 was opened; level 4 stays locked.
		assertEquals(1, gs._locked[4]);
		assertEquals(1234, gs._highScores[1][3]);
		assertEquals('q', gs._names[1][9]);
	}
}
