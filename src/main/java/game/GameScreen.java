/*
 * Runs the whole game on one full-screen GameCanvas. A background thread repaints in a loop, and
 * paint dispatches on _mainState through the intro logos, staged asset loading, the menus and the
 * race, updating and drawing each frame in the same pass. Key events write into _keyMap, which
 * keyUpdate ages every frame, so handlers treat a positive entry as pressed and write -1 to
 * consume it. The race draws a pseudo-3D road row by row from a perspective table, bends it from
 * per-level race tables, and spawns obstacles, sumos and roadside decor as distance builds up.
 * High scores, names, unlocked levels, language and the music flag live in one 182-byte
 * record-store record, loaded at construction and saved after name entry and on exit.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop in run(). The constructor starts that thread, and all game
 * state is read and written from paint, which the loop drives through serviceRepaints.
 */
class GameScreen extends GameCanvas implements Runnable
{
	// Display Properties //
	//---------------------//
	
	final static int SCR_W = 176;
	/**
	 * Fixed screen size in pixels, used for every clip and full-screen fill. Layout constants
	 * elsewhere in this class are absolute pixel positions that assume this size.
	 */
	final static int SCR_H = 204;
	
	// External Midlet //
	//-----------------//
	
	game_2 midlet;
	
	// Thread //
	//--------//
	
	int _cptMain;
	/**
	 * Holds one of the S_* values below. paint switches on it each frame, and run() leaves its
	 * loop once it becomes S_EXIT.
	 */
	int _mainState;
	
	/**
	 * Top-level states. The load states each take two frames: the first shows a screen or frees
	 * memory, and the second does the heavy loading, so a loading screen is on display while the
	 * images are built.
	 */
	final static byte S_INTRO = 0;
	final static byte S_LOAD_BEGIN = 1;
	final static byte S_LOAD_GAME = 2;
	final static byte S_LOAD_MENU = 3;
	final static byte S_MENU = 4;
	final static byte S_GAME = 5;
	final static byte S_EXIT = 6;
	
	// Graphic Objects //
	//-----------------//
	
	int _cptLoad;
	// Intro screen
	long last_paint=0, _begin, _sec, _roadTime;
	/**
	 * Intro logos, created lazily in the S_INTRO branch of paint and released when S_LOAD_BEGIN
	 * starts.
	 */
	Image2 _media, _efusion;
	
	// Images
	Image2[] _img;
	
	/**
	 * Slot indices into _img, with NB_IMG as the array length. Slots from BG_1 on hold level
	 * graphics loaded in S_LOAD_GAME, and some of them are set to null again in S_LOAD_MENU.
	 */
	final static byte INTRO = 0;
	final static byte FLAGS = 1;
	final static byte MENU = 2;
	final static byte FONT_1 = 3;
	final static byte CURSOR = 4;
	final static byte ARROW = 5;
	final static byte BANDEAU = 6;
	final static byte STARS = 7;
	final static byte KARTS = 8;
	final static byte DRIVER = 9;
	
	final static byte BG_1 = 10;
	final static byte BG_2 = 11;
	final static byte BG_3 = 12;
	final static byte SKY = 13;
	final static byte START = 14;
	final static byte START_FIRE = 15;
	final static byte DECOR_1 = 16;
	final static byte DECOR_2 = 17;
	final static byte HOLE = 18;
	final static byte OIL = 19;
	final static byte BOOST = 20;
	final static byte POSITION = 21;
	final static byte SUMO = 22;
	final static byte WIN = 23;
	final static byte SMOKE = 24;
	final static byte NB_IMG = 25;
	
	/**
	 * Cursor animation counter cycling 0..7. Dividing it by 2 gives cursor frames 0..3, each shown
	 * for two frames.
	 */
	int _cptCurs;
	byte _curs;
	/**
	 * _curvX is the road bend drawn now and _curvWanted the bend the race table asks for. _curvX
	 * moves one step toward the target every other frame, so bends ease in and out.
	 */
	byte _curvX,_curvWanted;
	byte _isVibro;
	/**
	 * 0 means music on: the game only starts or stops the track when this is 0, and the options
	 * menu toggles it with 1 - value.
	 */
	byte _isMusic;
	/**
	 * Stage 0..5 of the start-lights bounce in G_INTRO. Each stage moves _startY to a turning
	 * point, and stage 5 runs the countdown.
	 */
	byte _rebound;
	
	/**
	 * Frame-rate display, only updated and printed while _showFPS is true.
	 */
	int _fps, _cptFps; boolean _showFPS = false;
	
	Random _rand;
	
	// Choices
	byte _lang;
	/**
	 * Index 0..2 of the letter being edited on the name-entry screen.
	 */
	byte _nbLetter;
	/**
	 * The three letters being entered, each 0..25. They are stored as 'a' + value and drawn as
	 * FONT_1 frames.
	 */
	byte[] _tmpLetter;
	int _cptLetter;
	
	// Limits
	final static int LEFT_LIM = 30;
	final static int RIGHT_LIM = 146;
	/**
	 * The top road row spans x 58..118, and each lower row adds 2 px per side. Y_INIT 203 equals
	 * ROAD_Y + 53, the last of the 54 rows drawn, which is where Draw_Game samples the road edges
	 * for the kart.
	 */
	final static int ROAD_LEFT = 58;
	final static int ROAD_WIDTH = 60;
	final static int ROAD_Y = 150;
	final static int X_INIT = 88;
	final static int Y_INIT = 203;
	final static int KART_X_INIT = 32;
	final static int LEVEL_X_INIT = 12;
	
	final static byte LEFT_3 = 0;
	final static byte LEFT_2 = 1;
	final static byte LEFT_1 = 2;
	final static byte CENTER = 3;
	final static byte RIGHT_1 = 4;
	final static byte RIGHT_2 = 5;
	final static byte RIGHT_3 = 6;
	
	// Keys Settings //
	//---------------//

	byte[] _keyMap;
	
	/**
	 * Indices into _keyMap. keyPressed and keyReleased translate device key codes into these
	 * slots.
	 */
	final static byte KEY_SOFT1 = 0;
	final static byte KEY_SOFT2 = 1;
	final static byte KEY_UP = 2;
	final static byte KEY_DOWN = 3;
	final static byte KEY_LEFT = 4;
	final static byte KEY_RIGHT = 5;
	final static byte KEY_NUM0 = 6;
	final static byte KEY_NUM1 = 7;
	final static byte KEY_NUM2 = 8;
	final static byte KEY_NUM3 = 9;
	final static byte KEY_NUM4 = 10;
	final static byte KEY_NUM5 = 11;
	final static byte KEY_NUM6 = 12;
	final static byte KEY_NUM7 = 13;
	final static byte KEY_NUM8 = 14;
	final static byte KEY_NUM9 = 15;
	final static byte KEY_STAR = 16;
	final static byte KEY_POUND = 17;
	final static byte KEY_OK = 18;
	final static byte NB_KEY = 19;
	
	// Game settings //
	//---------------//
	
	int _cptTurn;
	/**
	 * 0 when no boost is active. Otherwise it counts frames from 1 and the boost ends after 50.
	 */
	int _cptBoost;
	
	/**
	 * Screen position of the start-lights image. It drops in during G_INTRO and flies off up and
	 * to the right once racing starts.
	 */
	int _startX, _startY;
	
	/**
	 * -1, 0 or 1 from the left/right keys this frame, multiplied directly into the steering and
	 * scroll steps.
	 */
	byte _dir;
	
	final static byte DIR_LEFT = -1;
	final static byte DIR_RIGHT = 1;
	final static byte NONE = 0;

	// Levels
	byte _level;
	/**
	 * X position of the level banner in the race-selection carousel. It slides in steps of 20 px,
	 * and LEVEL_X_INIT is its resting place.
	 */
	int _levelX;
	byte _levelScore;
	boolean _levelMove;
	
	final static byte BEACH = 0;
	final static byte DESERT = 1;
	final static byte MOUNTAIN = 2;
	final static byte ICE = 3;
	final static byte JUNGLE = 4;
	
	/**
	 * Race sub-states, used only while _mainState is S_GAME. Update_Game switches on them.
	 */
	final static byte G_INIT = 0;
	final static byte G_INTRO = 1;
	final static byte G_PLAYING = 2;
	final static byte G_PAUSE = 3;
	final static byte G_END = 4;
	final static byte G_WIN = 5;
	
	// Gameplay
	int _gameState;
	/**
	 * Whole seconds of racing. It is incremented each time 1000 ms have passed on the clock, and
	 * the score is 1000 minus this value.
	 */
	int _time;
	int _cptStart;
	int _cptShake;
	int _score;
	/**
	 * Set on the end screen when the score beats an entry of the level's table. S_LOAD_MENU then
	 * opens name entry instead of the main menu.
	 */
	boolean _enterScore; int _tmpScore, _cptWin;
	
	// Main Menu
	int _menuState;
	byte _help, _credit;

	final static byte M_MAIN = 0;
	final static byte M_HELP = 1;
	final static byte M_SCORES = 2;
	final static byte M_OPTIONS = 3;
	final static byte M_CREDITS = 4;
	final static byte M_ENTER_SCORE = 5;
	final static byte M_CHOOSE_RACE = 6;
	final static byte M_CHOOSE_KART = 7;
	final static byte M_CHOOSE_LANG = 8;
	
	// Back label position for each language
	final static short BACK_X[] = {100,100,125,110,80,90};
	/**
	 * Y of the back label. The matching X is taken from BACK_X, indexed by _lang.
	 */
	final static short BACK_Y = 188;
	// Pause
	final static short PAUSE_X = 116;
	final static short PAUSE_Y = 188;
	// Loading
	final static short LOAD_Y = 93;
	
	// HighScores
	int _highScores[][];
	/**
	 * Five levels of 15 bytes: three letters for each of five entries, at i*3..i*3+2 for entry i.
	 */
	byte _names[][];
	/**
	 * One flag per level, where 1 means locked. By default only the first level is 0, and winning
	 * a race clears the flag of the following level.
	 */
	byte _locked[];
	
	// Karts
	int _kart;
	int _kartX;
	int _speed, _speedMax, _acc;
	/**
	 * Star counts shown on the kart-selection screen only. The values the race uses are set
	 * separately in Reset_Data.
	 */
	final static byte[] SPEED = {3,2,4};
	final static byte[] ACC = {3,5,1};
	final static byte[] WEIGHT = {3,2,4};
	int _weight;
	byte _statSpeed, _statAcc, _statWeight;
	
	// Road and curves
	int[] _road;
	/**
	 * Sideways offset of the road against the kart. The kart sits at X_INIT + _roadX/2, and each
	 * road row shifts by _roadX*i/6.
	 */
	byte _roadX;
	
	/**
	 * Per level, a list of triples: race distance at which to act, bend length and bend strength.
	 * A triple with strength 0 ends the list and brings in the finish line.
	 */
	int[][] _race;
	/**
	 * _cptRoad is the next triple, _cptRace the distance covered, _cptBend the progress through
	 * the current bend and _bendLength its length. _cptLap times the lap banner.
	 */
	int _cptRoad, _cptRace, _cptBend, _bendLength, _cptLap;
	
	// Ranking
	byte _position;
	
	// Off Road
	boolean _offRoad;
	/**
	 * Consecutive off-road frames. At 50 the kart is put back on the road.
	 */
	int _cptOff;

	// Arrows
	byte _menuDir;
	/**
	 * True while the kart carousel is sliding. New left/right input is ignored until it stops at
	 * KART_X_INIT.
	 */
	boolean _kartMove;
	
	int _cptArrowLeft;
	int _cptArrowRight;
	
	final static int ARROW_Y = 105;
	final static int ARROW_X1 = 1;
	final static int ARROW_X2 = 148;
	
