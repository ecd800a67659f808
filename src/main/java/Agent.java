/**
 * Models one actor on a tile map that wraps horizontally, with its pixel position, goal tile,
 * timers and sprite state read from the shared GameScreen. Team 0 actors steer from a bit mask set
 * by setMoveInput; other teams pick goal tiles through pathfinder.findPath. Each update() call
 * refreshes the tile, counts down timers, replans when close to the goal, steps toward the goal
 * pixel, wraps the x position and finally runs updateJump(). addDrawRows() turns the resulting
 * state into sprite rows. The static accumulator is shared by every instance, so successive
 * rollDelay calls give later agents longer start delays until resetAccumulator clears it.
 */
public final class Agent
{

final boolean twoPlayer = GameScreen.twoPlayer;
/**
 * Fixed when the object is built: mode 1 gives -4, 2 gives -2, 3 gives -3 and any other mode -5.
 * An agent made before a mode change keeps the old offsets.
 */
final int offsetX = GameScreen.screenMode == 1 ? -4 : ( GameScreen.screenMode == 2 ? -2 : ( GameScreen.screenMode == 3 ? -3 : -5 ) );
final int offsetY = GameScreen.screenMode == 1 ? 2 : ( GameScreen.screenMode == 2 ? 1 : ( GameScreen.screenMode == 3 ? -1 : 3 ) );
/**
 * updateTile multiplies a pixel coordinate by the entry at the tile size and shifts right by 16 to
 * get a tile index.
 */
final int[] fixedTable = GameScreen.fixedScale;
GameScreen world;
int posX;
int posY;
/**
 * World pixel size of one tile, used for movement. GameScreen.tileWidth is a separate screen-space
 * size used for the camera.
 */
static int tileWidth = 32;
static int tileHeight = 24;
int baseStepX;
int baseStepY;
int frameStep;
short drawX = 0;
short drawY = 0;
short tileX = 0;
short tileY = 0;
/**
 * Number of upcoming chase decisions that update() turns into random roaming. rollDelay sets it.
 */
byte skipCount = 0;
byte frame;
int jumpHeight;
boolean toggle;
/**
 * 1 means moving +x, 2 means +y, 3 means -x and 4 means -y. setState(0) reverses it.
 */
int heading;
int goalX;
byte kind = 0;
int goalY;
short deltaX;
short deltaY;
short idleTimer = 0;
/**
 * Running total of the spawn delays handed out by rollDelay. All agents share it.
 */
static short accumulator = 0;
int jumpSpeed = 1;
byte team;
byte facing;
byte savedFacing;
int baseSpeed;
int animOffset;
boolean returningHome;
short retryCount;
short frightTimer = 0;
byte wobble = 0;
byte wobbleStep = 1;
byte holdTimer;
byte blinkPhase;
short penalty;
boolean boosted;
boolean hasFired;
/**
 * Bits 0x01, 0x02, 0x04 and 0x08 come from up, right, down and left. Bit 0x10 is the action
 * button.
 */
byte inputMask = 0;
ArrayUtil pathfinder;

/**
 * world and kind must be set before rollDelay, because it reads both. setTilePosition makes the
 * home, goal and current tile the same starting cell. retryCount starts at a negative random
 * value, so agents reach the retry limit of 10 on different ticks.
 */
public Agent(GameScreen screen, int x, int y, int stepWidth, int stepHeight, int teamIdx, int agentKind)
{
	world = screen;
	pathfinder = world.renderer;
	kind = (byte) agentKind;
	idleTimer = rollDelay();
	setTilePosition(x, y);
	retryCount = (short) -world.nextRandom(10);
	baseStepX = stepWidth;
	baseStepY = stepHeight;
	frameStep = tileHeight >> 3;
	team = (byte) teamIdx;
	baseSpeed = world.animFrames[2][team];
	facing = savedFacing = 7;
	frame = 0;
	returningHome = false;
}

public final void setMoveInput(boolean moveUp, boolean moveRight, boolean moveDown, boolean moveLeft, boolean doAction)
{
	boolean swap;
	
	// With effect 17 active, a player's controls are mirrored: up swaps with down and left swaps
	// with right.
	if( ( kind <= 1 ) && ( team == 0 ) )
	{
		if( world.effectTypes[ kind ] == 17 )
		{
			swap = moveUp;
			moveUp    = moveDown;
			moveDown  = swap;
			
			swap = moveRight;
			moveRight = moveLeft;
			moveLeft  = swap;
		}
	}

	if( twoPlayer ) if( ( world.eliminatedPlayer >= 0 ) && ( team == 0 ) && ( kind == world.eliminatedPlayer ) ) return;

	if (moveUp || moveRight || moveDown || moveLeft)
	{
		// A new press replaces the old direction. With nothing pressed, the earlier direction bits
		// stay, so the agent keeps heading the same way. If up and down are both pressed, and left
		// and right too, every pair cancels and the mask ends up empty.
		inputMask = 0;
 
	  if( moveUp && moveDown )
	  {
		  moveUp = moveDown = false;
	  }
   
		if( moveRight && moveLeft )
	  {
		  moveLeft = moveRight = false;
	  }
   
		if( moveUp )
		{
			inputMask |= 0x01;
			inputMask &= 0xfb;
		}
   
		if( moveRight )
		{
			inputMask |= 0x02;
			inputMask &= 0xf7;
		}
 
    if( moveDown )
		{
			inputMask |= 0x04;
			inputMask &= 0xfe;
		}
   
		if( moveLeft )
	  {
			inputMask |= 0x08;
			inputMask &= 0xfd;
	 	}
	}

	// The action bit is set or cleared on every call, whether or not a direction was pressed.
	if( doAction )
	{
		inputMask |= 0x10;
	}
	else
	{
	  inputMask &= 0xef;
	}
}

/**
 * Turns posX and posY into tileX and tileY. x is wrapped once into 0..mapWidth-1. y is clamped to
 * the grid's row range. y is sampled tileHeight>>3 pixels lower, so with height 24 a point 3
 * pixels above a row boundary already counts as the next row.
 */
private void updateTile()
{
	int width;

	width = world.mapWidth;
   	
	int curTileX = ( ( posX + 1 )                    * fixedTable[ tileWidth  ] ) >> 16;
	int curTileY = ( ( posY + ( tileHeight >> 3 ) + 1 ) * fixedTable[ tileHeight ] ) >> 16;

	if( curTileX  < 0     ) curTileX += width;
	if( curTileX  >= width ) curTileX -= width;
	if( curTileY >= world.tileGrid[ 0 ].length ) curTileY = world.tileGrid[ 0 ].length - 1;
	if( curTileY < 0 ) curTileY = 0;
    
	tileX = (short) curTileX;
	tileY = (short) curTileY;	
}

/**
 * Player kinds (0 and 1, plus 2 in two-player) get no delay and reset the accumulator. Others add
 * level-based ticks to it. At level 0 that is (4+1)*15 = 75, plus the random term. At level 2 it
 * is 4*15 = 60. Level 8 and above give 15. The returned value is the running total, so each later
 * agent waits longer. skipCount is rolled for every kind.
 */
private final short rollDelay()
{
	int newDelay;
   	
	skipCount = (byte) world.nextRandom(4);

	if( kind <= ( twoPlayer ? 1 : 0 )+1 ) { accumulator = 0; return 0; }

	newDelay = world.levelIndex > 8 ? 1 : ( 4 - (world.levelIndex >> 1 ) ) + 1;
	newDelay *= 15;
	newDelay += world.nextRandom(7) - 3;
	accumulator += newDelay;
   	
   	return accumulator;
}

/**
 * State 2 restores normal behaviour. State 1 starts the trip home, and only the first call has an
 * effect. State 0 starts a frightened phase of 130 ticks. States 1 and 0 set the goal to the
 * current tile, so the next update() replans at once.
 */
public final void setState( int state )
{
  if( state == 2 )
	{
    world.playSound( 2 );
   	   
		animOffset = 0;
		setFacing( 15 );
	  returningHome = false;
	  frightTimer = 0;
	}
	else
  if( state == 1 )
	{
		if( !returningHome )
		{
			// Keeps frightTimer above zero. update() does not count it down while returningHome,
			// so it stays running until state 2 clears it.
			if( frightTimer <= 1 ) frightTimer = 1;
			goalX = tileX;
			goalY = tileY;
			animOffset = 10;
			
			returningHome = true;
			setFacing( 15 );
		}
	}
	else
  if( state == 0 )
	{
		// Reverses direction: 1 and 3 swap, and 2 and 4 swap. Any other value is left alone.
		heading = heading == 1 ? 3 : ( heading == 3 ? 1 : ( heading == 2 ? 4 : ( heading == 4 ? 2 : heading ) ) );
		frightTimer = 130;
		goalX = tileX;
		goalY = tileY;
	}
}

/**
 * Runs the jump for team 0 only. A launch needs the agent on the ground (jumpHeight 0) and one of
 * three triggers: the action bit, auto-fire, or a pending world.forcedJumps. Effect 19 raises the
 * launch speed from 5 to 7.
 */
final void updateJump()
{
	int launchSpeed;
	boolean autoFire=false;
   	
	launchSpeed = 5 + ( ( ( team == 0 ) && ( world.effectTypes[ kind ] == 19 ) ) ? 2 : 0 );
	
	boolean canFire = false;

	if( team == 0 ) 
	{
		autoFire = ( kind <= 1 ) && ( team == 0 ) && ( world.effectTypes[ kind ] == 14 );
		if( !autoFire )
		{
			if( world.effectTypes[ kind ] == 12 )
			{
				Agent[] agents = world.agents;
    
				boolean proximity = false;
				// Effect 12 fires automatically while any agent of team 1 or above is within one
				// GameScreen tile on both axes. The loop stops at the first such agent.
				for( int v = 0; !proximity && v < agents.length; v++ )
				{
					if( agents[ v ].team >= 1 )
					{	
							proximity = ( Math.abs( posX - agents[ v ].posX ) <= world.tileWidth  ) &&
							            ( Math.abs( posY - agents[ v ].posY ) <= world.tileHeight );
					}
				}

				autoFire |= proximity;
			} 
		}

    	
		canFire = 
			( ( ( inputMask & 0x10 ) > 0 ) || autoFire || ( world.forcedJumps > 0 ) ) && 
			( jumpHeight == 0 );
	  
  		if( canFire )
		{
			if( world.forcedJumps > 0 ) world.forcedJumps--;
			
			world.playSound( 0 );

			jumpHeight = 1;
			jumpSpeed = launchSpeed;
	   
			// With fire held, a new launch happens on the tick after landing, before the bounce
			// check. The ripple the bounce would have placed is placed here instead, and hasFired
			// stays set.
			if( hasFired ) world.addRipple( tileX, tileY, 1, kind );
			hasFired = true;
		}
  
		// When a jump lands and no new fire starts, the agent bounces at a lower height. -7 gives
		// (7>>1)-1 = 2, then -4 gives 1, then -3 gives 0, and it stops once jumpSpeed lands at -2.
		// Only the first bounce after a fire places an object, because hasFired is cleared here.
		if( ( jumpHeight == 0 ) && ( jumpSpeed < -2 ) )
		{
			jumpHeight = 1;
			jumpSpeed = ( Math.abs( jumpSpeed ) >> 1 ) - 1;

			if( hasFired ) 
			{
				world.addRipple( tileX, tileY, 1, kind );
				hasFired = false;
			}
		} 

  		if( jumpHeight != 0 )
		{
			// jumpHeight works as a height with jumpSpeed as its falling speed. With frameStep 3 and
			// jumpSpeed 5, jumpHeight goes 1, 16, 28, 37, 43, 46, 46, 43, … and is clamped to 0 once
			// jumpSpeed has reached -7.
			jumpHeight += ( jumpSpeed * frameStep );
			jumpSpeed--;
			if( jumpHeight < 0 ) jumpHeight = 0;
		}
	}
}

/**
 * Puts the agent at the centre of a tile and makes that tile its home and goal. Tile (2,3) gives
 * posX 2*32+16 = 80 and posY 3*24+12 = 84. It also drops any input and ends a jump.
 */
private final void setTilePosition(int x, int y)
{
	short xs = (short) x;
	
	tileX = xs;
	goalX = xs;
	homeX = xs;

	short ys = (short) y;
	
	tileY = ys;
	goalY = ys;
	homeY = ys;
	
	inputMask = 0;
	posX = tileX * tileWidth + ( tileWidth  >> 1 );
	posY = tileY * tileHeight + ( tileHeight >> 1 );
 	
  jumpHeight = 0;
}

/**
 * Team 0 advances one frame per call; other teams advance every second call through toggle. The
 * frame count for the current facing is read from row facing+1 of animFrames.
 */
public final void advanceFrame()
{
	if( team <= 0 )
	{
		frame++;
	}
	else
	{
		if (toggle)
		{
			frame++;
			toggle = false;
		}
		else
		{
			toggle = true;
		}
	}
   	
 	if( frame >= world.animFrames[ facing + 1 ][ team ] ) frame = 0;
}

public final void update()
{
	int width;
  int activeCooldown, facingOffset;
  int oldPosX, oldPosY;
  int goalPixelX, goalPixelY;
  int stepX, stepY;

	boolean waiting, targetNearGoal;
  int targetX = -1, targetY = -1;
  short waypoints[] = null;

  // Counted down before the elimination check, so an eliminated player's timer still runs out.
  if (idleTimer>0) idleTimer--;
  
  width = world.mapWidth;

	if( twoPlayer ) if( ( world.eliminatedPlayer >= 0 ) && ( team == 0 ) && ( kind == world.eliminatedPlayer ) ) return;
		
	// Checked before the decrement. The countdown pauses while returningHome.
	if( frightTimer == 1 ) resetFacing();
	if( ( frightTimer > 0 ) && !returningHome ) frightTimer--;

	if( holdTimer > 0 ) holdTimer--;
	
	targetNearGoal = false;
      
  // Must run before anything below reads tileX or tileY, including setState's goal reset.
  updateTile();

	waiting = idleTimer > 0 ? true : false;
	if( team != 0 )
	{
		// enemies also hold still while either player has effect 16 or 20 active
		if( ( world.effectTypes[ 0 ] == 16 ) || ( world.effectTypes[ 1 ] == 16 ) || ( world.effectTypes[ 0 ] == 20 ) || ( world.effectTypes[ 1 ] == 20 ) ) waiting = true;
	}

	// A waiting enemy does not move, but its facing is redrawn. The facing is folded into 7..16
	// and snapped to 7, 9, 11 or 13; other values become 9. Then the offset is added: 10 while
	// returning home, 20 while frightened, or animOffset when set. Facing 29 folds to 9, then
	// becomes 9+20 = 29 again.
	if( ( team != 0 ) && waiting )
	{
	  activeCooldown = ( animOffset > 0 ) ? animOffset : ( frightTimer > 0 ? ( returningHome ? 10 : 20 ) : 0 );
    
		// In the last 32 fright ticks, wobble runs 1, 2, 0, -2, 0, 2, 0, -2. Each negative value
		// drops the offset for that tick, so the frightened frames blink back to normal.
		if( ( activeCooldown == 20 ) && ( frightTimer < 32 ) )
		{
			wobble += wobbleStep;

			if( ( Math.abs( wobble ) > 1 ) ) wobbleStep  = (byte) -wobble;
			if( wobble < 0 ) activeCooldown = 0;
		}
     
		int newFacing = facing;
		while( newFacing > 16 ) newFacing -= 10;
		while( newFacing < 7  ) newFacing += 10;
     
		if( ( newFacing != 11 ) && ( newFacing != 7 ) && ( newFacing != 9 ) && ( newFacing != 13 ) ) newFacing = 9;
    	
    if( ( newFacing >= 7    ) && ( newFacing <= 13   ) )
		{
			newFacing += activeCooldown;
			facing = (byte) newFacing;
		}
	}
   
  // A waiting agent skips movement, tile triggers and the jump.
  if( waiting ) return;

  goalPixelX = ( goalX * tileWidth  ) + ( tileWidth  >> 1 );
  goalPixelY = ( goalY * tileHeight ) + ( tileHeight >> 1 );

  // Enemies replan only when they are within two base steps of the goal tile's centre. This keeps
  // them moving tile to tile rather than replanning every tick.
  if( ( team != 0 ) && ( Math.abs( goalPixelX - posX ) < ( baseStepX * 2 ) ) && ( Math.abs( goalPixelY - posY ) < ( baseStepY * 2 ) ) )
  {
		byte plan = -1;
  	
  	// 0 --> random target
  	// 1 --> chase target
  	// 2 --> return home

  	plan = 1;
  	
  	// Returning home overrides fright. Reaching the home tile ends it through setState(2) and goes
  	// back to chasing. A pending skipCount turns a chase into a random roam.
  	if( frightTimer > 0 ) plan = 0;
  	if( returningHome )
  	{
  		if( ( tileX == homeX ) && ( tileY == homeY ) )
  		{
    		plan = 1;
  			setState( 2 );
  		}
  		else plan = 2;
  	}
  	
  	if( ( skipCount > 0 ) && ( plan == 1 ) )
  	{
  		skipCount--;
  		plan = 0;
  	}
   
    switch( plan )
    {
    	case 0: // here comes the random roll for movement
            		targetX = 1 + world.nextRandom( world.tileGrid.length - 1  );
            		targetY = 1 + world.nextRandom( world.tileGrid[ 0 ].length - 1  );
    						break;

    	case 1: // chase target
    					
      				targetX = world.agents[ 0 ].tileX;
      				targetY = world.agents[ 0 ].tileY;
        			
      				// In two-player, the second player is chased when player 0 is eliminated, or
      				// when nobody is eliminated and prefersSecond(kind) holds.
      				if((twoPlayer) && (( ( world.eliminatedPlayer < 0 ) && ArrayUtil.prefersSecond( kind ) ) || world.eliminatedPlayer == 0 )) {
      					targetX = world.agents[ 1 ].tileX;
      					targetY = world.agents[ 1 ].tileY;
      					
      				}
      				
        			// When the target is already next to the goal tile, a random tile is used so
        			// enemies do not crowd it.
        			targetNearGoal = ( Math.abs( targetX - goalX ) <= 1 ) && ( Math.abs( targetY - goalY ) <= 1 );
        			
        			if( targetNearGoal ) 
      				{
      					// random roll when already next to the target
        				targetX = 1 + world.nextRandom( world.tileGrid.length - 1  );
        				targetY = 1 + world.nextRandom( world.tileGrid[ 0 ].length - 1  );
        			
      				}
      				else 
    					{
    						
    						world.resetFlagsFor(kind);
        			
        			if( world.historyCount + 2 < world.history.length ) world.history = ArrayUtil.grow( world.history, world.history.length + 5 );
          		world.history[world.historyCount] = kind;
        			world.historyCount++;
    					}
      				break;
      				
    	case 2: // return home
    						targetX = homeX;
    						targetY = homeY;
    						break;
    }
   
   	// Each replan counts up to 10. The next replan then restarts the count and calls
   	// resetFlagsFor(-1).
   	if (retryCount<10) retryCount++;
    else
  	{
  		retryCount = 0;
  		world.resetFlagsFor(-1);
  	}
  	
  	
  	short baseBudget=10;
  	
    // The search budget is 10 for random roaming or once world.searchBudgetSpent is set. Otherwise it is 10000
    // for returning home and 500 for chasing. The chase flag holds while retryCount <= 6 below
    // level 4 ((10>>2)*3), and while retryCount <= 5 from level 4 on.
    waypoints = pathfinder.findPath( 
      GameScreen.distanceSteps,
      GameScreen.path,
      tileX,
      tileY,
      targetX,
      targetY,
      heading,
      true,
    				(plan == 1) && (retryCount<=(baseBudget>>(world.levelIndex<4?2:1))*(world.levelIndex<4?3:1)),
    				((world.searchBudgetSpent)||(plan==0))?baseBudget:(plan==2?10000:500));
    
    // Once any chase or homeward search runs, the flag makes every later search use the budget of
    // 10 while it stays set.
    if (plan!=0) world.searchBudgetSpent = true;
    
 		// If nothing is found, the search is retried once with the eighth argument false and every
 		// other argument unchanged.
 		if( waypoints == null )
 		{
				waypoints = pathfinder.findPath( 
				  GameScreen.distanceSteps,
				  GameScreen.path,
				  tileX,
				  tileY,
				  targetX,
				  targetY,
				  heading,
				  false,
  							(plan == 1) && (retryCount<=(baseBudget>>(world.levelIndex<4?2:1))*(world.levelIndex<4?3:1)),
  							((world.searchBudgetSpent)||(plan==0))?baseBudget:(plan==2?10000:500));
 			}

  	// The first coordinate pair becomes the next goal tile. A null or one-value result keeps the
  	// current goal.
  	if( ( waypoints != null ) && ( waypoints.length >= 2 ) ) { goalX = waypoints[ 0 ]; goalY = waypoints[ 1 ]; }
	}
  
  // Players trigger their tile only while close to the ground: below frameStep*2, which is 6 with
  // tileHeight 24.
  if( ( team == 0 ) && ( jumpHeight < ( frameStep * 2 ) ) ) world.triggerTile( tileX, tileY, kind, holdTimer <= 0 );

  activeCooldown = ( animOffset > 0 ) ? animOffset : ( frightTimer > 0 ? 20 : 0 );
  
	if( ( activeCooldown == 20 ) && ( frightTimer < 32 ) )
	{
		wobble += wobbleStep;
		if( ( Math.abs( wobble ) > 1 ) ) wobbleStep  = (byte) -wobble;
		if( wobble < 0 ) activeCooldown = 0;
	}
  
  // Added to the base facings 7, 9, 11 and 13 chosen by the movement below.
  facingOffset = activeCooldown;

  // With baseStepX 4 the step is 6 while returningHome, 2 while frightTimer runs, and 4 otherwise. Effect
  // 10 adds 2+1 to give 7.
  stepX = baseStepX + ( returningHome ? baseStepX >> 1 : -( frightTimer <= 0 ? 0 : baseStepX >> 1 ) );
  stepY = baseStepY + ( returningHome ? baseStepY >> 1 : -( frightTimer <= 0 ? 0 : baseStepY >> 1 ) );
          
  boosted = false;
	if( ( kind <= 1 ) && ( team == 0 ) && ( world.effectTypes[ kind ] == 10 ) ) 
	{ 
		stepX += ( baseStepX >> 1 )  + ( baseStepX >> 2 );
		stepY += ( baseStepY >> 1 ) + ( baseStepY >> 2 );
		boosted = true;
	}
	else
	{
		if( ( kind <= 1 ) && ( team == 0 ) && ( world.effectTypes[ kind ] == 15 ) ) 
		{ 
			stepX -= baseStepX >> 1;
			stepY -= baseStepY >> 1;
		}
	}

  // Keeps the steps positive before the level adjustment, and again after it, so movement never
  // stalls.
  if( stepX <= 0 ) stepX = 1;
  if( stepY <= 0 ) stepY = 1;	

	if( team >= 1 )
	{
		int speedAdjust = 0;
		// Enemy speed changes with level. With levelCount 16, levelScale is 12: levels 0-2 get -2,
		// 3-5 get -1, 6-11 get 0, and 12 and up get +1.
		int levelScale = GameScreen.levelCount - ( GameScreen.levelCount >> 2 );
		if( world.levelIndex < levelScale >> 2 ) speedAdjust = -2; else
		if( world.levelIndex < levelScale >> 1 ) speedAdjust = -1; else
		if( world.levelIndex < levelScale - ( levelScale >> 2 ) ) speedAdjust = 0; else
		if( world.levelIndex >= levelScale ) speedAdjust = 1;
	 	
	 	// While penalty counts down, enemies lose one more step unless that would push the smaller
	 	// step below 2. Step 4 with adjustment 0 becomes 3.
	 	if( penalty > 0 ) 
	 	{
	 		penalty--;
	 		if( ( Math.min( stepX, stepY ) + speedAdjust ) >= 2 ) speedAdjust--;
	 	}
	 	
		stepX += speedAdjust;
		stepY += speedAdjust;
	} 

  if( stepX <= 0 ) stepX = 1;
  if( stepY <= 0 ) stepY = 1;	

	// The world boost replaces every earlier change for players with 1.5 times the base step: 4
	// becomes 6.
	if( world.speedBoost )
	{
		if( team == 0 )
		{
			stepX = baseStepX  + ( baseStepX  >> 1 );
			stepY = baseStepY + ( baseStepY >> 1 );
			boosted = true;
		}
	}
	
  oldPosX = posX;
  oldPosY = posY;

  // Both axes can move in one tick. The last axis that moves sets facing and heading. Each step is
  // clamped at the goal pixel so it never overshoots.
  if( posX < goalPixelX )
  {
  	posX += stepX;
  	facing = (byte) ( 7 + facingOffset );
  	heading = 1;
  	if( posX > goalPixelX ) posX = goalPixelX;
  }

  if( posX > goalPixelX )
  {
  	posX -= stepX;
  	facing = (byte) ( 11 + facingOffset );
  	heading = 3;
  	if( posX < goalPixelX ) posX = goalPixelX;
  }

  if( posY < goalPixelY )
  {
  	posY += stepY;
  	facing = (byte) ( 9 + facingOffset );
  	heading = 2;
  	if( posY > goalPixelY ) posY = goalPixelY;
  }
   
  if( posY > goalPixelY )
  {
  	posY -= stepY;
  	facing = (byte) ( 13 + facingOffset );
  	heading = 4;
  	if( posY < goalPixelY ) posY = goalPixelY;
  }

  // Taken before wrapping, so crossing the map edge does not show up as a jump the width of the
  // map.
  deltaX = (short) ( -oldPosX + posX );
  deltaY = (short) ( -oldPosY + posY );

	// The world width in movement pixels and in screen pixels. The camera moves by the screen
	// amount, so the followed agent stays in place on screen after wrapping.
	int mapPixelWidth = width * tileWidth;      
  int viewMapWidth =  width * GameScreen.tileWidth;

  if( posX < 0 )
  {
    posX		+= mapPixelWidth;
    
    // The camera moves for the local side's kind when nobody is eliminated, or for any kind other
    // than the eliminated one.
    if( ( ( world.localSide == kind ) && ( world.eliminatedPlayer < 0 ) )|| ( ( world.eliminatedPlayer >= 0 ) && ( world.eliminatedPlayer != kind ) ) ) world.cameraX += viewMapWidth;
		
    updateTile();
  }
  else
  {
  	if( posX >= mapPixelWidth )
  	{
  	  posX		-= mapPixelWidth;
  	   
      if( ( ( world.localSide == kind ) && ( world.eliminatedPlayer < 0 ) )|| ( ( world.eliminatedPlayer >= 0 ) && ( world.eliminatedPlayer != kind ) ) ) world.cameraX -= viewMapWidth;

      updateTile();
		}
  }
  
	// A player near a clear tile centre picks a straight-line goal. Bits 0x01 and 0x04 move along
	// x, bits 0x02 and 0x08 along y, and x wins when both are set. The goal is the farthest clear
	// cell in that line: from (3,5) with (4,5) and (5,5) clear and (6,5) blocked, it becomes
	// (5,5).
	if( ( team == 0 ) && ( ( inputMask & 0x0f ) > 0 ) &&
	    ( world.isCellClear( tileX, tileY, 0 ) ) &&
			( Math.abs( ( tileX * tileWidth ) + ( tileWidth >> 1 ) - posX ) < ( baseStepX * 2 ) ) &&
			( Math.abs( ( tileY * tileHeight ) + ( tileHeight >> 1 ) - posY ) < ( baseStepY * 2 ) ) )
	{
		int dirX, dirY;

		dirX = 0; if( ( inputMask & 0x01 ) > 0 ) dirX = 1; if( ( inputMask & 0x04 ) > 0 ) dirX = -1;
		dirY = 0; if( ( inputMask & 0x02 ) > 0 ) dirY = 1; if( ( inputMask & 0x08 ) > 0 ) dirY = -1;
		
		if( dirX != 0 ) dirY = 0;

	  targetX = tileX;
	  targetY = tileY;
	  
		while( world.isCellClear( targetX + dirX, targetY + dirY, 0 ) )
		{
			targetX += dirX;
			targetY += dirY;
		}
		
		if( ( targetX != tileX ) ||	( targetY != tileY ) )
		{
			goalX = targetX;
			goalY = targetY;
		}
	}
  	
	// Runs after movement, so a launch and its ripple use the tile the agent has just reached.
	updateJump();
}

/**
 * Appends [sprite, x, y] rows to drawList from index drawCount and returns the new count. shiftX
 * moves every row sideways. stackOffset lifts the body and shrinks the shadow. drawX and drawY are
 * left at the shadow position plus one screen tile.
 */
final int addDrawRows( short[][] drawList, int drawCount, int shiftX, int stackOffset )
{
	int worldX;
	int ofY, shadowSize, partX, partY, baseX, baseY;
	int index, worldY;

	short[][] anim = world.animFrames;
	short[][] parts = world.animParts;
	short[][] sprites = world.tileProps;

	if( twoPlayer ) if( ( world.eliminatedPlayer >= 0 ) && ( team == 0 ) && ( kind == world.eliminatedPlayer ) ) return drawCount;
	// blinkPhase runs 0 to 4, and the agent is drawn only when blinkPhase is at least 1, so it blinks while
	// holdTimer runs.
	if( holdTimer > 0                                                                   ) blinkPhase = (byte) ( blinkPhase > 3 ? 0 : blinkPhase + 1 );
	else blinkPhase = 0;
	if( ( ( holdTimer > 0 ) && ( blinkPhase < 1 ) ) ) return drawCount;
	
	
	// Column for this team's animation: the team's base column, plus the offset for the current
	// facing, plus the frame.
	int animColumn  = anim[ 0 ][ team ] + anim[ facing ][ team ] + frame;
	
	// x is sheared by half the vertical offset from the tile's top edge. Tile row 3 with posY 84
	// gives ofY 72-84 = -12, which moves the sprite 6 pixels left. In variant 0, ofY -21 always
	// gives -10.
	ofY = ( tileHeight * tileY ) - posY;
	// graphics variant 0 uses fixed offsets
	if( GameScreen.rowShear == 0 ) ofY = -21;

	worldX = posX + ( Math.abs( ofY ) >> 1 ) * ( ofY > 0 ? 1 : -1 ) + offsetX + ( tileWidth >> 1 );   
	worldY = posY + offsetY - tileHeight;
	if( GameScreen.rowShear == 0 ) worldY += 6;   
	
	baseX = GameScreen.scaleX( worldX ) + shiftX - world.cameraX;
	baseY = GameScreen.scaleY( worldY ) - world.cameraY;   
		
	drawX = (short) ( baseX + GameScreen.tileWidth );
	drawY = (short) baseY;
	   		
	// The shadow shrinks as jumpHeight+stackOffset grows and is left out once its size is 1 or
	// less. The loop reuses ofY as a counter. It picks the first of sprites 74, 73, 72 and 71
	// whose size in sprites[2] reaches limit, otherwise 70.
	if( world.detailEffects && ( shadowSize = anim[ 1 ][ team ] - GameScreen.scaleY( ( jumpHeight + stackOffset ) >> 1 ) ) > 1 ) 
	{
		int limit = shadowSize + ( shadowSize >> 1 );

		// pick the shadow sprite whose size fits the height
		index = 74;
		for( ofY = 1; ofY < 6 && sprites[ 2 ][ index ] < limit; index = 74 - ( ofY - 1 ), ofY++ ) {}

		// Rows are [sprite, x, y]. Shadows use a positive index and body parts a negative one, and
		// drawList must have room for every row added.
		drawList[ drawCount ][ 0 ] = (short) index;
 		drawList[ drawCount ][ 1 ] = (short) baseX;
		drawList[ drawCount ][ 2 ] = (short) baseY;
		drawCount++;
	}
	
	// animParts holds triples of rows: x offset, y offset and sprite for each body part. Listing
	// stops at the first zero sprite in this column.
	for( int part = 0; part < parts.length && parts[ part + 2 ][ animColumn ] != 0; part += 3 )    	
	{
		if( parts[ part + 2 ][ animColumn ] != 0 )
		{
		  partX = GameScreen.scaleX( worldX ) + parts[ part + 0 ][ animColumn ] + shiftX - world.cameraX;
		  // jumpHeight is taken off in world units before scaling; stackOffset is taken off in
		  // screen units after it.
		  partY = GameScreen.scaleY( worldY - jumpHeight ) - parts[ part + 1 ][ animColumn ] - world.cameraY - stackOffset;

			if( ( index = parts[ part + 2 ][ animColumn ] ) != 0 )
			{
				drawList[ drawCount ][ 0 ] = (short) -index;
				drawList[ drawCount ][ 1 ] = (short) partX;
				drawList[ drawCount ][ 2 ] = (short) partY;
				drawCount++;
			}
		}
	}
		
	return drawCount;
}

/**
 * Set by setTilePosition. They are the return target for the homeward plan and for respawn.
 */
int homeX;
int homeY;

/**
 * Puts the agent back on its home tile with its saved facing and a fresh start delay. For kind 1,
 * or kind 2 in two-player, the shared accumulator is cleared first, so the delays start again from
 * zero.
 */
public final void respawn()
{
	setTilePosition( homeX, homeY );

	frame = 0;
	facing = savedFacing;
	if( kind == ( twoPlayer ? 2 : 1 ) ) 
	{
		resetAccumulator();
	}
	idleTimer = rollDelay();
}

/**
 * Saves only one earlier facing. Two calls in a row lose the first saved value.
 */
public final void setFacing( int  newFacing )
{
	savedFacing = facing;
	frame = 0;
	facing = (byte) newFacing;
}


/**
 * setFacing stores the current facing before switching, so repeated calls alternate between two
 * facings.
 */
public final void resetFacing()
{
	setFacing( savedFacing );
}


static final void resetAccumulator()
{
	Agent.accumulator = 0;
}
}
