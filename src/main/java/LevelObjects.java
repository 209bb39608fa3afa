/*
 * Keeps every object of a level in parallel arrays indexed by object number and drives their
 * per-tick logic, player triggers, lock collision tests and drawing. After the arrays and
 * objectCount are filled, prepare must run once; after that render calls update and then draws the
 * active objects. update changes state only for objects near the scroll window, and it reads and
 * writes shared fields of GameScreen, its player and TileMap. Several object types depend on their
 * neighbour in the array: locks, pistons and turret placers read state[i-1], and switches point
 * the camera at object i+1.
 */
import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////////
// Level Object List and Management                       //
///////////////////////////////////////////////////////////
public final class LevelObjects
{
	// Status variables
	public boolean[] active; // Object active in the level?
	/**
	 * Every loop stops at this count, so array entries beyond it are ignored.
	 */
	public int objectCount;
	public int[] x;
	public int[] y;
	/**
	 * Used as the object's square size in pixels in every overlap test.
	 */
	public int[] sprite;
	/**
	 * Its meaning depends on type: charges, animation step, on/off flag, slide offset, or a
	 * placer's turret kind and delay.
	 */
	public int[] state;
	public byte[] type;
	public long lastTick, lastBlink;
	/**
	 * blinked flips every 500 ms and blink flips on every 50 ms logic tick.
	 */
	public boolean blinked = false, blink = false;
	/**
	 * Maps a placer slot to its object index; spawnTimer and turrets share the same slot
	 * numbering.
	 */
	private int[] placers;
	private int[] spawnTimer;
	/**
	 * Holds the enemy slot of the turret spawned by each placer, or -1 while none has been
	 * spawned.
	 */
	public int[] turrets;

	// Object Rects
	private int[][] spriteRect = new int[][]
	{
		{ 0, 0, 16, 16 },
		{ 0, 16, 44, 1 },
		{ 0, 17, 36, 1 },
		{ 0, 18, 28, 1 },
		{ 16, 0, 12, 1 },
		{ 16, 1, 12, 5 },
		{ 28, 0, 16, 16 },
		{ 16, 0, 2, 1 },
		{ 16, 0, 14 - 10, 1 },
		{ 23, 6, 8 - 4, 10 - 6 },
		{ 55, 0, 6, 7 },
		{ 44, 0, 11, 16 },
		{ 14, 105, 34 - 14, 112 - 105 },
		{ 14, 80, 34 - 14, 88 - 80 },
		{ 61, 0, 80 - 61, 19 },
		{ 97, 0, 7, 7 },
		{ 97, 8, 8 + 3, 8 + 3 },
		{ 80, 0, 17, 17 }
	};

	/**
	 * Both timers start now, so the first blink comes after 500 ms and the first logic tick after
	 * 50 ms.
	 */
	public LevelObjects()
	{
		lastTick = System.currentTimeMillis();
		lastBlink = System.currentTimeMillis();
	}

	/**
	 * Must run once after the arrays are filled and before the first update, because turret
	 * placers (type 9) look up their slot in placers.
	 */
	public final void prepare()
	{
		// Lets count the turret placers
		int placerCount = 0;
		int i;
		// Reactor fields gain four charges per level index; for example, state 2 in level 3
		// becomes 14.
		for(i=0;i<objectCount;i++)
		{
			if(type[i]==9) placerCount++;
			// If the object is reactorfield, lets adjust its state
			if(type[i]==0) state[i] += GameScreen.levelIndex*4;
		}
		// Allocate memory for them
		placers = new int[placerCount];
		spawnTimer = new int[placerCount];
		turrets = new int[placerCount];
		// Lets initialize the placers
		int b=0;
		// Slots are filled in object order, so indexOf(i, placers) finds a placer's slot during
		// update and drawing.
		for(i=0;i<objectCount;i++)
		{
			if(type[i]==9)
			{
				placers[b]=i;
				spawnTimer[b]=0;
				turrets[b] = -1;
				b++;
			}
		}
	}

	public final void render(Graphics g)
	{
		// update also clears player.nearLock, so with no objects that flag is left as it was.
		if(objectCount>0) update();

		// Draw Objects
		for(int i=0;i<objectCount;i++)
			if(active[i])
				drawObject(g,i);
	}