	// Characters
	int _X,_Y;
	/**
	 * Horizontal offset of the BG_1 background strip. Steering moves it, and each level wraps it
	 * to the width at which its copies join.
	 */
	int _scroll;
	byte _anim;
	
	// Objects
	int _cptObj;
	
	/**
	 * States of the scene objects. Drawing and most updates happen only at O_INIT or O_MOVE, and
	 * New_Object revives an object only from O_DEAD.
	 */
	final static byte O_INIT = 0;
	final static byte O_MOVE = 1;
	final static byte O_OBJ = 2;
	final static byte O_DEAD = 3;
	
	byte _boost;
	byte _shakeY;
	int _cptDecor;
	int _cptSumo;
	
	final static byte NB_DECOR = 3;
	final static byte O_DECOR = 0;
	final static byte O_FINISH = 1;
	final static byte O_BOOST = 2;
	final static byte O_XPLODE = 2;
	final static byte O_SUMO = 3;
	
	final static byte O_HOLE = 0;
	final static byte O_OIL = 1;
	
	/**
	 * Seconds, per level, that must pass with no sumo on the road before a new one is spawned.
	 */
	final static int SUMO_TIME[] = {20,25,25,25,30};
	
	final static byte SUMO_WIDTH = 41;
	final static byte SUMO_HEIGHT = 41;
	
	final static byte K_WIDTH = 50;
	final static byte K_WIDTH_2 = 25;
	final static byte K_HEIGHT = 39;
	
	/**
	 * Per-level decor sprite height, subtracted so the sprite's bottom rests on its road row.
	 */
	final static byte[] DECOR_HEIGHT = {74,76,64,33,67};
	
	/**
	 * Indexed by _obj._nb, which also selects the image HOLE + _nb. Value 2 is the boost pickup,
	 * and 0 and 1 are the hazards.
	 */
	final static byte[] OBJ_WIDTH = { 55, 50, 30};
	final static byte[] OBJ_HEIGHT = { 22, 10, 19};
	
	Object _obj, _sumo, _finish;
	Object[] _decor;
	
	int _xLeft, _xRight;
	int _cptFinish;
	
	// Road stripes
	int[] _yellow1= new int[2], _yellow2 = new int[2];
	
	// Laps
	byte _lap;
	/**
	 * Laps per race. The race ends when the finish line is crossed once more than this.
	 */
	final static byte NB_LAP = 3;
	
	// Text output //
	//-------------//
	
	MultiOutPut mu = null;
	
	// Sound //
	//-------//
	
	Sound music;
	/**
	 * Set after the first race's track is loaded. Later races reuse the same track.
	 */
	boolean _musicLoaded = false;
	final static byte SND_ZIK = 0;

	// Timer
        long _t;
		
	//****************************************************************
    //*																 *
	//*								Constructor						 *
	//*																 *
	//****************************************************************
		
	public GameScreen(game_2 midlet)
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased, which are the
		// game's only source of input.
		super(false);
		
		// Perspective offsets per road row, from the top row (index 0) downward. Draw_Game
		// multiplies _curvX by value/4, so a bend shifts the far rows most: with _curvX 3 the top
		// row moves 3*30 = 90 px and the rows where the table reaches 0 do not move.
		_road = new int[]{120,110,100,95,85,80,75,70,65,60,57,54,51,48,45,42,39,37,35,33,31,29,27,
				26,25,24,23,22,21,20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1,0,0,0,
				0,0,0,0,0,0};
		
		// Consumed three entries at a time. For level 0, once 70 distance units are covered, a
		// bend of length 50 and strength 3 begins, and the triple starting at 610 has strength 0
		// and brings in the finish line.
		_race = new int[][]{{70,50,3,170,40,-2,230,50,3,360,40,2,440,30,3,500,30,-2,560,40,3,610,
				0,0},
				{40,40,-4,100,30,3,150,30,3,230,30,3,300,30,-3,350,50,4,500,40,2,550,30,-2,580,
				30,4,660,0,0},
				{30,20,2,100,30,2,160,30,3,190,30,-2,270,50,3,320,40,3,390,30,-4,460,20,-2,510,
				40,2,560,20,3,640,0,0},
				{60,40,3,160,30,3,190,40,-3,280,40,4,320,40,-4,380,40,4,540,40,-2,590,30,2,660,
				0,0},
				{40,40,-4,140,50,4,260,30,-4,330,50,4,410,30,-2,450,50,4,550,40,-4,640,40,3,740,
				40,3,870,30,2,950,60,4,1070,30,-2,1110,0,0}};
		
		_mainState = S_INTRO;
		
		// The layout constants assume the whole display is available, with no title or command
		// bar.
		this.setFullScreenMode(true);
		
		this.midlet = midlet;
		
		// All arrays and objects must exist before the thread starts, because the first paint
		// already reads them.
		GameInit();
		
