/*
 * Runs one race in which the test calls Update_Game itself, one call per frame, so each rule can
 * be checked at an exact frame count. Before each test the race data is reset, the finish line is
 * put out of play, the sumo and object counters are set far below zero, held keys are cleared, and
 * one frame runs. The last tests draw images and texts onto an off-screen image and read its
 * pixels back, and check the record store and each language's text file.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, stepped frame by frame in a race on the first level with the first kart. */
public class RulesTest
{
	/**
	 * These colours are RGB with no alpha, to match the value that pixel returns once it is
	 * masked.
	 */
	static final int WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00, YELLOW = 0xffff00;

	static GameScreen _gs;
	static Graphics _g;

	@BeforeClass
	public static void startARace() throws Exception
	{
		_gs = Phone.startInEnglish();
		Phone.toRace();
		_g = Phone.freeze();
	}

	@Before
	public void aFreshStraightRoad()
	{
		_gs.Reset_Data();
		_gs._gameState = GameScreen.G_PLAYING;
		_gs._finish._state = GameScreen.O_DEAD;
		_gs._cptSumo = -1000;
		_gs._cptObj = -100000;
		Arrays.fill(_gs._keyMap, (byte)0);
		frames(1);
	}

	static void frames(int n)
	{
		for(int i=0 ; i<n ; i++)
			_gs.Update_Game(_g);
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB, and the mask drops the alpha so the result compares with the 24-bit
		// constants.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void aHeldKeyCountsUpToTwentyAndAReleasedOneFadesOut()
	{
		_gs.keyPressed(Phone.OK);
		_gs.keyUpdate();
		// A fresh press reads 2 on its first update, and later updates raise it to a cap of 20. A
		// release reads -2 on the next update and 0 on the one after.
		assertEquals(2, _gs._keyMap[GameScreen.KEY_OK]);
		for(int i=0 ; i<30 ; i++)
			_gs.keyUpdate();
		assertEquals(20, _gs._keyMap[GameScreen.KEY_OK]);
		_gs.keyReleased(Phone.OK);
		_gs.keyUpdate();
		assertEquals(-2, _gs._keyMap[GameScreen.KEY_OK]);
		_gs.keyUpdate();
		assertEquals(0, _gs._keyMap[GameScreen.KEY_OK]);
	}

	@Test
	public void steeringLeansStepByStepAndMovesTheKart()
	{
		_gs.keyPressed(Phone.RIGHT);
		frames(4);
		assertEquals(4, _gs._cptTurn);
		frames(4);
		assertEquals("the lean stops at 6", 6, _gs._cptTurn);
		assertEquals(6, _gs._anim);
		assertEquals(16, _gs._roadX);
		assertEquals(GameScreen.X_INIT + 8, _gs._X);
		_gs.keyReleased(Phone.RIGHT);
		_gs.keyPressed(Phone.LEFT);
		frames(1);
		assertEquals("turning back straightens first", 0, _gs._cptTurn);
		_gs.keyReleased(Phone.LEFT);
	}

	@Test
	public void offRoadCapsTheSpeedAndFiftyFramesOffPutTheKartBack()
	{
		// With a road offset of 40 the kart is off the road, so its cap becomes 60 and two frames
		// take the speed from 100 down to 98.
		_gs._speed = 100;
		_gs._roadX = 40;
		frames(2);
		assertTrue(_gs._offRoad);
		assertEquals(60, _gs._speedMax);
		assertEquals("slowing down to the cap", 98, _gs._speed);
		// After 50 frames in all the kart is still off the road. The 51st frame puts it back on
		// the centre line, stopped, and the one after that restores the cap.
		frames(48);
		assertTrue(_gs._offRoad);
		frames(1);
		assertFalse(_gs._offRoad);
		assertEquals(0, _gs._roadX);
		assertEquals(GameScreen.X_INIT, _gs._X);
		assertEquals("stopped, then one step of speed", _gs._acc, _gs._speed);
		frames(1);
		assertEquals("the kart's own top speed again", 100, _gs._speedMax);
	}

	/**
	 * Puts object nb at a posY of 40 with the kart at 60, which one frame reaches, and the object
	 * must be gone after the hit.
	 */
	void hit(int nb)
	{
		_gs._obj._nb = (byte)nb;
		_gs._obj._posY = 40;
		_gs._obj._state = GameScreen.O_MOVE;
		_gs._speed = 60;
		frames(1);
		assertEquals(GameScreen.O_DEAD, _gs._obj._state);
	}

	@Test
	public void holesAndOilStopTheKartABonusIsABoostOnKeyFive()
	{
		// Objects 0 and 1 stop the kart. Object 2 instead stores one boost and takes the speed
		// from 60 to 62.
		for(int nb=0 ; nb<2 ; nb++)
		{
			hit(nb);
			assertEquals("stopped, then one step of speed", _gs._acc, _gs._speed);
		}
		hit(2);
		assertEquals(1, _gs._boost);
		assertEquals(62, _gs._speed);

		// Key 5 spends the boost, giving a top speed of 140 and an acceleration of 4. The
		// acceleration holds through frame 49 after the press and is back to 2 on frame 50.
		_gs.keyPressed(Canvas.KEY_NUM5);
		frames(2);
		assertEquals(0, _gs._boost);
		assertEquals(140, _gs._speedMax);
		assertEquals(4, _gs._acc);
		frames(47);
		assertEquals(4, _gs._acc);
		frames(1);
		assertEquals("the boost lasts 50 frames", 2, _gs._acc);
		_gs.keyReleased(Canvas.KEY_NUM5);
	}

	static void untilTheSumoIsGone()
	{
		_gs._sec = System.currentTimeMillis();
		_gs._sumo._state = GameScreen.O_INIT;
		// Restarts the sumo and runs frames until it is gone. The 2000-frame cap stops a sumo that
		// never leaves from hanging the test.
		for(int i=0 ; i<2000 && _gs._sumo._state != GameScreen.O_DEAD ; i++)
			frames(1);
	}

	@Test
	public void passingASumoGainsAPlaceAndOneThatGetsAwayComesBackSooner()
	{
		// steered left of the sumo's line, still on the road
		_gs._roadX = -14;
		_gs._speed = 100;
		untilTheSumoIsGone();
		assertEquals(6, _gs._position);

		// At 40 the sumo pulls away instead. The place stays at 6, and the sumo counter is left at
		// 15 rather than at the far-back value set before each test.
		_gs._speed = 40;
		untilTheSumoIsGone();
		assertEquals("no place gained", 6, _gs._position);
		assertEquals(15, _gs._cptSumo);
	}

	@Test
	public void theTrackEndBringsTheFinishEachCrossingIsOneLapAndTheFourthEndsTheRace()
	{
		// These counters put the race at the end of the track, so a single frame starts the finish
		// line.
		_gs._cptRoad = 7;
		_gs._cptRace = 700;
		_gs._roadTime = 0;
		frames(1);
		assertEquals(GameScreen.O_INIT, _gs._finish._state);
		frames(1);

		// At a speed of 10 the line stays in reach for more than one frame, yet the lap must count
		// only once.
		_gs._speed = 10;
		_gs._finish._posY = 40;
		for(int i=0 ; i<100 && _gs._finish._state != GameScreen.O_DEAD ; i++)
			frames(1);
		assertEquals("one lap, though the line stayed in reach two frames", 1, _gs._lap);

		// On the last lap a crossing ends the race. Outside first place the game goes straight to
		// G_END, with a score of 1000 minus the race time.
		_gs._lap = GameScreen.NB_LAP;
		_gs._cptLap = 0;
		_gs._finish._posY = 40;
		_gs._finish._state = GameScreen.O_MOVE;
		for(int i=0 ; i<100 && _gs._gameState == GameScreen.G_PLAYING ; i++)
			frames(1);
		assertEquals(GameScreen.NB_LAP + 1, _gs._lap);
		assertEquals("not first: no win picture", GameScreen.G_END, _gs._gameState);
		assertEquals(1000 - _gs._time, _gs._score);
	}

	@Test
	public void aRaceOfOverAThousandSecondsScoresZero()
	{
		// 1000 minus a time of 1500 would be -500, but the score comes out as 0.
		_gs._time = 1500;
		_gs._cptFinish = 15;
		frames(1);
		assertEquals(GameScreen.G_END, _gs._gameState);
		assertEquals(0, _gs._score);
	}

	@Test
	public void aBendStartsAtItsMarkAndEndsOnceItsLengthIsDriven()
	{
		// At 88 the kart reaches 90 within this frame, and the bend counter gains 9, which is the
		// 9 checked below.
		_gs._speed = 88;
		_gs._cptRace = 65;
		_gs._roadTime = 0;
		frames(1);
		assertEquals(3, _gs._curvWanted);
		assertEquals(50, _gs._bendLength);
		assertEquals(9, _gs._cptBend);

		// at 90 km/h the bend counter goes 45, 54: past 50 without meeting it
		_gs._cptBend = 45;
		_gs._roadTime = 0;
		frames(1);
		assertEquals("the road is straight again", 0, _gs._curvWanted);
	}

	@Test
	public void scoresOfUpToFourDigitsComeBackFromTheRecordStore()
	{
		// The values run from 0 up to four digits, the width each score is stored in.
		int[] scores = {0, 7, 60, 1234, 9999};
		_gs._highScores[2] = scores.clone();
		_gs.Save_Records();
		_gs._highScores[2] = new int[5];
		_gs.Load_Records();
		assertArrayEquals(scores, _gs._highScores[2]);
	}

	@Test
	public void image2DrawsOneFrameClippedToItsCellAtItsAnchor()
	{
		Image screen = Image.createImage(GameScreen.SCR_W, GameScreen.SCR_H);
		Graphics g = screen.getGraphics();
		// frames of 10x8: red, green, then blue, yellow
		Image2 sheet = new Image2("/frames.png", 2, 2, true);
		// Frame 3 is the second cell of the second row, so its 10x8 cell spans (20,30) to (29,37).
		sheet.drawFrame(g, 20, 30, 3);
		assertEquals(YELLOW, pixel(screen, 20, 30));
		assertEquals(YELLOW, pixel(screen, 29, 37));
		assertEquals("the rest of the sheet is clipped", WHITE, pixel(screen, 19, 29));

		// With these anchors, x and y are taken from the screen's right and bottom edges or from
		// its centre. The 10x8 red frame therefore starts at (166,196), and the centred green one
		// at (83,98).
		sheet.drawFrame(g, 0, 0, 0, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(RED, pixel(screen, 166, 196));
		assertEquals(WHITE, pixel(screen, 165, 196));
		sheet.drawFrame(g, 0, 0, 1, Graphics.VCENTER | Graphics.HCENTER);
		assertEquals(GREEN, pixel(screen, 83, 98));
		assertEquals(WHITE, pixel(screen, 82, 97));
	}

	@Test
	public void textWidthsCountSpacesAndDropTheLastSpacingForAlignedTextsAndValues()
	{
		MultiOutPut mu = _gs.mu;
		assertEquals("Hi Scores", mu.sTrad[3]);
		// 14 px glyphs drawn 13 apart, a space of 7
		assertEquals(8*13 + 7 + 1, mu.iTradSize[3]);

		Image screen = Image.createImage(GameScreen.SCR_W, GameScreen.SCR_H);
		Graphics g = screen.getGraphics();
		// Alignment is to the screen. Right alignment ends the 112-pixel text at the right edge,
		// so it starts at x 64, and VCENTER centres it across, starting at x 32.
		mu.print(g, 0, 0, 3, Graphics.RIGHT);
		assertEquals(WHITE, pixel(screen, 63, 0));
		assertNotEquals(WHITE, pixel(screen, 64, 0));
		mu.print(g, 0, 50, 3, Graphics.VCENTER);
		assertEquals(WHITE, pixel(screen, 31, 50));
		assertNotEquals(WHITE, pixel(screen, 32, 50));
		// The three digits of 123 take 3*13 + 1 = 40 pixels, so right-aligned they start at x 136.
		mu.printValue(g, 0, 100, 123, Graphics.RIGHT);
		assertEquals(WHITE, pixel(screen, 135, 100));
		assertNotEquals(WHITE, pixel(screen, 136, 100));
	}

	@Test
	public void eachLanguageReadsItsOwnFiftyTwoTexts()
	{
		Set<String> plays = new HashSet<String>();
		for(int lang=0 ; lang<6 ; lang++)
		{
			// Each language index from 0 to 5 must load 52 texts and a first text that differs
			// from every other language's.
			MultiOutPut texts = new MultiOutPut(GameScreen.SCR_W, GameScreen.SCR_H, 1, -1, lang);
			assertEquals(52, texts.iNofTrads);
			plays.add(texts.sTrad[0]);
		}
		assertEquals(6, plays.size());
	}
}