	public final void update()
	{
		// Only a lock handled during a logic tick sets this again, so between ticks it reads
		// false.
		GameScreen.player.nearLock = false;
		// Blink
		if(System.currentTimeMillis()-lastBlink>500)
		{
			// Reactor field visibility and placer spawn counting follow this half-second toggle.
			lastBlink = System.currentTimeMillis();
			blinked = !blinked;
		}
		// Update
		if(System.currentTimeMillis()-lastTick>50)
		{
			// Object logic runs at most once per 50 ms, whatever the frame rate.
			lastTick = System.currentTimeMillis();
			blink = !blink;

			for(int i=0;i<objectCount;i++)
			{
				// The window is 132 by 176 pixels from the scroll origin; objects outside it are
				// hidden and their state stays frozen.
				if(GameUtil.rangesOverlap(TileMap.scrollX,TileMap.scrollX+8*16+4,x[i],x[i]+sprite[i])
				&& GameUtil.rangesOverlap(TileMap.scrollY,TileMap.scrollY+11*16,y[i],y[i]+sprite[i]))
				{
					switch(type[i])
					{
						case 0 : // ReactorField
							if(state[i]>0)
							{
								// The player box is 20 pixels wide, centred on posX, and extends
								// height pixels above posY.
								if(GameUtil.rectsOverlap(GameScreen.player.posX-10,GameScreen.player.posY-GameScreen.player.height,20,GameScreen.player.height,x[i],y[i],sprite[i],sprite[i]))
								{
									// While health is below ten times maxHealth, each tick in the
									// field adds 10 and uses one charge.
									if(GameScreen.player.health<GameScreen.player.maxHealth*10)
									{
										GameScreen.player.health+=10;
										state[i]--;
										if(GameScreen.player.deathTimer!=0) GameScreen.player.deathTimer=0;
									}
								}
								// A field with charges left blinks; an empty one stays hidden,
								// because the block above is skipped from then on.
								if(state[i]>0) active[i] = blinked;
								else active[i] = false;
							}
						break;
						case 1 : // FireField
							// Cycles through steps 0 to 7, one step per tick.
							state[i]++;
							if(state[i]>7) state[i] = 0;
							active[i] = true;
						break;
						case 2 : // Life Cylinder
							// state counts the remaining pickups; after a pickup the cylinder is
							// hidden for that tick.
							if(state[i]>0)
							{
								active[i] = true;
								// collect the life
								if(GameUtil.rectsOverlap(GameScreen.player.posX-10,GameScreen.player.posY-GameScreen.player.height,20,GameScreen.player.height,x[i],y[i],sprite[i],sprite[i]))
								{
									GameScreen.player.lives++;
									state[i]--;
									active[i] = false;
									MusicTracks.bonus.play();
								}
							}
						break;
						case 3 : // Laser Gate
							// Cycles through steps 0 to 4.
							state[i]++;
							if(state[i]>4) state[i] = 0;
							active[i] = true;
						break;
						case 4 : // Button
						case 6 :
							// Buttons are drawn only while switched on.
							active[i] = state[i] == 1;
						break;
						case 5 : // Lock
							// Follows its switch at i-1, moving 2 per tick up to 42 or down to 0.
							// From closed it takes 21 ticks, about a second, to open fully.
							if(state[i-1]==1 && state[i]<=8*5)
								state[i]+=2;
							else if(state[i-1]==0 && state[i]>0)
								state[i]-=2;
							active[i] = true;
							// Any lock handled in the window tells the player a lock is near.
							GameScreen.player.nearLock = true;
						break;
						case 7 : // Piston
							// A piston follows its switch at i-1 one step per tick, between 0 and
							// 8.
							if(state[i-1]==1 && state[i]<8)
								state[i]++;
							else if(state[i-1]==0 && state[i]>0)
								state[i]--;
							active[i] = true;
						break;
						case 8 : // Armor Cylinder
							if(state[i]>0)
							{
								active[i] = true;
								// collect the armor
								if(GameUtil.rectsOverlap(GameScreen.player.posX-5,GameScreen.player.posY-GameScreen.player.height,10,GameScreen.player.height,x[i],y[i],sprite[i],sprite[i]))
								{
									// Bonus is 6*(4-difficulty) and falls back to 3 once that is
									// not positive; difficulty 1 gives 18.
									GameScreen.player.armor+=(4-GameScreen.difficulty)>0?6*(4-GameScreen.difficulty):3;
									state[i]--;
									active[i] = false;
									MusicTracks.bonus.play();
								}
							}
						break;
						case 9: // Turret Placer
							// Spawning needs the placer's top third inside the vertical window and
							// spawning enabled.
							if(!(!GameUtil.rangesOverlap(TileMap.scrollY,TileMap.scrollY+11*16,y[i],y[i]+sprite[i]/3) || GameScreen.spawnDisabled))
							{
								int b = GameUtil.indexOf(i,placers);
								// If switch is open ( = 0 ) and the turret is deactivated
								if(state[i-1]==0 && turrets[b]==-1)
								{
									// Lets activate the counter
									if(blinked) spawnTimer[b]++;
									// Lets spawn it
									if(spawnTimer[b]>=10+5*state[i])
									{
										// Takes the first free enemy slot. If none is free the
										// timer keeps its value and the spawn is tried again on
										// the next tick.
										for(int a=0;a<GameScreen.enemies.length;a++)
											if(GameScreen.enemies[a]==null)
											{
												GameScreen.enemies[a] = new Fighter((byte)state[i],(byte)state[i],x[i]+sprite[i]/2,20,x[i]+sprite[i]/2,y[i]+sprite[i]-16,(byte)a);
												spawnTimer[b] = 0;
												turrets[b] = a;
												break;
											}
										// Spawned: the placer stays hidden this tick
										if(spawnTimer[b]==0) break;
									}
									// Reached while waiting, or when no enemy slot was free; after
									// a spawn the break above skips this.
									active[i] = true;
								}
							}
						break;
						case 10: // Button 2
							if(state[i]>0)
							{
								// The player must stand on it and press use; usePressed is cleared
								// on every tick while the button is live, so only a fresh press
								// counts.
								if(GameUtil.rectsOverlap(GameScreen.player.posX-10,GameScreen.player.posY-GameScreen.player.height,20,GameScreen.player.height,x[i],y[i],sprite[i],sprite[i])&&GameScreen.player.usePressed)
								{
									state[i]--;
									// The button in level 11 completes the game; from level 4 the
									// next level is 12, and from any other level it is 13.
									if(GameScreen.levelIndex==11) GameScreen.levelComplete = true;
									else
									{
										GameScreen.nextLevel = (byte)(GameScreen.levelIndex==4?12:13);
										GameScreen.eventState = 2;
										GameScreen.levelChanged = true;
										GameScreen.levelLoading = true;
									}
								}
								GameScreen.player.usePressed = false;
							}
						break;
						case 11: // Reactor
							// Repair is started by handleTriggers setting state 1; the image swap
							// happens once, then the count runs from 2 to 100, about 98 ticks.
							if(state[i]==1)
							{
								state[i]++;
								GameScreen.reactorImage = null;
								GameScreen.reactorImage = GameUtil.loadImage("/reactoroff.png");
								GameScreen.player.usePressed = false;
							}
							else if(state[i]>1) // Reactor has been repaired
							{
								state[i]++;
								if(state[i] == 100)
								{
									GameScreen.levelComplete = true;
								}
							}
							active[i] = true;
						break;
					}
				}
				else
				{
					// Objects outside the window are hidden until they come back into view.
					active[i] = false;
				}
			}
		}
	}

