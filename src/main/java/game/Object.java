/*
 * Moves a decor, finish, obstacle or O_SUMO item down the road drawn by the GameScreen it holds,
 * one Update call per step. O_INIT places the item at _posY 0 or 5 and picks a variant. O_MOVE
 * then advances _posY with the player's speed, picks a zoom step from _posY and recomputes _posX
 * from the road's curve table. It sets O_DEAD once the item leaves the road area. O_SUMO instead
 * moves by its speed gap with the player and, when it leaves, changes _gs._position or
 * _gs._cptSumo.
 */
package game;

public class Object
{
	static final byte	O_HOLE	= 0;
	static final byte	O_OIL	= 1;
	static final byte	O_XPLODE= 2;

	static final byte	O_INIT	= 0;
	static final byte	O_MOVE	= 1;
	static final byte	O_BOOST	= 2;
	static final byte	O_DEAD	= 3;
	
	static final byte		O_DECOR		= 0;
	static final byte		O_FINISH	= 1;
	static final byte		O_OBJ		= 2;
	static final byte		O_SUMO		= 3;

	/**
	 * Both tables are indexed by _gs._level, so the level must be 0 to 4. DECAL shifts decor to
	 * the left, and ZOOM widens the decor pair at each zoom step.
	 */
	static final byte[]		DECAL=		{ 35, 10, 30, 15, 30 };
	static final byte[]		ZOOM=		{ 10,  5, 10,  5,  8 };

	GameScreen _gs;
	byte	_type;
	byte	_state;
	byte	_nb;
	int		_posX;
	int		_posY;
	int		_transX;
	byte	_zoom;
	int		_speed,_speedMax;


	public Object( GameScreen gs, byte type)
	{
		_gs = gs;
		_type = type;
	}

	void Update()
	{
		switch (_state)
		{
			case O_INIT:
				_zoom = 0;
				if (_type == O_DECOR)
				{
					_posY = 0;
					// The road's left edge is ROAD_LEFT, offset by curve and road shape. Decor is
					// shifted further left by a per-level amount, and _transX marks its mirrored
					// right-side copy.
					_posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4) - DECAL[_gs._level];
					_transX = GameScreen.ROAD_LEFT + GameScreen.ROAD_WIDTH + _gs._curvX * (_gs._road[0] / 4) - DECAL[_gs._level] + 5;
					// nextInt() % 2 can be negative, so Abs keeps _nb at 0 or 1. For O_OBJ the
					// same pattern gives 0 to 2.
					_nb=(byte)_gs.Abs(_gs._rand.nextInt()%2);
				}
				else if (_type == O_FINISH)
				{
					_posY = 0;
					_posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4);
				}
				else if (_type == O_OBJ)
				{
					_posY = 5;
					_nb = (byte) _gs.Abs(_gs._rand.nextInt() % 3);
					_posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4);
				}
				else if (_type == O_SUMO)
				{
					_posY = 5;
					_posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4);
					if (_gs._kart == 1)
						_speedMax = 85;
					else
						_speedMax = 95;
				}
					
				_state = O_MOVE;
				break;

			case O_MOVE :
				// Below speed 10 this block is skipped, so non-sumo items stand still. Lower rows
				// move faster and use a larger zoom: at player speed 60 and _posY 15, zoom is 2
				// and _posY grows by 4 + 2 to 21.
				if (_gs._speed >= 10)
				{
					if (_posY <= 5)
					{
						_zoom = 0;
						if (_type != O_SUMO)
							_posY += 1 + _gs._speed / 30;
						else
							_speed = _speedMax;
					}
					else if (_posY <= 10)
					{
						_zoom = 1;
						if (_type != O_SUMO)
							_posY += 2 + _gs._speed / 30;
						else
							_speed = _speedMax - 5;
					}
					else if (_posY <= 22)
					{
						_zoom = 2;
						if (_type != O_SUMO)
							_posY += 4 + _gs._speed / 30;
						else
							_speed = _speedMax - 10;
					}
					else if (_posY <= 34)
					{
						_zoom = 3;
						if (_type != O_SUMO)
							_posY += 6 + _gs._speed / 30;
						else
							_speed = _speedMax - 15;
					}
					else
					{
						_zoom = 4;
						if (_type != O_SUMO)
							_posY += 8 + _gs._speed / 30;
						else
							_speed = _speedMax - 15;
					}
				}
					// On every other tick of _cptMain, the sumo moves by a fifth of the speed gap.
					// A player at 60 against a sumo at 85 moves it back 5 rows.
					if (_type == O_SUMO && _gs._cptMain%2==0)
					{
						_posY += (_gs._speed - _speed) / 5;
					}

					// _posX is recomputed only while _posY is a row inside the road area. The edge
					// moves out 2 pixels per row and is shifted by _roadX and by that row's curve
					// entry.
					if (_posY < GameScreen.SCR_H - GameScreen.ROAD_Y && _posY > 0)
					{
						if (_type == O_DECOR)
						{
							_posX = GameScreen.ROAD_LEFT - 2 * _posY - _gs._roadX * _posY / 6 + _gs._curvX * (_gs._road[_posY] / 4) - DECAL[_gs._level] - _zoom * ZOOM[_gs._level];
							_transX = GameScreen.ROAD_LEFT + GameScreen.ROAD_WIDTH + 2 * _posY - _gs._roadX * _posY / 6 + _gs._curvX * (_gs._road[_posY] / 4) - DECAL[_gs._level] + 5 + _zoom * ZOOM[_gs._level];
						}
						else if (_type == O_FINISH)
						{
							_posX = GameScreen.ROAD_LEFT - 2 * _posY - _gs._roadX * _posY / 6 + _gs._curvX * (_gs._road[_posY] / 4);
						}
						else if (_type == O_OBJ)
						{
							_posX = GameScreen.ROAD_LEFT - 2 * _posY - _gs._roadX * _posY / 6 + _gs._curvX * (_gs._road[_posY] / 4)+5 + 3 * _posY/2;
						}
						else if (_type == O_SUMO)
						{
							_posX = GameScreen.ROAD_LEFT - 2 * _posY - _gs._roadX * _posY / 6 + _gs._curvX * (_gs._road[_posY] / 4)+10 + _posY*2;
						}
					}
					if (_type != O_FINISH && _type != O_SUMO &&_posY > GameScreen.SCR_H - GameScreen.ROAD_Y)
					{
						_state = O_DEAD;
					}
					else if (_type == O_SUMO && _posY > GameScreen.SCR_H - GameScreen.ROAD_Y+10)
					{
						// the sumo has been overtaken
						_state = O_DEAD;
						if (_gs._position > 0)
							_gs._position--;
					}
					else if (_type == O_FINISH && _posY > GameScreen.SCR_H - GameScreen.ROAD_Y+10)
					{
						_state = O_DEAD;
					}
					// A sumo that falls back above row 5 is removed, and _cptSumo is set to 15.
					if (_type == O_SUMO && _posY < 5)
					{
						_state = O_DEAD;
						_gs._cptSumo = 15;
					}

					
				break;
		}
	}
}