		// From here on run() drives painting, and paint performs all state changes.
		new Thread(this).start();
	}
	
	//****************************************************************
    //*																 *
	//*								Methods							 *
	//*																 *
	//****************************************************************
	
	// Abs //
	//-----//
	
	int Abs(int value) 
	{
		// Integer absolute value, used to turn Random.nextInt results into non-negative indices.
		return value >= 0? value: 0 - value;
	}
	
	
	// Draw Arrows //
	//-------------//

	void Draw_Arrows(Graphics g)
	{
		// Left arrow
		if(_cptArrowLeft == 0)
			_img[ARROW].drawFrame(g,ARROW_X1,ARROW_Y,1,Graphics.TOP | Graphics.LEFT);
		else
			_img[ARROW].drawFrame(g,ARROW_X1,ARROW_Y,0,Graphics.TOP | Graphics.LEFT);
		// Right arrow
		if(_cptArrowRight == 0)
			_img[ARROW].drawFrame(g,ARROW_X2,ARROW_Y,2,Graphics.TOP | Graphics.LEFT);
		else
			_img[ARROW].drawFrame(g,ARROW_X2,ARROW_Y,3,Graphics.TOP | Graphics.LEFT);
		
		// A press sets these counters to 1. They count up each drawn frame and return to 0 after
		// 10, so the pressed arrow frame shows for about ten frames.
		if(_cptArrowLeft > 0)
		{
			_cptArrowLeft++;
			if(_cptArrowLeft > 10)
				_cptArrowLeft = 0;
		}
		
		if(_cptArrowRight > 0)
		{
			_cptArrowRight++;
			if(_cptArrowRight > 10)
				_cptArrowRight = 0;
		}
	}
	
	// Draw Game //
	//-----------//
	
	void Draw_Game(Graphics g)
	{
		// Everything in the race view draws inside the full screen. The clip is reset here and
		// again before the start lights.
		g.setClip(0,0,SCR_W,SCR_H);
		
		// Draw Background
		_img[SKY].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
		
		switch(_level)
		{
			case BEACH:
				g.setColor(0xffabd1ff);
				g.fillRect(0,58,SCR_W,50);
				_img[BG_3].draw(g,0,67,Graphics.TOP | Graphics.LEFT);
				_img[BG_3].draw(g,106,67,Graphics.TOP | Graphics.LEFT);
				// _cptMain % 4 / 2 alternates between frames 0 and 1 every two frames, animating
				// the beach background.
				_img[BG_2].drawFrame(g,0,94,_cptMain % 4 / 2,Graphics.TOP | Graphics.LEFT);
				_img[BG_2].drawFrame(g,122,94,_cptMain % 4 / 2,Graphics.TOP | Graphics.LEFT);
				g.setClip(0,0,SCR_W,SCR_H);
				// The strip is drawn twice, 187 px apart, and Update_Game keeps _scroll in
				// -187..0, so the two copies always cover the screen while it scrolls.
				_img[BG_1].draw(g,_scroll,88,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll + 187,88,Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xffffeb20);
				g.fillRect(0,ROAD_Y,SCR_W,54);
			break;
			case DESERT:
				g.setColor(0xfff9c503);
				g.fillRect(0,58,SCR_W,30);
				_img[BG_2].draw(g,0,64,Graphics.TOP | Graphics.LEFT);
				_img[BG_2].draw(g,139,64,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll,88,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll + 189,88,Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xfffff529);
				g.fillRect(0,ROAD_Y,SCR_W,54);
			break;
			case MOUNTAIN:
				g.setColor(0xffabd1ff);
				g.fillRect(0,58,SCR_W,30);
				_img[BG_2].draw(g,0,70,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll - 132,111,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll,111,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll + 132,111,Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xff1ebd38);
				g.fillRect(0,ROAD_Y,SCR_W,54);
			break;
			case ICE:
				g.setColor(0xffabd1ff);
				g.fillRect(0,58,SCR_W,60);
				_img[BG_2].draw(g,0,71,Graphics.TOP | Graphics.LEFT);
				_img[BG_2].draw(g,139,71,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll - 158,114,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll,114,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll + 158,114,Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xffffffff);
				g.fillRect(0,ROAD_Y,SCR_W,54);
			break;
			case JUNGLE:
				_img[BG_2].draw(g,0,24,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll - 132,87,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll,87,Graphics.TOP | Graphics.LEFT);
				_img[BG_1].draw(g,_scroll + 132,87,Graphics.TOP | Graphics.LEFT);
				
				g.setColor(0xff1ebd38);
				g.fillRect(0,ROAD_Y,SCR_W,54);
			break;
		}
		
		// Row i spans newX..newX2. Example with _roadX 0 and _curvX 0: row 0 runs from 58 to 118
		// and row 53 from -48 to 224. Each row shifts by -_roadX*i/6, so steering moves the near
		// rows most, and by _curvX*(_road[i]/4), so bends move the far rows most.
		int newX, newX2;
		
		// Draw Road
		for(int i=0 ; i<54 ; i++)
		{
			// Calculate x position for each line
			newX = ROAD_LEFT - 2*i - _roadX*i/6 + _curvX*(_road[i]/4);
			newX2 = ROAD_LEFT + ROAD_WIDTH + 2*i - _roadX*i/6 + _curvX*(_road[i]/4);
			
			// Draw the road
			g.setColor(0xff929292);
			// Each row is a single horizontal line, so the road surface is built from 54 lines
			// with no image.
			g.drawLine(newX,ROAD_Y + i,newX2,ROAD_Y + i);
			
			// Save limits
			if(ROAD_Y + i == _Y)
			{
				// On the kart's row the road edges are kept for the off-road test in Update_Game.
				// With _Y at 203 this is row 53, and during a boost _Y rises toward 198.
				_xLeft = newX;
				_xRight = newX2;
			}
			
			// Draw lines
			g.setColor(0xffffffff);
			// Centre stripes occupy the rows covered by either _yellow pair. Their half-width i/5
			// grows toward the bottom for perspective.
			if( (i >= _yellow1[0] && i < _yellow1[0] + _yellow1[1]) || (i >= _yellow2[0] && i < _yellow2[0] + _yellow2[1]) )
				g.drawLine((newX + newX2)/2 - i/5,ROAD_Y + i,
							(newX + newX2)/2 + i/5,ROAD_Y + i);
			
			// Finish line
			if(_finish._state <= O_MOVE)
			{
				g.setColor(0xffffffff);
				// The finish line fills every row from _posY up to but not including _posY*4/3, so
				// it grows thicker as it moves down the screen.
				if(i >= _finish._posY &&  i < _finish._posY*4/3)
					g.drawLine(newX,ROAD_Y + i,newX2,ROAD_Y + i);
			}
			
			// Left limit
			g.setColor(0xffff0000);
			if(i >= _yellow1[0] && i < _yellow1[0] + _yellow1[1])
				g.setColor(0xffffff00);
			// Kerbs widen by i/2 toward the bottom. A kerb turns yellow on the rows of its stripe,
			// which gives the red and yellow alternation.
			g.drawLine(newX - 1 - i/2,ROAD_Y + i,newX - 1,ROAD_Y + i);
				
			// Right limit
			g.setColor(0xffff0000);
			if(i >= _yellow2[0] && i < _yellow2[0] + _yellow2[1])
				g.setColor(0xffffff00);
			g.drawLine(newX2 + 1,ROAD_Y + i,newX2 + i/2 + 1,ROAD_Y + i);
		}
		
		// Draw Decor
		if(_obj._state <= O_MOVE)
			_img[HOLE + _obj._nb].drawFrame(g,_obj._posX,ROAD_Y + _obj._posY - OBJ_HEIGHT[_obj._nb],_obj._zoom,Graphics.TOP | Graphics.LEFT);

		// Sprites are placed by their bottom edge: the row ROAD_Y + _posY minus the sprite height.
		// _zoom picks the frame.
		if(_sumo._state <= O_MOVE)
			_img[SUMO].drawFrame(g,_sumo._posX,ROAD_Y + _sumo._posY - SUMO_HEIGHT,_sumo._zoom,Graphics.TOP | Graphics.LEFT);
		
		// Each decor object draws the same sprite twice, at _posX on the left and at _transX on
		// the right.
		for(byte i=0 ; i<NB_DECOR ; i++)
		{
			if(_decor[i]._state <= O_MOVE)
			{
				// Left tree
				_img[DECOR_1 + _decor[i]._nb].drawFrame(g,_decor[i]._posX,ROAD_Y + _decor[i]._posY - DECOR_HEIGHT[_level],_decor[i]._zoom,Graphics.TOP | Graphics.LEFT);
				// Right tree
				_img[DECOR_1 + _decor[i]._nb].drawFrame(g,_decor[i]._transX,ROAD_Y + _decor[i]._posY - DECOR_HEIGHT[_level],_decor[i]._zoom,Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Draw Player
		_img[DRIVER].drawFrame(g,_X-K_WIDTH_2,_Y-K_HEIGHT + _shakeY,_anim,Graphics.TOP | Graphics.LEFT);
		
		// Smoke behind the kart while boosting, cycling three frames with each shown for two
		// frames.
		if(_cptBoost > 0)
			_img[SMOKE].drawFrame(g,_X + 7 - K_WIDTH_2,_Y + 10 - K_HEIGHT,_cptMain % 6 / 2,Graphics.TOP | Graphics.LEFT);
		
		// Draw game interface
		Draw_Time(g,_time,1,1);
		// Frame _position of the position strip. Reset_Data sets it to 7.
		_img[POSITION].drawFrame(g,78,0,_position,Graphics.TOP | Graphics.LEFT);
		
		mu.print(g,134,1,""+_speed);
		mu.print(g,128,18,"km/h");
		
		mu.print(g,0,18,""+_lap);
		mu.print(g,13,18,"/" + NB_LAP);
		
		if(_boost > 0)
		{
			_img[BOOST].drawFrame(g,0,35,4,Graphics.TOP | Graphics.LEFT);
			mu.print(g,21,36,""+_boost);
		}
		
		// The pause label. Either soft key pauses the race.
		mu.print(g,PAUSE_X,PAUSE_Y,20,Graphics.LEFT);
		
		// Once the finish countdown starts its banner stays up. Otherwise the lap banner blinks,
		// shown when _cptMain % 4 < 2, for the frames _cptLap runs.
		if(_cptFinish > 0)
			mu.print(g,0,90,39,Graphics.VCENTER);
		else if(_cptLap > 0 && _cptMain % 4 < 2)
		{
			mu.print(g,0,90,38,Graphics.VCENTER);
			mu.print(g,108,90,""+_lap);
		}
		
		g.setClip(0,0,SCR_W,SCR_H);
			
		// Start
		_img[START].draw(g,_startX,_startY,Graphics.TOP | Graphics.LEFT);
		// Start lights: the lamp moves right at _cptStart 15 and changes to frame 1 at 30, the
		// value at which G_INTRO switches to G_PLAYING.
		if     (_cptStart < 15)
			_img[START_FIRE].drawFrame(g,_startX + 4,_startY + 3,0,Graphics.TOP | Graphics.LEFT);
		else if(_cptStart < 30)
			_img[START_FIRE].drawFrame(g,_startX + 20,_startY + 3,0,Graphics.TOP | Graphics.LEFT);
		else
			_img[START_FIRE].drawFrame(g,_startX + 36,_startY + 3,1,Graphics.TOP | Graphics.LEFT);
	}

	// Draw_Time //
	//-----------//
	
	void Draw_Time(Graphics g, int time, int x, int y)
	{
		// Prints minutes, then " : ", then seconds as two digits. Example: 125 s prints "2", " :
		// ", then "0" and "5" at separate offsets.
		mu.print(g,x,y,Integer.toString(time/60));
		mu.print(g,x+3,y," : ");
		int sec = time%60;
		if(sec >= 10)
			mu.print(g,x+20,y,Integer.toString(sec));
		else
		{
			mu.print(g,x+20,y,"0");
			mu.print(g,x+33,y,Integer.toString(sec));
		}
	}
		
	// Game Exit //
	//-----------//
	
	void GameExit()
	{
		// Drops every image, sound and scene object reference so the memory can be reclaimed
		// before the application ends.
		for(byte i=0 ; i<NB_IMG ; i++)
			if(_img[i] != null)
				_img[i] = null;
				
				
		// The music is freed through the player before its reference is dropped.
		music.freeMusic();
		music = null;
		mu = null;
		_finish = null;
		_obj = null;
		_sumo = null;
		
		for(byte i=0 ; i<NB_DECOR ; i++)
			_decor[i] = null;
	}
	
	// Game Init //
	//-----------//
	
	void GameInit()
	{
		// Creates every container the frame code touches, then loads the saved records. Image
		// slots stay null until the load states fill them.
		_rand = new Random();
		
		_keyMap = new byte[NB_KEY];
		
		_img = new Image2[NB_IMG];
		_yellow1 = new int[2];
		_yellow2 = new int[2];
		_finish = new Object(this,O_FINISH);
		_obj = new Object(this,O_OBJ);
		_sumo = new Object(this,O_SUMO);
		_decor = new Object[NB_DECOR];
		for(byte i=0 ; i<NB_DECOR ; i++)
			_decor[i] = new Object(this,O_DECOR);
		_highScores = new int[5][5];
		_names = new byte[5][15];
		_tmpLetter = new byte[3];
		_locked = new byte[5];
		
		music = new Sound();
		
		// Must follow creation of _highScores, _names and _locked, because loading writes into
		// them.
		Load_Records();
		
		// Start of the logo timing in the S_INTRO branch of paint.
		_begin = System.currentTimeMillis();
	}
	
	// Load Records //
	//--------------//
	
	void Load_Records()
	{
		RecordStore record;
		try
		{
			// Record layout: bytes 0..99 hold 25 scores as four decimal digits each (level*20 +
			// entry*4), 100..174 the names, 175 the music flag, 176 the language and 177..181 the
			// lock flags.
			byte[] data = new byte[182];
			for(byte i=0 ; i<5 ; i++)
			{
				for(byte j=0 ; j<5 ; j++)
					_highScores[i][j] = 50*(j+1);
				for(byte j=0 ; j<15 ; j++)
					_names[i][j] = 'z';
				// Defaults, kept if the store is empty or reading fails: ascending scores 50..250,
				// names "zzz", only level 0 unlocked, language -1 so the language menu opens
				// first, and music on.
				_locked[0] = 0;
				_locked[1] = 1;
				_locked[2] = 1;
				_locked[3] = 1;
				_locked[4] = 1;
				_lang = -1;
				_isMusic = 0;
			}
			// Opening with true creates the store on first run.
			record = RecordStore.openRecordStore("RacingRecord",true);
			// The first run adds the record and writes the defaults above into it with Save_Records.
			if(record.getNumRecords() > 0)
			{
				// Record 1 is the only record this code reads or writes.
				record.getRecord(1,data,0);
				for(byte i=0 ; i<5 ; i++)
				{
					for(byte j=0 ; j<5 ; j++)
						_highScores[i][j] = data[i*20 + j*4]*1000 + data[i*20 + j*4 + 1]*100 +
											data[i*20 + j*4 + 2]*10 + data[i*20 + j*4 + 3];
				}
				for(byte i=0 ; i<5 ; i++)
				{
					for(byte j=0 ; j<15 ; j++)
						_names[i][j] = data[100 + i*15 + j];
				}
				// Read after the scores and names, from the fixed offsets Save_Records writes to.
				_isMusic = data[175];
				_lang = data[176];
				for(byte i=0 ; i<5 ; i++)
					_locked[i] = data[177 + i];
			}
			else
			{
				// A new store gets a blank 182-byte record so that Save_Records, which only
				// updates an existing record 1, can write the defaults into it.
				record.addRecord(data,0,182);
				Save_Records();
			}
			record.closeRecordStore();
		}
		catch(Exception e){ }
		// Any exception leaves the defaults in place. The collection that follows runs in every
		// case.
		System.gc();
	}
	
	// New Object //
	//------------//
	
	void New_Object(int type)
	{
		// Revives at most one dead object of the type by setting it to O_INIT. If none is dead the
		// request is dropped, so at most NB_DECOR decor pairs, one obstacle and one sumo exist at
		// once.
		if(type == O_DECOR)
		{
			for(byte i=0 ; i<NB_DECOR ; i++)
			{
				if(_decor[i]._state == O_DEAD)
				{
					_decor[i]._state = O_INIT;
					break;
				}
			}
		}
		else if(type == O_OBJ)
		{
			if(_obj._state == O_DEAD)
				_obj._state = O_INIT;
		}
		else if(type == O_SUMO)
		{
			if(_sumo._state == O_DEAD)
				_sumo._state = O_INIT;
		}
	}
	
	// Reset Data //
	//------------//
	
	void Reset_Data()
	{
		// Puts every race variable back to its starting value. It runs from G_INIT before the
		// intro, after _level and _kart have been chosen in the menus.
		_score = 0;
		_enterScore = false;	_tmpScore = 0;
		_time = 0;
		_X = X_INIT;
		_Y = Y_INIT;
		_anim = 3;
		// The finish object starts alive, 33 rows into the road, and crossing it starts lap 1. The
		// race table only advances while this object is dead.
		_finish._posY = 33;
		_finish._state = O_MOVE;
		_roadX = 0;
		_curvX = 0;
		_curvWanted = 0;
		_speed = 0;
		_cptTurn = 0;
		_cptRace = 0;
		_cptBend = 0;
		// Two stripes start 50 rows apart, so a stripe is always on screen.
		_yellow1[0] = 10;
		_yellow2[0] = 60;
		_lap = 0;
		_bendLength = 0;
		_cptRoad = 0;
		_startX = ROAD_LEFT + 2;
		_startY = -20;
		_rebound = 0;
		_cptStart = 0;
		_roadTime = System.currentTimeMillis();
		_sec = System.currentTimeMillis();
		_cptObj = 0;
		_cptBoost = 0;
		_boost = 0;
		_position = 7;
		// Head starts, so the first decor appears after 40 of the 80 distance units and the first
		// sumo after SUMO_TIME minus 10 seconds.
		_cptDecor = 40;
		_cptLap = 0;
		_cptFinish = 0;
		_cptSumo = 10;
		_offRoad = false;
		_cptOff = 0;
		_shakeY = 0;
		_cptShake = 0;
		_obj._state = O_DEAD;
		_sumo._state = O_DEAD;
		for(byte i=0 ; i<NB_DECOR ; i++)
			_decor[i]._state = O_DEAD;
		// Starting offset of the background strip, matching the ranges each level wraps it to in
		// Update_Game.
		if(_level == JUNGLE || _level == MOUNTAIN)
			_scroll = 22;
		else if(_level == ICE)
			_scroll = 9;
		else
			_scroll = 0;
		
		// Race values per kart: kart 0 tops out at 100 with acceleration 2, kart 1 at 90 with 3,
		// kart 2 at 120 with 1. _weight reduces the drift in bends.
		if(_kart == 0)
		{
			_speedMax = 100;
			_acc = 2;
			_weight = 2;
		}
		else if(_kart == 1)
		{
			_speedMax = 90;
			_acc = 3;
			_weight = 1;
		}
		else
		{
			_speedMax = 120;
			_acc = 1;
			_weight = 2;
		}
	}
	
	// Reset Direction Keys //
	//----------------------//
	
	void Reset_Direction_Keys()
	{
		// Writing -1 marks these keys as released. keyUpdate clears them to 0 over the next two
		// frames, so a held key counts once until it is pressed again.
		_keyMap[KEY_UP] = -1;
		_keyMap[KEY_DOWN] = -1;
		_keyMap[KEY_LEFT] = -1;
		_keyMap[KEY_RIGHT] = -1;
		_keyMap[KEY_NUM2] = -1;
		_keyMap[KEY_NUM8] = -1;
		_keyMap[KEY_NUM4] = -1;
		_keyMap[KEY_NUM6] = -1;
	}

	// Save Records //
	//--------------//
	
	void Save_Records()
	{
		// Writes only when record 1 exists, which Load_Records ensures by creating it. Opening
		// without creation means a missing store makes this an exception, which is swallowed.
		RecordStore record;
		byte[] data = new byte[182];
		try
		{
			record = RecordStore.openRecordStore("RacingRecord",false);
			if(record.getNumRecords() > 0)
			{
				for(byte i=0 ; i<5 ; i++)
				{
					for(byte j=0 ; j<5 ; j++)
					{
						// Splits a score into four decimal digits. Example: 820 gives 0, 8, 2, 0,
						// matching the digit-by-digit decoding in Load_Records.
						byte c0 = (byte)(_highScores[i][j]/1000);
						byte c1 = (byte)((_highScores[i][j] - c0*1000)/100);
						byte c2 = (byte)((_highScores[i][j] - c0*1000 - c1*100)/10);
						byte c3 = (byte)(_highScores[i][j]%10);
						data[i*20 + j*4] = c0;
						data[i*20 + j*4 + 1] = c1;
						data[i*20 + j*4 + 2] = c2;
						data[i*20 + j*4 + 3] = c3;
					}
				}
				for(byte i=0 ; i<5 ; i++)
				{
					for(byte j=0 ; j<15 ; j++)
						data[100 + i*15 + j] = _names[i][j];
				}
				data[175] = _isMusic;
				data[176] = _lang;
				for(byte i=0 ; i<5 ; i++)
					data[177 + i] = _locked[i];
				// Overwrites the whole record, so every field is written each time, not only the
				// changed ones.
				record.setRecord(1,data,0,182);
			}
			record.closeRecordStore();
		}
		catch(Exception e){ }
		System.gc();
	}
	
	// Update_Game //
	//---------------//
	
	void Update_Game(Graphics g)
	{
		// Aging the key map first lets this frame see presses delivered since the previous frame
		// and clears consumed keys.
		keyUpdate();
		
		switch(_gameState)
		{
			// Initialization & end //
			//----------------------//
		
			case G_INIT:

				// The game state changes before Reset_Data, and control falls through so the first
				// intro frame is drawn in the same pass.
				_gameState = G_INTRO;
				Reset_Data();
				if(_isMusic == 0)
					music.startMusic(SND_ZIK);
				// NO BREAK !

			// Start //
			//-------//
				
			case G_INTRO:
				
				// Bounce of the start lights: they drop from -20 to 80 in steps of 10, then bounce
				// 80→60→80 in steps of 5 and 80→70→80 in steps of 2. The bounds are multiples of
				// each step, so the equality tests are always hit.
				if(_rebound == 0)
				{
					if(_startY < 80)
						_startY += 10;
					if(_startY == 80)
						_rebound++;
				}
				else if(_rebound == 1)
				{
					if(_startY > 60)
						_startY -= 5;
					if(_startY == 60)
						_rebound++;
				}
				else if(_rebound == 2)
				{
					if(_startY < 80)
						_startY += 5;
					if(_startY == 80)
						_rebound++;
				}
				else if(_rebound == 3)
				{
					if(_startY > 70)
						_startY -= 2;
					if(_startY == 70)
						_rebound++;
				}
				else if(_rebound == 4)
				{
					if(_startY < 80)
						_startY += 2;
					if(_startY == 80)
						_rebound++;
				}
				else
				{
					// After the bounce, 30 frames of countdown, which also drive the lamp changes
					// drawn in Draw_Game.
					_cptStart++;
					if(_cptStart >= 30)
						_gameState = G_PLAYING;	
				
				}
					
				Draw_Game(g);			
			
			break;
			
			// Gameplay //
			//----------//
			
			case G_PLAYING: 
			
				// Both soft keys are consumed so the pause menu does not act on the same press.
				if(_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_SOFT2] > 0)
				{
					_keyMap[KEY_SOFT1] = -1;	_keyMap[KEY_SOFT2] = -1;
					_gameState = G_PAUSE;	_curs = 0;
					if(_isMusic == 0)
						music.stopMusic(SND_ZIK);
					break;
				}

				// Left wins when both directions are held.
				if(_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0)
					_dir = DIR_LEFT;
				else if(_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0) 
					_dir = DIR_RIGHT;
				else
					_dir = NONE;				
							
				// Turn counter in -6..6. Reversing direction snaps it to 0 first, and releasing
				// the keys eases it back one step per frame.
				if(_dir == DIR_LEFT)
				{
					if(_cptTurn > 0)
						_cptTurn = 0;
					else if(_cptTurn > -6)
						_cptTurn--;
				}
				else if(_dir == DIR_RIGHT)
				{
					if(_cptTurn < 0)
						_cptTurn = 0;
					else if(_cptTurn < 6)
						_cptTurn++;
				}
				else
				{
					if(_cptTurn > 0)
						_cptTurn--;
					else if(_cptTurn < 0)
						_cptTurn++;
				}
				
				// Steering moves the road 2 units per frame against the kart's position.
				_roadX += _dir*2;
				
				// In a bend the road drifts: on even frames by the full _curvX, on odd frames by 2
				// - _weight toward the bend. Example: in a bend of 3 a kart with weight 1 drifts 3
				// + 1 = 4 units every two frames, and one with weight 2 drifts 3.
				if(_cptMain % 2 == 0)
					_roadX -= _curvX;
				else
				{
					if(_curvX > 0)
						_roadX -= 2 - _weight;
					else if(_curvX < 0)
						_roadX += 2 - _weight;
				}
				
				// Example: _roadX 20 puts the kart at 88 + 10 = 98.
				_X = X_INIT + (_roadX >> 1);
				
				// During a boost the kart rises up to 5 px, one per frame, then sinks back to
				// Y_INIT. This also moves the row used for the road edges.
				if(_cptBoost > 0 && _Y > Y_INIT - 5)
					_Y--;
				else if(_cptBoost == 0 && _Y < Y_INIT)
					_Y++;
				
				// A 5 px tolerance beyond either edge. Off road the top speed drops to 60 and the
				// sprite shakes by alternating _shakeY between 0 and 1.
				if(_X < _xLeft-5 || _X > _xRight+5)
				{
					_offRoad = true;
					_cptOff++;
					_speedMax = 60;
					_shakeY = (byte)(1 - _shakeY);
				}
				else
				{
					_offRoad = false;
					_cptOff = 0;
					if(_cptShake > 0)
						_shakeY = (byte)(1 - _shakeY);
					else
						_shakeY = 0;
					// Back on the road the top speed returns to 140 while boosting, otherwise to
					// the kart's own limit, which undoes the off-road cap.
					if(_cptBoost > 0)
						_speedMax = 140;
					else
					{
						if(_kart == 0)
							_speedMax = 100;
						else if(_kart == 1)
							_speedMax = 90;
						else if(_kart == 2)
							_speedMax = 120;
					}
				}
				
				// After 50 consecutive off-road frames the kart is put back in the centre with
				// speed and boost cleared, the boost's extra acceleration with it.
				if(_cptOff >= 50)
				{
					_X = X_INIT;
					_offRoad = false;
					_cptOff = 0;
					_shakeY = 0;
					if(_cptBoost > 0)
						_acc -= 2;
					_cptBoost = 0;
					_speed = 0;
					_roadX = 0;
				}

				
				// Maps _cptTurn -6..6 to frames 0..6 through an arithmetic shift. Example: -1 >> 1
				// is -1, giving frame 2.
				_anim = (byte)(3 + (_cptTurn >> 1));

				// The background scrolls opposite to steering, and the wrap points below match the
				// spacing of the copies drawn in Draw_Game.
				_scroll -= _dir*2;
				
				// Beach and desert wrap in -width..0. The other levels wrap in wider ranges,
				// drawing three copies 132 or 158 px apart.
				if(_level == BEACH)
				{
					if(_scroll > 0)
						_scroll = -187;
					else if(_scroll < -187)
						_scroll = 0;
				}
				else if(_level == DESERT)
				{
					if(_scroll > 0)
						_scroll = -189;
					else if(_scroll < -189)
						_scroll = 0;
				}
				else if(_level == MOUNTAIN || _level == JUNGLE)
				{
					if(_scroll < -88)
						_scroll = 44;
					else if(_scroll > 132)
						_scroll = 0;
				}
				else if(_level == ICE)
				{
					if(_scroll < -36)
						_scroll = 122;
					else if(_scroll > 158)
						_scroll = 0;
				}
				
				// Stripes move down faster the lower they already are and the faster the kart
				// goes. Example: at speed 90 a stripe at row 20 moves 4 + 3 = 7 rows.
				if(_speed > 0)
				{
					if(_yellow1[0] <= 5)
						_yellow1[0] += 1 + _speed/30;
					else if(_yellow1[0] <= 10)
						_yellow1[0] += 2 + _speed/30;
					else if(_yellow1[0] <= 22)
						_yellow1[0] += 4 + _speed/30;
					else if(_yellow1[0] <= 34)
						_yellow1[0] += 6 + _speed/30;
					else
						_yellow1[0] += 8 + _speed/30;
					if(_yellow2[0] <= 5)
						_yellow2[0] += 1 + _speed/30;
					else if(_yellow2[0] <= 10)
						_yellow2[0] += 2 + _speed/30;
					else if(_yellow2[0] <= 22)
						_yellow2[0] += 4 + _speed/30;
					else if(_yellow2[0] <= 34)
						_yellow2[0] += 6 + _speed/30;
					else
						_yellow2[0] += 8 + _speed/30;
				}
				// Stripe length grows with depth: 1 + start/3 rows.
				_yellow1[1] = 1 + _yellow1[0]/3;
				_yellow2[1] = 1 + _yellow2[0]/3;
				
				// A stripe past the bottom, with a margin that grows with speed, restarts at the
				// top with length 1.
				if(_yellow1[0] > 54 + _speed/20)
				{
					_yellow1[0] = 0;
					_yellow1[1] = 1;
				}
				if(_yellow2[0] > 54 + _speed/20)
				{
					_yellow2[0] = 0;
					_yellow2[1] = 1;
				}
				
				// Decors
				_cptDecor += _speed/10;
				// Spawning is tied to distance: at speed 100 the counter gains 10 per frame, so a
				// decor pair is requested every 8 frames and an obstacle every 31.
				if(_cptDecor >= 80)
				{
					New_Object(O_DECOR);
					_cptDecor = 0;
				}
				
				_cptObj += _speed/10;
				if(_cptObj > 300)
				{
					New_Object(O_OBJ);
					_cptObj = 0;
				}
				
				// _cptSumo counts seconds, and only while no sumo is on the road.
				if(_cptSumo >= SUMO_TIME[_level])
				{
					New_Object(O_SUMO);
					_cptSumo = 0;
				}
				
				// Update decors positions
				if(_obj._state <= O_MOVE)
					_obj.Update();
				if(_finish._state <= O_MOVE)
					_finish.Update();
				if(_sumo._state <= O_MOVE)
					_sumo.Update();
				// Decor objects are updated whatever their state, unlike the objects above.
				for(byte i=0 ; i<NB_DECOR ; i++)
					_decor[i].Update();
					
				// Hit holes, oil and boosts
				if(_obj._state == O_MOVE && _obj._zoom == 4 && 
						_X + K_WIDTH_2 >= _obj._posX && _X - K_WIDTH_2 <= _obj._posX + OBJ_WIDTH[_obj._nb])
				{
					// Obstacles only hit at _zoom 4 and when the kart's 50 px width overlaps the
					// obstacle's. Type 2 adds a boost charge, the others stop the kart dead and
					// shake it. The object dies either way, so each one hits once.
					if(_obj._nb == 2)
						_boost++;
					else
					{
						_speed = 0;
						_cptShake = 1;
					}
					_obj._state = O_DEAD;
				}
				
				// Hit sumos
				if(_sumo._state == O_MOVE && _sumo._zoom >= 3 &&
						_X + K_WIDTH_2 >= _sumo._posX && _X - K_WIDTH_2 <= _sumo._posX + SUMO_WIDTH &&
						_sumo._posY + ROAD_Y >= _Y - K_HEIGHT/2)
				{
					// A sumo whose bottom lies more than 5 px below the kart's is treated as a
					// head-on hit: it costs 50 speed and pushes the sumo up 5 rows. Otherwise it
					// is a side hit.
					if(_sumo._posY + ROAD_Y > _Y + 5)
					{
						_speed -= 50;
						if(_speed < 0)
							_speed = 0;
						_sumo._posY -= 5;
					}
					else
					{
						// Side hits cost 20 speed and push kart and sumo 10 px apart, away from
						// whichever side the sumo's centre is on.
						if(_sumo._posX + SUMO_WIDTH/2 <= _X)
						{
							_speed -= 20;
							if(_speed < 0)
								_speed = 0;
							_sumo._posX -= 10;
							_X += 10;
						}
						else
						{
							_speed -= 20;
							if(_speed < 0)
								_speed = 0;
							_sumo._posX += 10;
							_X -= 10;
						}
					}
				}
				
				// Finish
				if(_finish._state == O_MOVE && _cptLap == 0 && _finish._posY + ROAD_Y >= _Y)
				{
					// _cptLap at 0 is required, and crossing resets the race table and distance,
					// so one crossing counts one lap. The first crossing, at the start line, makes
					// the lap 1, and crossing when the lap would exceed NB_LAP starts the finish
					// countdown.
					_lap++;
					_cptLap = 1;
					_cptRoad = 0;
					_cptRace = 0;
					_cptBend = 0;
					if(_lap > NB_LAP)
						_cptFinish = 1;
				}

				// Car speed
				if(_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
				{
					// Braking removes twice the acceleration per frame, floored at 0.
					_speed -= _acc*2;
					if(_speed < 0)
						_speed = 0;
				}
				else if(_keyMap[KEY_NUM5] > 0 && _boost > 0 && _cptBoost == 0) // boost
				{
					// Boosting spends a charge only when no boost is running. It adds 2 to the
					// acceleration, which is taken back when the boost ends or the kart is reset.
					_boost--;
					_acc += 2;
					_cptBoost = 1;
				}
				else
				{
					if(_speed < _speedMax)
						_speed += _acc;
				}
				// Above the limit the kart slows by its acceleration per frame. Example: kart 0
				// going off road at 100 falls to the cap of 60 in 20 frames.
				if(_speed > _speedMax)
					_speed -= _acc;
				
				// Curv
				if(_curvX < _curvWanted && _cptMain % 2 == 0)
					_curvX++;
				// One step every other frame. Example: easing from 0 to a bend of 3 takes 6
				// frames.
				if(_curvX > _curvWanted && _cptMain % 2 == 0)
					_curvX--;

				// Road
				if(System.currentTimeMillis() - _roadTime >= 1000)
				{
					// Distance advances once per second by speed/10. Example: at 100 km/h, 10
					// units a second, so the first level-0 bend, at 70, starts after 7 seconds.
					_cptRace += _speed/10;
					_roadTime = System.currentTimeMillis();
					
					// The next triple only starts once the start or finish object is dead. Bend
					// length and strength come from its second and third entries.
					if(_cptRace >= _race[_level][_cptRoad*3] && _finish._state == O_DEAD)
					{
						// Strength 0 ends the table and revives the finish line. _cptRoad stays
						// there until the lap crossing resets it.
						if(_race[_level][_cptRoad*3 + 2] == 0)
							_finish._state = O_INIT;
						else
						{
							_bendLength = _race[_level][_cptRoad*3 + 1];
							_curvWanted = (byte)_race[_level][_cptRoad*3 + 2];
							_cptBend = 0;
							_cptRoad++;
						}
					}
					// The bend uses the same speed/10 units as distance. When it ends, _curvWanted
					// returns to 0 and the road eases straight.
					if(_bendLength > 0)
					{
						_cptBend += _speed/10;
						// The bend ends once its counter reaches the bend length.
						if(_cptBend >= _bendLength)
						{
							_curvWanted = 0;
							_bendLength = 0;
						}
					}
				}

				// Start lights leave the screen
				if(_startY > -30)
				{
					// Takes 11 frames from 80 to -30. The check stops further movement, so the
					// lights stay off screen for the rest of the race.
					_startY -= 10;
					_startX += 8;
				}
				
				if(System.currentTimeMillis() - _sec >= 1000)
				{
					// One race second per 1000 ms of clock time. Resetting _sec to now drops any
					// excess, so slow frames make the count lag behind.
					_time++;
					_sec = System.currentTimeMillis();
					
					// Update sumo time
					if(_sumo._state == O_DEAD)
					{
						_cptSumo++;
						// rand is 0..5. At 100 km/h and above, one roll in six adds an extra
						// second. At 120 km/h and above the second test also catches a roll of 1,
						// so two in six add one, bringing sumos sooner.
						int rand = Abs(_rand.nextInt()%6);
						if(_speed >= 100 && rand < 1)
							_cptSumo++;
						else if(_speed >= 120 && rand < 2)
							_cptSumo++;
					}
				}

				if(_cptBoost > 0)
				{
					// A boost lasts 50 frames, then its extra acceleration is removed.
					_cptBoost++;
					if(_cptBoost > 50)
					{
						_cptBoost = 0;
						_acc -= 2;
					}
				}
				
				if(_cptShake > 0)
				{
					_cptShake++;
					if(_cptShake > 10)
						_cptShake = 0;
				}
				
				if(_cptLap > 0)
				{
					// The lap banner shows and crossings are ignored for 20 frames.
					_cptLap++;
					if(_cptLap > 20)
						_cptLap = 0;
				}
				
				if(_cptFinish > 0)
				{
					// 15 frames after the final crossing the race ends. Only a position of 0 leads
					// to the win picture, loaded at that moment.
					_cptFinish++;
					if(_cptFinish > 15)
					{
						if(_position == 0) // win
						{
							_gameState = G_WIN;
							_img[WIN] = new Image2("/gfx/girls_racing_win.png",1,1,true);
						}
						else
						{
							_gameState = G_END;
							// Example: a race of 180 s scores 820, and races past 1000 s score 0.
							_score = 1000 - _time;
							if(_score < 0)
								_score = 0;
							_tmpScore = 0;
						}
					}
				}

				Draw_Game(g);
						
			break;
			
			// Pause //
			//-------//
				
			case G_PAUSE:
			
				// Pause box, with the two choices at y 100 and 120.
				g.setColor(0xff70bc85);
				g.fillRect(5,40,SCR_W - 10,SCR_H - 80);
				g.setColor(0xffffffff);
				g.fillRect(10,45,SCR_W - 20,SCR_H - 90);
				mu.print(g,60,60,20,Graphics.LEFT);
				mu.print(g,60,100,21,Graphics.LEFT);
				mu.print(g,60,120,22,Graphics.LEFT);
				
				if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0 ||
					_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
				{
					Reset_Direction_Keys();
					// Two choices only, so up or down flips between 0 (resume) and 1 (quit to
					// menu).
					_curs = (byte)(1 - _curs);
				}
				
				// The cursor sits 8 px above each choice and uses the same 0..7 counter as the
				// menus.
				_img[CURSOR].drawFrame(g,12,92 + 20*_curs,_cptCurs/2,Graphics.TOP | Graphics.LEFT);
				
				if(++_cptCurs > 7)
					_cptCurs = 0;
					
				if(_keyMap[KEY_NUM5] > 0 ||  _keyMap[KEY_OK] > 0 || _keyMap[KEY_SOFT1] > 0)
				{
					_keyMap[KEY_NUM5] = -1;	_keyMap[KEY_OK] = -1;	_keyMap[KEY_SOFT1] = -1;
					// Resuming restarts the track that pausing stopped. Quitting goes through
					// S_LOAD_MENU, which frees the level images.
					if(_curs == 0)
					{
						_gameState = G_PLAYING;
						if(_isMusic == 0)
							music.startMusic(SND_ZIK);
					}
					else
					{
						_mainState = S_LOAD_MENU;
						_cptLoad = 0;
					}
				}
				
			break;
			
			// Game over //
			//-----------//

			case G_END:
			
				// Stopped every frame while on this screen.
				if(_isMusic == 0)
					music.stopMusic(SND_ZIK);
			
				g.setColor(0xff70bc85);
				g.fillRect(20,40,SCR_W - 40,SCR_H - 80);
				g.setColor(0xffffffff);
				g.fillRect(25,45,SCR_W - 50,SCR_H - 90);
				
				mu.print(g,0,55,40,Graphics.VCENTER);
				Draw_Time(g,_time,70,75);
				mu.print(g,0,110,24,Graphics.VCENTER);
				mu.print(g,75,123,""+_tmpScore);
				
				
				// Counts the shown score up 20 per frame, then sets the exact value. Example: 830
				// shows 0, 20, …, 820, then 830.
				if(_tmpScore <= _score - 20)
					_tmpScore += 20;
				else
					_tmpScore = _score;
					
				if(_tmpScore == _score)
				{
					if(_keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0 || _keyMap[KEY_SOFT1] > 0)
					{
						_keyMap[KEY_NUM5] = -1;	_keyMap[KEY_OK] = -1;	_keyMap[KEY_SOFT1] = -1;
						_mainState = S_LOAD_MENU;	_cptLoad = 0;
						// Beating any of the five entries of this level's table makes S_LOAD_MENU
						// open name entry.
						for(int i=0 ; i<5 ; i++)
						{
							if(_score > _highScores[_level][i])
							{
								_enterScore = true;
								break;
							}
						}
					}
				}
								
			break;
			
			// You won //
			//---------//
			
			case G_WIN:
			
				// Full-screen picture loaded when the race was won.
				_img[WIN].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
				
				if(_keyMap[KEY_NUM5] > 0 ||  _keyMap[KEY_OK] > 0 || _keyMap[KEY_SOFT1] > 0)
				{
					_keyMap[KEY_NUM5] = -1;	_keyMap[KEY_OK] = -1;	_keyMap[KEY_SOFT1] = -1;
					_gameState = G_END;
					_score = 1000 - _time;
					if(_score < 0)
						_score = 0;
					_tmpScore = 0;
					// A win unlocks the next level. The last level has no successor.
					if(_level < 4)
						_locked[_level + 1] = 0;
				}
			
			break;
		}
	}
	
	// Update_Menu //
	//---------------//
	
	void Update_Menu(Graphics g)
	{
		// Update_Menu runs only when paint is in S_MENU, so the key map is aged here as well.
		keyUpdate();
		
		// Confirm (left soft key, 5 or select) and back (right soft key) are read once, consumed
		// and kept as flags for the menu branch below.
		_ok = false;
		_back = false;
		if(_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0)
		{
			_keyMap[KEY_SOFT1] = -1;
			_keyMap[KEY_NUM5] = -1;
			_keyMap[KEY_OK] = -1;
			_ok = true;
		}
		else if(_keyMap[KEY_SOFT2] > 0)
		{
			_keyMap[KEY_SOFT2] = -1;
			_back = true;
		}

		// The menu background is drawn first, so every menu page draws over it.
		_img[MENU].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
			
		switch(_menuState)
		{
			// Main Menu //
			//-----------//
			
			case M_MAIN:
			
				// Six entries, wrapping from 0 to 5 and back. Reading the key consumes it, so one
				// press moves one entry.
				if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) // Prev. entry
				{
					_keyMap[KEY_UP] = -1;
					_keyMap[KEY_NUM2] = -1;
					_curs--;
					if(_curs < 0)
						_curs = 5;
				}
				else if(_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) // Next entry
				{
					_keyMap[KEY_DOWN] = -1;
					_keyMap[KEY_NUM8] = -1;
					_curs++;
					if(_curs > 5)
						_curs = 0;
				}
					
					
				// Draw choices
				for(byte i=0 ; i<6 ; i++)
				{
					// The six entries sit 20 px apart from y 85, and the cursor below is drawn 8
					// px higher for the same entry.
					mu.print(g,45,85 + 20*i,i,Graphics.TOP | Graphics.LEFT);
				}
				
				switch(_curs)
				{
					case 0: 
						if(_ok)
						{
							_menuState = M_CHOOSE_RACE;
							_level = 0;
							_levelMove = false;
							_levelX = LEVEL_X_INIT;
						}
					break;
					case 1: 
						if(_ok)
						{
							_menuState = M_HELP;
							_help = 0;
						}
					break;
					case 2:
						if(_ok)
						{
							_menuState = M_OPTIONS;
							_curs = 0;
						}
					break;
					case 3:
						if(_ok)
						{
							_menuState = M_SCORES;
							_levelScore = 0;
						}
					break;
					case 4:
						if(_ok)
							_menuState = M_CREDITS;
					break;
					case 5:
						if(_ok)
							_mainState = S_EXIT;
					break;
				}
				
				g.setClip(0,0,SCR_W,SCR_H);
				_img[CURSOR].drawFrame(g,1,77 + 20*_curs,_cptCurs/2,Graphics.TOP | Graphics.LEFT);
				if(++_cptCurs > 7)
				_cptCurs = 0;
				
			break;
				
			// Help menu //
			//-----------//
				
			case M_HELP:
					
			    mu.print(g,BACK_X[_lang],BACK_Y,6);
				
				// Two help pages. Confirm moves from page 0 to page 1, and from page 1 back to the
				// main menu.
				if(_help == 0)
				{
					for(byte i=0 ; i<3 ; i++)
						mu.print(g,0,95 + i*25,43 + i,Graphics.VCENTER);
				}
				else
				{
					mu.print(g,0,75,46,Graphics.VCENTER);
					for(byte i=0 ; i<4 ; i++)
						mu.print(g,0,100 + i*20,47 + i,Graphics.VCENTER);
				}
				
				if(_back)
				{
					_menuState = M_MAIN;
					_curs = 0;
					break;
				}
				
				if(_ok)
				{
					if(_help < 1)
						_help++;
					else
					{
						_menuState = M_MAIN;
						_curs = 0;
					}
				}
				
			break;
			
			// High Scores menu //
			//------------------//
			
			case M_SCORES:
				
				mu.print(g,BACK_X[_lang],BACK_Y,6);
				
				// Title of the level whose scores are shown. Confirm cycles through the five
				// levels.
				mu.print(g,10,80,30 + _levelScore,Graphics.TOP | Graphics.LEFT);
				
				// Entries are stored lowest first, and entry i is drawn at y 175 - 17*i, so the
				// best score appears at the top.
				for(byte i=0 ; i<5 ; i++)
					mu.printValue(g,80,175 - 17*i,_highScores[_levelScore][i]);

				for(byte i=0 ; i<5 ; i++)
				{
					// Letters are stored as 'a' plus an index, so subtracting 'a' gives the font
					// frame.
					_img[FONT_1].drawFrame(g,10,175 - 17*i,_names[_levelScore][i*3] - 'a');
					_img[FONT_1].drawFrame(g,20,175 - 17*i,_names[_levelScore][i*3+1] - 'a');
					_img[FONT_1].drawFrame(g,30,175 - 17*i,_names[_levelScore][i*3+2] - 'a');
				}
					
				if(_ok)
				{
					if(++_levelScore > 4)
						_levelScore = 0;
				}
				else if(_back)
				{
					_menuState = M_MAIN;
					_curs = 0;
				}
			
			break;
				
			// Options & Languages menu //
			//--------------------------//
			
			case M_OPTIONS:
				
			    mu.print(g,BACK_X[_lang],BACK_Y,6);
				
				mu.print(g,45,90,7,Graphics.TOP | Graphics.LEFT);
				// The music line's label depends on the flag, 9 for on and 10 for off.
				mu.print(g,45,110,9+_isMusic,Graphics.TOP | Graphics.LEFT);
				mu.print(g,45,140,41,Graphics.TOP | Graphics.LEFT);

				if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0 ||
					_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
				{
					Reset_Direction_Keys();
					// Two items, music and language, 30 px apart, so up or down flips the cursor.
					_curs = (byte)(1 - _curs);
				}
				
				g.setClip(0,0,SCR_W,SCR_H);				
				_img[CURSOR].drawFrame(g,1,102 + 30*_curs,_cptCurs/2,Graphics.TOP | Graphics.LEFT);
				_cptCurs++;
				if(_cptCurs > 7)
					_cptCurs = 0;
			
				if(_ok)
				{
					// Confirm on item 0 toggles music and on item 1 opens the language screen. The
					// choice is saved only when Save_Records next runs.
					if(_curs == 0)
						_isMusic = (byte)(1-_isMusic);
					else
						_menuState = M_CHOOSE_LANG;
				}
				else if(_back)
				{
					_menuState = M_MAIN;
					_curs = 0;
				}
				
		    break;	
		 
			// Credits menu //
			//--------------//
		 
			case M_CREDITS:
			
				mu.print(g,BACK_X[_lang],BACK_Y,6);
			
				// Nine credit lines, 15 px apart from y 55.
				for(byte i=0 ; i<9 ; i++)
					mu.print(g,10,55 + 15*i,11+i,Graphics.TOP | Graphics.LEFT);
				
				if(_ok || _back)
				{
					_menuState = M_MAIN;
					_curs = 0;
				}
			
			break;
			
			// Enter a name for the highscores //
			//---------------------------------//
			
			case M_ENTER_SCORE:
			
				// Blink counter. The letter being edited shows when _cptLetter % 10 < 5.
				_cptLetter++;
			
				mu.print(g,0,95,25,Graphics.VCENTER);
				
				if(_keyMap[KEY_NUM8] > 0 || _keyMap[KEY_DOWN] > 0)
				{
					_keyMap[KEY_NUM8] = -1;					_keyMap[KEY_DOWN] = -1;
					// Letters wrap in 0..25 in both directions.
					_tmpLetter[_nbLetter]++;
					if(_tmpLetter[_nbLetter] > 25)
						_tmpLetter[_nbLetter] = 0;
				}
				else if(_keyMap[KEY_NUM2] > 0 || _keyMap[KEY_UP] > 0) 
				{
					_keyMap[KEY_NUM2] = -1;					_keyMap[KEY_UP] = -1;
					_tmpLetter[_nbLetter]--;
					if(_tmpLetter[_nbLetter] < 0)
						_tmpLetter[_nbLetter] = 25;
				}
				
				else if(_ok)
				{
					_ok = false;
					
					// Confirm moves to the next letter, and after the third it stores the entry.
					if(_nbLetter >= 2)
					{
						// place ends as the last entry the score equals or beats. Example: table
						// 50,100,150,200,250 and score 120 give place 1.
						int place = 0;
						for(byte j=0 ; j<5 ; j++)
						{
							if(_score >= _highScores[_levelScore][j])
							{
								place = j;
							}
						}
						
						// Entries below place move down one step and the lowest is dropped. In the
						// example entry 0 becomes 100, leaving 100,120,150,200,250 after the
						// insert.
						if(place > 0)
						{
							for(byte j=0 ; j<place ; j++)
							{
								_highScores[_levelScore][j] = _highScores[_levelScore][j+1];
								_names[_levelScore][j*3] = _names[_levelScore][j*3 + 3];
								_names[_levelScore][j*3 + 1] = _names[_levelScore][j*3 + 4];
								_names[_levelScore][j*3 + 2] = _names[_levelScore][j*3 + 5];
							}
						}
						
						_highScores[_levelScore][place] = _score;
						_names[_levelScore][place*3] = (byte)(_tmpLetter[0] + 'a');
						_names[_levelScore][place*3 + 1] = (byte)(_tmpLetter[1] + 'a');
						_names[_levelScore][place*3 + 2] = (byte)(_tmpLetter[2] + 'a');
						
						_menuState = M_SCORES;
						// After saving, the scores page opens on the level just raced, since
						// S_LOAD_MENU set _levelScore to it.
						Save_Records();
					}
					else
						_nbLetter++;
				}
				
				// Confirmed letters show steadily while the current one blinks, at x 65, 79 and
				// 93.
				if(_nbLetter == 0)
				{
					if(_cptLetter % 10 < 5)
						_img[FONT_1].drawFrame(g,65,130,_tmpLetter[0]);
				}
				else if(_nbLetter == 1)
				{
					_img[FONT_1].drawFrame(g,65,130,_tmpLetter[0]);
					if(_cptLetter % 10 < 5)
						_img[FONT_1].drawFrame(g,79,130,_tmpLetter[1]);
				}
				else
				{
					_img[FONT_1].drawFrame(g,65,130,_tmpLetter[0]);
					_img[FONT_1].drawFrame(g,79,130,_tmpLetter[1]);
					if(_cptLetter % 10 < 5)
						_img[FONT_1].drawFrame(g,93,130,_tmpLetter[2]);
				}
				
				_cptLetter++;
			
			break;
			
			// Choose level //
			//--------------//
			
			case M_CHOOSE_RACE:
			
				// Banner frame _level at the carousel position. Text 30 + _level is the level's
				// name.
				_img[BANDEAU].drawFrame(g,_levelX,170,_level,Graphics.TOP | Graphics.LEFT);

				mu.print(g,0,60,30+_level,Graphics.VCENTER);
				
				Draw_Arrows(g);
				
				// Locked levels show one message and open levels another. Confirm is accepted only
				// on an open level.
				if(_locked[_level] == 1)
					mu.print(g,0,111,42,Graphics.VCENTER);
				else
					mu.print(g,0,111,51,Graphics.VCENTER);
					
				// Look for Left or Right action 
				if(!_levelMove && (_keyMap[KEY_NUM4] > 0 || _keyMap[KEY_LEFT] > 0))
				{
					_levelMove = true;
					_menuDir = DIR_LEFT;
					_cptArrowLeft = 1;
				}
				else if(!_levelMove && (_keyMap[KEY_NUM6] > 0 || _keyMap[KEY_RIGHT] > 0))
				{
					_levelMove = true;
					_menuDir = DIR_RIGHT;
					_cptArrowRight = 1;
				}
				else if(!_levelMove)
					_menuDir = NONE;
				
				// The direction keys are marked released every frame, so the slide starts from a
				// single press.
				Reset_Direction_Keys();
					
				if(_menuDir == DIR_LEFT) // Left	
				{
					// The banner leaves one side and re-enters from the other. Example going left:
					// 12, -8, … -168, then 192 with the level changed, then down to 12 after 18
					// frames, where input is accepted again.
					_levelX -= 20;
					if(_levelX < -148)
					{
						_levelX = 192;
						_level--;
						if(_level < 0)
							_level = 4;
					}
					if(_levelX == LEVEL_X_INIT)
						_levelMove = false;
				}
				else if(_menuDir == DIR_RIGHT) // Right
				{
					_levelX += 20;
					if(_levelX > 192)
					{
						_levelX = -148;
						_level++;
						if(_level > 4)
							_level = 0;
					}
					if(_levelX == LEVEL_X_INIT)
						_levelMove = false;
				}
				
				// Starting from the kart screen leads to S_LOAD_GAME with _level and _kart as
				// chosen.
				if(_ok && _locked[_level] == 0)
				{
					_menuState = M_CHOOSE_KART;
					_kartMove = false;
					_kartX = KART_X_INIT;
				}
				
				if(_back)
				{
					_menuState = M_MAIN;
					break;
				}
				
			break;
			
			// Choose Kart //
			//-------------//
			
			case M_CHOOSE_KART: 
			
				// Draw Karts
				_img[KARTS].drawFrame(g,_kartX,70,_kart,Graphics.TOP | Graphics.LEFT);
				Draw_Arrows(g);

				for(byte i=0 ; i<3 ; i++)
				{
					mu.print(g,2,160 + 16*i,35+i,Graphics.TOP | Graphics.LEFT);
					
					for(byte j=0 ; j<5 ; j++)
						_img[STARS].drawFrame(g,92 + 17*j,160 + 16*i,1,Graphics.TOP | Graphics.LEFT);
				}
				
				// Grey stars are drawn first and the kart's SPEED, ACC and WEIGHT counts are
				// overdrawn as lit stars.
				for(byte i=0 ; i<SPEED[_kart] ; i++)
					_img[STARS].drawFrame(g,92 + 17*i,160,0,Graphics.TOP | Graphics.LEFT);
					
				for(byte i=0 ; i<ACC[_kart] ; i++)
					_img[STARS].drawFrame(g,92 + 17*i,176,0,Graphics.TOP | Graphics.LEFT);

				for(byte i=0 ; i<WEIGHT[_kart] ; i++)
					_img[STARS].drawFrame(g,92 + 17*i,192,0,Graphics.TOP | Graphics.LEFT);				
			
				// Look for Left or Right action
				if(!_kartMove && (_keyMap[KEY_NUM4] > 0 || _keyMap[KEY_LEFT] > 0))
				{
					_kartMove = true;
					_menuDir = DIR_LEFT;
					_cptArrowLeft = 1;
				}
				else if(!_kartMove && (_keyMap[KEY_NUM6] > 0 || _keyMap[KEY_RIGHT] > 0))
				{
					_kartMove = true;
					_menuDir = DIR_RIGHT;
					_cptArrowRight = 1;
				}
				else if(!_kartMove)
					_menuDir = 0;
				
				if(_menuDir == DIR_LEFT)
				{
					// Like the level carousel: from 32 it leaves past -88, re-enters at 172 with
					// the kart changed, and returns to 32 after 14 frames.
					_kartX -= 20;
					if(_kartX < -SCR_W/2)
					{
						_kartX = 172;
						_kart--;
						if(_kart < 0)
							_kart = 2;
					}
					if(_kartX == KART_X_INIT)
						_kartMove = false;
				}
				else if(_menuDir == DIR_RIGHT)
				{
					_kartX += 20;
					if(_kartX > 172)
					{
						_kartX = -SCR_W/2;
						_kart++;
						if(_kart > 2)
							_kart = 0;
					}
					if(_kartX == KART_X_INIT)
						_kartMove = false;
				}
				
				if(_ok)
				{
					_mainState = S_LOAD_GAME;
					_cptLoad = 0;
				}
				
				if(_back)
				{
					_menuState = M_CHOOSE_RACE;
					_levelMove = false;
					_levelX = LEVEL_X_INIT;
				}
				
			break;
			
			// Choose's language //
			//-------------------//
			
			case M_CHOOSE_LANG:
			
				if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0)
				{
					// Six languages in two columns of three. Up and down step through 0..5 with
					// wraparound.
					_lang--;
					if(_lang < 0)
						_lang = 5;
				}
				else if(_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
				{
					_lang++;
					if(_lang > 5)
						_lang = 0;
				}
				else if(_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0)
				{
					// Left and right jump ±3 between the columns, wrapping within 0..5.
					_lang += 3;
					if(_lang > 5)
						_lang -= 6;
				}
				else if(_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0)
				{
					_lang -= 3;
					if(_lang < 0)
						_lang += 6;
				}
				
				Reset_Direction_Keys();
				
				for(byte i=0 ; i<6 ; i++)
				{
					// Language i is drawn at column i/3 and row i%3. Flag frame i*2 marks the
					// selected one and frame i*2+1 the others.
					if(_lang == i)	
						_img[FLAGS].drawFrame(g,42 + (i/3)*90,80+(i%3)*45,i*2,Graphics.TOP | Graphics.LEFT);
					else
						_img[FLAGS].drawFrame(g,42 + (i/3)*90,80+(i%3)*45,1+i*2,Graphics.TOP | Graphics.LEFT);
				}
				
				g.setClip(0,0,SCR_W,SCR_H);
				_img[CURSOR].drawFrame(g,0 + (_lang/3)*90,78 + (_lang%3)*45,_cptCurs/2,Graphics.TOP | Graphics.LEFT);
				if(++_cptCurs > 7)
					_cptCurs = 0;

				// mu is null only when no language was set yet, on first run, so that case goes on
				// to the main menu and a change from the options screen goes back to options. The
				// text output is rebuilt in both cases.
				if(_ok || _back)
				{
					if(mu != null)
					{
						mu = null;
						_menuState = M_OPTIONS;
					}
					else
						_menuState = M_MAIN;
					mu = new MultiOutPut(SCR_W, SCR_H, 1, -1, _lang);
				}
						
			break;
		}
		
	}
	
	// ****************************************************************************** //
	// *                                 GAME ENGINE                                * //
	// ****************************************************************************** //
	
	// Vibrate //
	//---------//
	
	void Vibrate(int time, int freq)
	{
	}
	
    /**
     * When the canvas is hidden, the game saves and shuts down completely instead of pausing,
     * unless it has already done so on leaving through the menu's Exit.
     */
    protected void hideNotify() 
    {
		// When the run loop is already ending it saves and exits itself, so this returns early.
		if(_mainState == S_EXIT)
			return;
		Save_Records();
		GameExit();
		System.gc();
		midlet.destroyApp(false);
    }
    
    protected void keyPressed(int keyCode)
    {
    	// A press sets the slot to 1. keyUpdate raises it each frame up to 20, and handlers treat
    	// any positive value as pressed.
    	switch(keyCode)
    	{
    		// Device direction, select and soft key codes
    		case 1: _keyMap[KEY_UP] = 1;		break;
    		case 2: _keyMap[KEY_LEFT] = 1;		break;
    		case 5: _keyMap[KEY_RIGHT] = 1;	break;
    		case 6: _keyMap[KEY_DOWN] = 1;		break;
    		case 20: _keyMap[KEY_OK] = 1;		break;
    		case 21: _keyMap[KEY_SOFT1] = 1;	break;
    		case 22: _keyMap[KEY_SOFT2] = 1;	break;
    		case Canvas.KEY_POUND: _keyMap[KEY_POUND] = 1;	break;
    		case Canvas.KEY_STAR: _keyMap[KEY_STAR] = 1;	break;
    		case Canvas.KEY_NUM0: _keyMap[KEY_NUM0] = 1;	break;
    		case Canvas.KEY_NUM1: _keyMap[KEY_NUM1] = 1;	break;
    		case Canvas.KEY_NUM2: _keyMap[KEY_NUM2] = 1;	break;
    		case Canvas.KEY_NUM3: _keyMap[KEY_NUM3] = 1;	break;
    		case Canvas.KEY_NUM4: _keyMap[KEY_NUM4] = 1;	break;
    		case Canvas.KEY_NUM5: _keyMap[KEY_NUM5] = 1;	break;
    		case Canvas.KEY_NUM6: _keyMap[KEY_NUM6] = 1;	break;
    		case Canvas.KEY_NUM7: _keyMap[KEY_NUM7] = 1;	break;
    		case Canvas.KEY_NUM8: _keyMap[KEY_NUM8] = 1;	break;
    		case Canvas.KEY_NUM9: _keyMap[KEY_NUM9] = 1;	break;
    	}
    }
    
    protected void keyReleased(int keyCode)
    {
    	switch(keyCode)
    	{
    		// Device direction, select and soft key codes
    		case 1: _keyMap[KEY_UP] = -1;		break;
    		case 2: _keyMap[KEY_LEFT] = -1;	break;
    		case 5: _keyMap[KEY_RIGHT] = -1;	break;
    		case 6: _keyMap[KEY_DOWN] = -1;	break;
    		case 20: _keyMap[KEY_OK] = -1;		break;
    		case 21: _keyMap[KEY_SOFT1] = -1;	break;
    		case 22: _keyMap[KEY_SOFT2] = -1;	break;
    		case Canvas.KEY_POUND: _keyMap[KEY_POUND] = -1;	break;
    		case Canvas.KEY_STAR: _keyMap[KEY_STAR] = -1;	break;
    		case Canvas.KEY_NUM0: _keyMap[KEY_NUM0] = -1;	break;
    		case Canvas.KEY_NUM1: _keyMap[KEY_NUM1] = -1;	break;
    		case Canvas.KEY_NUM2:_keyMap[KEY_NUM2] = -1;	break;
    		case Canvas.KEY_NUM3: _keyMap[KEY_NUM3] = -1;	break;
    		case Canvas.KEY_NUM4: _keyMap[KEY_NUM4] = -1;	break;
    		case Canvas.KEY_NUM5: _keyMap[KEY_NUM5] = -1;	break;
    		case Canvas.KEY_NUM6: _keyMap[KEY_NUM6] = -1;	break;
    		case Canvas.KEY_NUM7: _keyMap[KEY_NUM7] = -1;	break;
    		case Canvas.KEY_NUM8: _keyMap[KEY_NUM8] = -1;	break;
    		case Canvas.KEY_NUM9: _keyMap[KEY_NUM9] = -1;	break;
    	}
    }
    
    /**
     * Ages every slot: pressed values 1..19 go up by one and stop at 20, a released -1 becomes -2
     * and then 0. A slot a handler set to -1 goes the same way, so the key reads as not pressed
     * until a new press event sets 1.
     */
    void keyUpdate()
    {
    	for(byte i=0 ; i<NB_KEY ; i++)
    	{
    		if(_keyMap[i] > 0 && _keyMap[i] < 20)
    			_keyMap[i]++;
    		else if(_keyMap[i] == -1)
    			_keyMap[i] = -2;
    		else if(_keyMap[i] == -2)
    			_keyMap[i] = 0;
    	}
    }
    
    /**
     * _ok and _back are the confirm and back flags set at the start of Update_Menu.
     */
    boolean _paint = false, _ok, _back;
    
    public void paint(Graphics g)
    {
        // A paint entered while another is still running returns without drawing, so state is not
        // advanced twice in one frame.
        if (_paint) return;
        _paint = true;

        switch(_mainState)
        {
			//******************************************************************** intro logos //
				
            case S_INTRO:
				
                g.setClip( 0, 0, SCR_W, SCR_H);
                g.setColor(0xffffffff);
                g.fillRect(0, 0, SCR_W, SCR_H);
												
                // Created on the first intro frame. They stay for the rest of the intro and are
                // released in S_LOAD_BEGIN.
                if(_media == null)
					_media = new Image2("/gfx/mediaplazza.png", 1, 1, true );
				if(_efusion == null)
					_efusion = new Image2("/gfx/efusion.png", 1, 1, true );
			
				// _begin was set in GameInit, so the first logo shows for 2 s and the second until
				// 3.5 s.
				if(System.currentTimeMillis() - _begin < 2000)
					_media.draw(g,(SCR_W - _media.dx)>> 1, (SCR_H - _media.dy)>> 1);
				else if(System.currentTimeMillis() - _begin < 3500)
					_efusion.draw(g,(SCR_W - _efusion.dx)>> 1, (SCR_H - _efusion.dy)>> 1);
				else	
				{
					_mainState = S_LOAD_BEGIN;
					_cptLoad = 0;
				}
            break;
			
            //******************************************************************** S_LOAD_BEGIN //
			
			case S_LOAD_BEGIN:
				// The first frame loads and shows only the intro image, and the second loads the
				// menu and shared race images behind it.
				if(_cptLoad == 0)
				{
					_cptLoad = 1;
					
					_media = null;
					_efusion = null;
					
					_img[INTRO] = new Image2("/gfx/introscreen.png",1,1,true);
					
					System.gc();
				}
				else
				{
					_img[FONT_1] = new Image2("/gfx/RegularFont1.png",13,6,true);
					_img[MENU] = new Image2("/gfx/menu_screen.png",1,1,true);
					_img[CURSOR] = new Image2("/gfx/curseur_menu.png",4,1,true);
					_img[ARROW] = new Image2("/gfx/fleche.png",4,1,true);
					_img[BANDEAU] = new Image2("/gfx/bandeau_set.png",1,5,true);
					_img[STARS] = new Image2("/gfx/stars.png",2,1,true);
					_img[KARTS] = new Image2("/gfx/karts.png",3,1,true);
					_img[FLAGS] = new Image2("/gfx/flags.png",2,6, true);
					_img[START] = new Image2("/gfx/interface_feu.png",1,1,true);
					_img[START_FIRE] = new Image2("/gfx/interface_feu_02.png",1,2,true);
					_img[HOLE] = new Image2("/gfx/obstacle_a.png",1,5,true);
					_img[OIL] = new Image2("/gfx/obstacle_b.png",1,5,true);
					_img[BOOST] = new Image2("/gfx/bonus.png",1,5,true);
					_img[POSITION] = new Image2("/gfx/interface_position.png",8,1,true);
					_img[SMOKE] = new Image2("/gfx/prout.png",3,1,true);
					
					_mainState = S_MENU;
					// A language of -1 means no saved choice, so the language screen opens first
					// and the text output is created when leaving it.
					if(_lang == -1) // First time, has to choose language
					{
						_lang = 0;
						_menuState = M_CHOOSE_LANG;
					}
					else
					{
						_menuState = M_MAIN;
						mu = new MultiOutPut(SCR_W, SCR_H, 1, -1, _lang);
					}
						
					System.gc();
				}
				
				_img[INTRO].draw(g,0,0,Graphics.TOP | Graphics.LEFT);
            break;
			
			//******************************************************************** S_LOAD_GAME //
			
			case S_LOAD_GAME:
				
				// The first frame frees the menu images before the race images are loaded, keeping
				// memory use down.
				if(_cptLoad == 0)
				{
					if(_img[INTRO] != null)
						_img[INTRO] = null;
					if(_img[FLAGS] != null)
						_img[FLAGS] = null;
					if(_img[MENU] != null)
						_img[MENU] = null;
					if(_img[BANDEAU] != null)
						_img[BANDEAU] = null;
					if(_img[KARTS] != null)
						_img[KARTS] = null;	
					if(_img[STARS] != null)
						_img[STARS] = null;	
					System.gc();
					
					_cptLoad = 1;
				}
				else
				{
					if(!_musicLoaded)
					{
						// The track is picked at random among five, independent of _level, and
						// only once per session because of _musicLoaded.
						switch(Abs(_rand.nextInt())%5)
						{
							case 0: music.loadMidiWaveFile("/level/beach.mid", true, true,SND_ZIK); break;
							case 1: music.loadMidiWaveFile("/level/desert.mid", true, true,SND_ZIK); break;
							case 2: music.loadMidiWaveFile("/level/ice.mid", true, true,SND_ZIK); break;
							case 3: music.loadMidiWaveFile("/level/mountain.mid", true, true,SND_ZIK); break;
							case 4: music.loadMidiWaveFile("/level/jungle.mid", true, true,SND_ZIK); break;
						}
						
						_musicLoaded = true;
					}
						
					// One driver sprite sheet per kart, all in slot DRIVER.
					if(_kart == 0)
						_img[DRIVER] = new Image2("/gfx/player_A.png",7,1,true);
					if(_kart == 1)
						_img[DRIVER] = new Image2("/gfx/player_B.png",7,1,true);
					if(_kart == 2)
						_img[DRIVER] = new Image2("/gfx/player_C.png",7,1,true);
						
					switch(_level)
					{
						case BEACH: 
							_img[SKY] = new Image2("/gfx/sky_blue.png",1,1,true);
							_img[DECOR_1] = new Image2("/gfx/element_B_01.png",1,5,true);
							_img[DECOR_2] = new Image2("/gfx/element_B_02.png",1,5,true);
							_img[SUMO] = new Image2("/gfx/sumo_01.png",1,5,true);
																						
							_img[BG_1] = new Image2("/gfx/BG_B_02.png",1,1,true);
							_img[BG_2] = new Image2("/gfx/BG_B_01.png",1,2,true);
							_img[BG_3] = new Image2("/gfx/BG_B_03.png",1,1,true);
							
						break;
						case DESERT:
							_img[SKY] = new Image2("/gfx/sky_yellow.png",1,1,true);
							_img[DECOR_1] = new Image2("/gfx/element_D_01.png",1,5,true);
							_img[DECOR_2] = new Image2("/gfx/element_D_02.png",1,5,true);
							_img[SUMO] = new Image2("/gfx/sumo_02.png",1,5,true);
							
							_img[BG_1] = new Image2("/gfx/BG_D_01.png",1,1,true);
							_img[BG_2] = new Image2("/gfx/BG_D_02.png",1,1,true);
						break;
						case MOUNTAIN:
							_img[SKY] = new Image2("/gfx/sky_blue.png",1,1,true);
							_img[BG_1] = new Image2("/gfx/BG_A_01.png",1,1,true);
							_img[BG_2] = new Image2("/gfx/BG_A_02.png",1,1,true);
							_img[DECOR_1] = new Image2("/gfx/element_A_01.png",1,5,true);
							_img[DECOR_2] = new Image2("/gfx/element_A_02.png",1,5,true);
							_img[SUMO] = new Image2("/gfx/sumo_03.png",1,5,true);
						break;
						case ICE:
							_img[SKY] = new Image2("/gfx/sky_blue.png",1,1,true);
							_img[DECOR_1] = new Image2("/gfx/element_C_01.png",1,5,true);
							_img[DECOR_2] = new Image2("/gfx/element_C_02.png",1,5,true);
							_img[SUMO] = new Image2("/gfx/sumo_04.png",1,5,true);
							
							_img[BG_1] = new Image2("/gfx/BG_C_01.png",1,1,true);
							_img[BG_2] = new Image2("/gfx/BG_C_02.png",1,1,true);
						break;
						case JUNGLE:
							_img[SKY] = new Image2("/gfx/sky_blue.png",1,1,true);
							_img[SUMO] = new Image2("/gfx/sumo_05.png",1,5,true);
							
							_img[DECOR_1] = new Image2("/gfx/element_E_01.png",1,5,true);
							_img[DECOR_2] = new Image2("/gfx/element_E_02.png",1,5,true);
							
							_img[BG_1] = new Image2("/gfx/BG_E_03.png",1,1,true);
							_img[BG_2] = new Image2("/gfx/BG_E_02.png",1,1,true);
						break;
					}
					// G_INIT makes the next Update_Game reset the race data before the intro.
					_mainState = S_GAME;
					_gameState = G_INIT;
					System.gc();
				}
				
				g.setClip( 0, 0, SCR_W, SCR_H);
				g.setColor(0xff70bc85);
				g.fillRect(0, 0, SCR_W, SCR_H);
				g.setColor(0xffffffff);
				g.fillRect(5, 5, SCR_W - 10, SCR_H - 10);
				mu.print(g,0,LOAD_Y,26,Graphics.VCENTER);
				
			break;
			
			//******************************************************************** S_LOAD_MENU //
			
			case S_LOAD_MENU:
				
				// The first frame only shows the loading screen, and the second frees the level
				// images and reloads the menu images.
				if(_cptLoad == 0)
					_cptLoad++;
				else
				{
					_img[SKY] = null;
					_img[BG_1] = null;
					_img[BG_2] = null;
					_img[BG_3] = null;
					_img[SUMO] = null;
					_img[DECOR_1] = null;
					_img[DECOR_2] = null;
										
					_img[FLAGS] = new Image2("/gfx/flags.png",2,6, true);
					_img[MENU] = new Image2("/gfx/menu_screen.png",1,1,true);
					_img[BANDEAU] = new Image2("/gfx/bandeau_set.png",1,5,true);
					_img[STARS] = new Image2("/gfx/stars.png",2,1,true);
					_img[KARTS] = new Image2("/gfx/karts.png",3,1,true);
					System.gc();
					
					_mainState = S_MENU;
					// After a high score the name entry opens for the level just raced, with all
					// three letters set to 'a'.
					if(_enterScore)
					{
						_menuState = M_ENTER_SCORE;
						_levelScore = _level;
						_nbLetter = 0;
						_cptLetter = 0;
						for(byte i=0 ; i<3 ; i++)
							_tmpLetter[i] = 0;
					}
					else
						_menuState = M_MAIN;
					_curs = 0;
				}
				g.setClip( 0, 0, SCR_W, SCR_H);
				g.setColor(0xff70bc85);
				g.fillRect(0, 0, SCR_W, SCR_H);
				g.setColor(0xffffffff);
				g.fillRect(5, 5, SCR_W - 10, SCR_H - 10);
				mu.print(g,0,LOAD_Y,26,Graphics.VCENTER);
			
            break;
			
			//******************************************************************** S_MENU //
			
			case S_MENU: 
			
			    Update_Menu(g);
			            
            break;
			
			//******************************************************************** S_GAME //
			
			case S_GAME:

			    Update_Game(g);

			break;

		}
		
        // Counts painted frames and publishes the count once per second.
        if(_showFPS)
        {
            _cptFps++;
            mu.printValue(g,1,1,_fps,Graphics.TOP | Graphics.LEFT );
            if(System.currentTimeMillis() - _t >= 1000)
            {
                _fps = _cptFps;
                _cptFps = 0;
                _t = System.currentTimeMillis();
            }
        }
		
		
		// Frames are at least 40 ms apart, counted from when run() requested the repaint, which
		// caps the game near 25 frames per second. Example: 15 ms of work sleeps 25 ms.
		if(System.currentTimeMillis() - last_paint < 40)
			try { Thread.sleep(40 - (System.currentTimeMillis() - last_paint)); }catch(Exception err){}

		
        _paint = false;
    }

    public void run()
    {
        // Each pass requests a repaint and waits for it, so a whole update and draw finishes
        // before the frame counter advances.
        while (_mainState != S_EXIT)
        {
			
			last_paint = System.currentTimeMillis();
			
			// serviceRepaints blocks until paint has run, so _cptMain changes only between frames.
			this.repaint();
			this.serviceRepaints();
					
            _cptMain++;
        }
		
		// Leaving through the menu's exit saves the records and releases the resources before
		// handing over to midlet.destroyApp.
		Save_Records();
		GameExit();
		System.gc();
		midlet.destroyApp(false);
        
    }
    
}