	// Trigger Check
	public final void handleTriggers()
	{
		for(int i=0;i<objectCount;i++)
		{
			if(type[i]==4) // Switch
			if(GameUtil.rectsOverlap(GameScreen.player.posX-10,GameScreen.player.posY-GameScreen.player.height,20,GameScreen.player.height,x[i],y[i],sprite[i],sprite[i]))
			{
				// State 2 marks a gate switch that opens only once every type-6 switch is on.
				// Other switches toggle and queue a camera focus on the object they control, i+1.
				if(state[i]==2)
					activateGate(i);
				else
				{
					state[i] = state[i]==0?1:0;
					MusicTracks.button.play();
					GameScreen.focusX[GameScreen.focusCount] = x[i+1];
					GameScreen.focusY[GameScreen.focusCount] = y[i+1];
					GameScreen.focusCount++;
					GameScreen.eventState = 1;
				}
			}


			if(type[i]==6) // Switch
			if(GameUtil.rectsOverlap(GameScreen.player.posX-10,GameScreen.player.posY-GameScreen.player.height,20,GameScreen.player.height,x[i],y[i],sprite[i],sprite[i]))
			{
				state[i] = state[i]==0?1:0;
				MusicTracks.button.play();
				GameScreen.focusX[GameScreen.focusCount] = x[i+1];
				// The focus point is 48 pixels below the controlled object.
				GameScreen.focusY[GameScreen.focusCount] = y[i+1]+(16*3);
				GameScreen.focusCount++;
				GameScreen.eventState = 1;
			}

			// Only the reactor the player stands at starts its repair.
			if(type[i]==11) // Reactor
			if(GameUtil.rectsOverlap(GameScreen.player.posX-10,GameScreen.player.posY-GameScreen.player.height,20,GameScreen.player.height,x[i],y[i],sprite[i],sprite[i]))
				if(state[i] == 0) state[i]++; // Start repairing!
		}
	}

	// Open all the Gates
	private final void activateGate(int i)
	{
		// Each switch still off is queued as a focus point; the gate opens only if none is found.
		boolean allswitches = true;
		for(int a=0;a<objectCount;a++)
			if(type[a]==6&&state[a]==0)
			{
				allswitches = false;
				GameScreen.focusX[GameScreen.focusCount] = x[a];
				GameScreen.focusY[GameScreen.focusCount] = y[a];
				GameScreen.focusCount++;
				GameScreen.eventState = 1;
			}
		if(allswitches)
		{
			state[i] = 1;
			MusicTracks.button.play();
			GameScreen.focusX[GameScreen.focusCount] = x[i+1];
			GameScreen.focusY[GameScreen.focusCount] = y[i+1];
			GameScreen.focusCount++;
			GameScreen.eventState = 1;
		}
	}

	// Dodging the Lock
	public final boolean collidesMovingBlock(int playerX,int playerY, boolean facingRight)
	{
		// The player box is 16 by 30, ending at playerY. The lock's height shrinks by its slide
		// offset: with sprite 48 and state 42, 6 pixels remain. Only locks ahead in the facing
		// direction count.
		boolean collides = false;
		int i;
		for(i=0;i<objectCount;i++)
		{
			if(type[i]==5)
			if(GameUtil.rectsOverlap(playerX-8,playerY-30,16,30,x[i],y[i],11,sprite[i]-state[i]))
				if((facingRight&&x[i]>playerX) || (!facingRight&&x[i]<playerX))
					collides = true;
		}
		return collides;
	}

	// Dodging the Lock
	public final boolean isUnderMovingBlock(int playerX)
	{
		// True when any lock lies within 15 pixels horizontally, whatever its height or slide
		// state.
		boolean near = false;
		for(int a=0;a<objectCount;a++)
		{
			if(type[a]==5)
			if(GameUtil.rangesOverlap(playerX-(5*3),playerX+(5*3),x[a],x[a]+11))
				near = true;
		}
		return near;
	}


	///////////////////////////////////////////////////////////
	// Draw Object Sprites                                    //
	///////////////////////////////////////////////////////////
	private void drawObject(Graphics g, int a)
	{
		switch(type[a])
		{
			case 0 : // ReactorField
				GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[0],x[a]-TileMap.scrollX,y[a]-TileMap.scrollY);
			break;
			case 1 : // FireField
				// From left to center
				if(state[a]<6)
				{
					// The left segment moves down 6 pixels every two steps and is drawn only for
					// steps 0 to 5.
					int i = state[a]/2;
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[5]
					,x[a]-TileMap.scrollX+18,y[a]-TileMap.scrollY+9 + (i)*6);
				}
				// From right to center
				byte state2 = (byte)(state[a]*4);
				// state2 is the step times four; step 3 gives 12, so the 8 bit and the 0x18 test
				// both draw.
				if((state2&8)!=0)
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[1],x[a]-TileMap.scrollX+2,y[a]-TileMap.scrollY+6);
				if((state2&0x10)!=0)
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[2],x[a]-TileMap.scrollX+6,y[a]-TileMap.scrollY+6);
				if((state2&0x20)!=0)
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[3],x[a]-TileMap.scrollX+10,y[a]-TileMap.scrollY+6);
				if((state2&0x18)!=0) // 3 wide
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[4],x[a]-TileMap.scrollX+18,y[a]-TileMap.scrollY+6);
			break;
			case 2 : // Life Cylinder
				GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[6],x[a]-TileMap.scrollX,y[a]-TileMap.scrollY);
			break;
			case 3 : // Laser
				if(state[a]<4)
				{
					// The segment climbs 4 pixels per step for steps 0 to 3.
					int i = state[a];
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[9]
					,x[a]-TileMap.scrollX+6,y[a]-TileMap.scrollY+21-i*4);
				}
				byte laserState = (byte)(state[a]*2);
				if((laserState&2)!=0)
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[7],x[a]-TileMap.scrollX+3,y[a]-TileMap.scrollY+6);
				if((laserState&3)!=0)
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[7],x[a]-TileMap.scrollX+11,y[a]-TileMap.scrollY+6);
				if((laserState&3)!=0||(laserState&6)!=0)
					GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[8],x[a]-TileMap.scrollX+6,y[a]-TileMap.scrollY+6);
			break;
			case 4 : // Button
			case 6 :
				GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[10],x[a]-TileMap.scrollX+5,y[a]-TileMap.scrollY+6);
			break;
			case 5 : // Lock
				// The clip keeps the three stacked 16-pixel pieces inside the lock's 11 by 48 area
				// while they slide up by state.
				int[] clip = new int[]{x[a]-TileMap.scrollX,y[a]-TileMap.scrollY,11,16*3};

				GameUtil.drawImageInRegion(g,GameScreen.objectImage,spriteRect[11],x[a]-TileMap.scrollX,y[a]-TileMap.scrollY-state[a],clip);
				GameUtil.drawImageInRegion(g,GameScreen.objectImage,spriteRect[11],x[a]-TileMap.scrollX,y[a]-TileMap.scrollY+16-state[a],clip);
				GameUtil.drawImageInRegion(g,GameScreen.objectImage,spriteRect[11],x[a]-TileMap.scrollX,y[a]-TileMap.scrollY+32-state[a],clip);
			break;
			case 7 : // Piston
				int[] clip2 = new int[]{x[a]-TileMap.scrollX+14,y[a]-TileMap.scrollY+9,20,7};
				// The upper half moves down and the lower half up as state grows, each clipped to
				// its own strip.
				GameUtil.drawImageInRegion(g,TileMap.tileset,spriteRect[12],x[a]-TileMap.scrollX+14,y[a]-TileMap.scrollY+9 - 8 +  state[a],clip2);

				int[] clip3 = new int[]{x[a]-TileMap.scrollX+14,y[a]-TileMap.scrollY+16,20,8};
				GameUtil.drawImageInRegion(g,TileMap.tileset,spriteRect[13],x[a]-TileMap.scrollX+14,y[a]-TileMap.scrollY+16 + 8- state[a],clip3);
			break;
			case 8 : // Armor
				GameUtil.drawImage(g,GameScreen.objectImage,spriteRect[14],x[a]-TileMap.scrollX,y[a]-TileMap.scrollY);
			break;
			case 9 : // Turret Placer
				// Reads the previous object's state: the clip shrinks by 2 pixels per unit, and
				// the placer is not drawn at 8 or more.
				if(state[a-1]<8)
				{
					int b = GameUtil.indexOf(a,placers);
					int[] clip4 = new int[]{x[a]-TileMap.scrollX+24-(spriteRect[17][2]/2),y[a]-TileMap.scrollY+16-(spriteRect[17][3]/2)+state[a-1],spriteRect[17][2],spriteRect[17][3]-(state[a-1]*2)};
					// Animation stages begin at 4+5s, 6+5s and 8+5s; with state 2 these are 14, 16
					// and 18, before the spawn at 20.
					if(spawnTimer[b]<8+5*state[a]) // activating
					{
						if(spawnTimer[b]>=6+5*state[a])
							GameUtil.drawImageInRegion(g,GameScreen.objectImage,spriteRect[16],x[a]-TileMap.scrollX+24-(spriteRect[16][2]/2),y[a]-TileMap.scrollY+16-(spriteRect[16][3]/2),clip4);
						else if(spawnTimer[b]>=4+5*state[a])
							GameUtil.drawImageInRegion(g,GameScreen.objectImage,spriteRect[15],x[a]-TileMap.scrollX+24-(spriteRect[15][2]/2),y[a]-TileMap.scrollY+16-(spriteRect[15][3]/2),clip4);
					}
					else
						GameUtil.drawImageInRegion(g,GameScreen.objectImage,spriteRect[17],x[a]-TileMap.scrollX+24-(spriteRect[17][2]/2),y[a]-TileMap.scrollY+16-(spriteRect[17][3]/2),clip4);
				}
			break;
			case 11 : // Reactor
				// Draws whichever reactor image update last loaded.
				g.drawImage(GameScreen.reactorImage,x[a]-TileMap.scrollX,y[a]-TileMap.scrollY,Graphics.TOP|Graphics.LEFT);
			break;
		}
	}
}
