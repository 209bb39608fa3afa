import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: menu, help, play and message screens. Its thread runs one tick about every
 * 60 ms and repaints. Game state is static, so Fighter and LevelObjects reach it directly.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
  // Screens (state)
  private final static int MENU = 0;
  private final static int HELP = 1;
  private final static int PLAY = 2;
  final static int MESSAGE = 7;
  private final static int EXIT = 9;
  // Messages (subState while state is MESSAGE); Fighter sets GAME_OVER itself
  private final static int LEVEL_COMPLETE = 1;
  private final static int GAME_WON = 2;
  final static int GAME_OVER = 3;

  // Frames of the font
  private final static int NEW_GAME = 0;
  private final static int SOUND_ON = 1;
  private final static int SOUND_OFF = 2;
  private final static int DIFFICULTY = 3;
  private final static int HELP_ITEM = 4;
  private final static int EXIT_ITEM = 5;
  private final static int MESSAGE_FRAMES = 6; // level complete, game won, game over
  private final static int LOADING = 9;
  private final static int HELP_FIRST = 10;
  private final static int HELP_LAST = 28;

  private final static int BACKGROUND = 0xe0e0e0;
  // Menu items in order; the sound item shows SOUND_OFF while sound is off
  private final static int[] menuFrames = { NEW_GAME, SOUND_ON, DIFFICULTY, HELP_ITEM, EXIT_ITEM };

  /**
   * Weapon for each key index of GameCanvas.keyCodes[0]: fire and '5' punch with weapon 1, '1'
   * '3' '7' '9' give weapons 0 to 3, '*' and '#' the jump attacks 4 and 5; -1 is no attack.
   */
  private final static byte[] weaponKeys = { -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 0, 1, 2, 3, -1, 4, 5 };

  // Each level's start on its floor
  public static int[] spawnX = { 24, 24, 24, 24, 24, 24, 24, 24, 296, 24, 24, 200, 24, 296 };
  public static int[] spawnY = { 208, 128, 64, 224, 240, 256, 240, 128, 640, 80, 64, 16, 448, 64 };

  public static Fighter player = null;
  public static Fighter[] enemies = new Fighter[ 8 ];
  public static LevelObjects levelObjects = null;
  public static int levelIndex = 0;
  public static int difficulty = 1;
  public static int score = 0;
  public static int hits = 0;
  // Enemy slot attacking from the left and from the right of the player, -1 when none
  public static int leftAttacker = -1;
  public static int rightAttacker = -1;
  // Enemy health bar rows in use, and the one empty row between them
  public static byte hudSlots = 0;
  public static byte freeHudSlot = 0;
  public static boolean enemiesPassive = false;
  public static boolean spawnDisabled = false;
  public static boolean inputRight = true;
  public static boolean running = false;
  public static int state = MENU;
  public static int subState = 0;

  public static FlippableSprite heroBody = null;
  public static FlippableSprite heroHead = null;
  public static int heroState = 0;
  public static FlippableSprite[] bodySprites = new FlippableSprite[ 5 ];
  public static FlippableSprite[][] headSprites = new FlippableSprite[ 5 ][ 5 ];
  public static Image hudImage = null;
  public static Image objectImage = null;
  public static Image reactorImage = null;

  public static boolean levelComplete = false;
  public static boolean levelChanged = false;
  public static boolean levelLoading = false;
  public static byte nextLevel = 0;
  // 1 while the camera shows what a switch drives, 2 while a level button loads the next level
  public static int eventState = 0;
  public static int focusCount = 0;
  public static int[] focusX = null;
  public static int[] focusY = null;
  private static int focusIndex = 0;

  public SpriteSheet font = null;
  int menuItem = 0;

  public GameScreen()
  {
    GameUtil.loadSoundSettings();
    MusicTracks.loadTracks();
    TileMap.initBuffer();
    font = new SpriteSheet( "font" );
    objectImage = GameUtil.loadImage( "/objects.png" );
    hudImage = GameUtil.loadImage( "/hud.png" );
    state = MENU;
    new Thread( this ).start();
    MusicTracks.intro.play();
  }

  public final void run()
  {
    while( state != EXIT )
    {
      tick();
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep( 60 );
      }
      catch( InterruptedException e )
      {
      }
    }
  }

  /**
   * The enemies' own rule from Fighter.handleAttack, for the player's swing.
   */
  public static boolean playerHitLands()
  {
    return player.target != null && player.target.deathTimer == 0 && !player.target.stunned && player.isHitAt( player.weaponIndex );
  }

  public final static void newGame()
  {
    player = new Fighter();
    startLevel( 0 );
  }

  /**
   * Loads the map and /levelL.dat: the objects (type, x, y, size, state), then the enemies (level,
   * variant, x, y, patrol range), each into the enemy slot of its place in the file.
   */
  public final static void startLevel( int level )
  {
    levelIndex = level;
    TileMap.loadLevel( level );
    DataReader data = new DataReader( "/level" + level + ".dat", 512 );
    levelObjects = new LevelObjects();
    int count = levelObjects.objectCount = data.readByte();
    levelObjects.type = new byte[ count ];
    levelObjects.x = new int[ count ];
    levelObjects.y = new int[ count ];
    levelObjects.sprite = new int[ count ];
    levelObjects.state = new int[ count ];
    levelObjects.active = new boolean[ count ];
    for( int i = 0; i < count; i++ )
    {
      levelObjects.type[ i ] = data.readByte();
      levelObjects.x[ i ] = data.readShort();
      levelObjects.y[ i ] = data.readShort();
      levelObjects.sprite[ i ] = data.readUnsignedByte();
      levelObjects.state[ i ] = data.readByte();
    }
    levelObjects.prepare();
    // One trigger queues at most one focus point per object.
    focusX = new int[ count ];
    focusY = new int[ count ];
    enemies = new Fighter[ 8 ];
    int enemyCount = data.readByte();
    for( byte slot = 0; slot < enemyCount; slot++ )
    {
      byte enemyLevel = data.readByte();
      byte variant = data.readByte();
      int x = data.readShort();
      int y = data.readShort();
      enemies[ slot ] = new Fighter( enemyLevel, variant, x, data.readShort(), x, y, slot );
    }
    player.spawn( spawnX[ level ], spawnY[ level ] );
    reactorImage = GameUtil.loadImage( "/reactor.png" );
    eventState = 0;
    focusCount = 0;
    focusIndex = 0;
    enemiesPassive = false;
    spawnDisabled = false;
    hudSlots = 0;
    freeHudSlot = 0;
    levelComplete = false;
    levelChanged = false;
    levelLoading = false;
    running = true;
    state = PLAY;
  }

  private final synchronized void tick()
  {
    if( state != PLAY || !running )
    {
      return;
    }
    // A level button: the next paint shows the loading frame, the tick after loads the level.
    if( levelChanged )
    {
      levelChanged = false;
      return;
    }
    if( levelLoading )
    {
      startLevel( nextLevel );
      return;
    }
    if( levelComplete || GameUtil.rectsOverlap( player.posX - 10, player.posY - player.height, 20, player.height, TileMap.exitPositions[ 2 * levelIndex ], TileMap.exitPositions[ 2 * levelIndex + 1 ], 0, 0 ) )
    {
      running = false;
      state = MESSAGE;
      subState = LEVEL_COMPLETE;
      return;
    }
    enemiesPassive = spawnDisabled = eventState != 0;
    // A switch's event: the camera visits each focus point in turn, then returns to the player.
    if( eventState == 1 && TileMap.updateCamera( focusX[ focusIndex ], focusY[ focusIndex ], true ) && ++focusIndex >= focusCount )
    {
      focusCount = 0;
      focusIndex = 0;
      eventState = 0;
    }
    player.update();
    for( int i = 0; i < enemies.length; i++ )
    {
      if( enemies[ i ] != null )
      {
        enemies[ i ].update();
        if( enemies[ i ].removeRequested )
        {
          enemies[ i ] = null;
          for( int b = 0; b < levelObjects.turrets.length; b++ )
          {
            if( levelObjects.turrets[ b ] == i )
            {
              levelObjects.turrets[ b ] = -1;
            }
          }
        }
      }
    }
    if( eventState != 1 )
    {
      TileMap.updateCamera( player.posX, player.posY, player.facingRight );
    }
  }

  protected final synchronized void paint( Graphics g )
  {
    if( state == PLAY && !levelLoading )
    {
      TileMap.paint( g );
      levelObjects.render( g );
      for( int i = 0; i < enemies.length; i++ )
      {
        if( enemies[ i ] != null )
        {
          enemies[ i ].draw( g );
        }
      }
      player.draw( g );
      player.drawHud( g, true );
      for( int i = 0; i < enemies.length; i++ )
      {
        if( enemies[ i ] != null && enemies[ i ].queueSlot != 0 )
        {
          enemies[ i ].drawHud( g, false );
        }
      }
      font.setPosition( 4, 160 );
      font.drawNumber( g, score );
      return;
    }
    GameUtil.fillRectClipped( g, BACKGROUND, 0, 0, 132, 176 );
    if( state == PLAY )
    {
      font.drawCachedFrame( g, LOADING, 66, 80, Graphics.HCENTER | Graphics.TOP );
    }
    else if( state == MENU )
    {
      for( int i = 0; i < menuFrames.length; i++ )
      {
        int frame = menuFrames[ i ] == SOUND_ON && !SoundClip.isEnabled() ? SOUND_OFF : menuFrames[ i ];
        font.drawCachedFrame( g, frame, 30, 40 + 20 * i, Graphics.LEFT | Graphics.TOP );
        if( frame == DIFFICULTY )
        {
          font.setPosition( 34 + font.frameWidth[ DIFFICULTY ], 40 + 20 * i );
          font.drawNumber( g, difficulty );
        }
      }
      // The chosen item is marked on its left.
      GameUtil.fillRectClipped( g, 0, 20, 42 + 20 * menuItem, 5, 5 );
    }
    else if( state == HELP )
    {
      font.drawList( g, 4, 4, 124, 168 );
    }
    else if( state == MESSAGE )
    {
      font.drawCachedFrame( g, MESSAGE_FRAMES + subState - 1, 66, 60, Graphics.HCENTER | Graphics.TOP );
      if( subState == LEVEL_COMPLETE )
      {
        font.setPosition( 50, 80 );
        font.drawNumber( g, score );
        font.setPosition( 50, 95 );
        font.drawNumber( g, hits );
      }
    }
  }

  protected final synchronized void keyPressed( int keyCode )
  {
    int key = GameUtil.indexOf( keyCode, keyCodes[ 0 ] );
    if( key == -1 )
    {
      return;
    }
    boolean up = key == 3 || key == 7;
    boolean down = key == 4 || key == 8;
    boolean walk = isWalkKey( key );
    if( state == MENU )
    {
      if( up )
      {
        menuItem = ( menuItem + menuFrames.length - 1 ) % menuFrames.length;
      }
      else if( down )
      {
        menuItem = ( menuItem + 1 ) % menuFrames.length;
      }
      else if( key <= 2 || key == 11 )
      {
        chooseMenuItem();
      }
    }
    else if( state == HELP )
    {
      if( up )
      {
        font.scrollUp();
      }
      else if( down )
      {
        font.scrollDown();
      }
      else if( key != 16 )
      {
        state = MENU;
      }
    }
    else if( state == MESSAGE )
    {
      if( subState != LEVEL_COMPLETE )
      {
        state = MENU;
      }
      else if( levelIndex == 13 )
      {
        subState = GAME_WON;
      }
      else
      {
        startLevel( levelIndex + 1 );
      }
    }
    else if( state == PLAY && running && eventState == 0 )
    {
      if( up )
      {
        // A jump only from the ground; walking makes it a lunge, as the enemies jump.
        if( !player.jumping && !player.falling )
        {
          player.jumping = true;
          if( player.walking )
          {
            if( player.facingRight )
            {
              player.lungeRight = true;
            }
            else
            {
              player.lungeLeft = true;
            }
          }
        }
      }
      else if( down )
      {
        player.usePressed = true;
        levelObjects.handleTriggers();
      }
      else if( walk )
      {
        inputRight = key == 6 || key == 10;
        player.facingRight = inputRight;
        player.walking = true;
      }
      else if( weaponKeys[ key ] >= 0 && !player.attackPending && ( weaponKeys[ key ] < 4 || player.energy == 10 ) )
      {
        player.weaponIndex = weaponKeys[ key ];
        player.attackPending = true;
      }
    }
  }

  protected final synchronized void keyReleased( int keyCode )
  {
    int key = GameUtil.indexOf( keyCode, keyCodes[ 0 ] );
    if( state == PLAY && isWalkKey( key ) )
    {
      player.walking = false;
    }
  }

  // Left and right, on the keypad or as '4' and '6'
  private final static boolean isWalkKey( int key )
  {
    return key == 5 || key == 6 || key == 9 || key == 10;
  }

  private final void chooseMenuItem()
  {
    switch( menuItem )
    {
      case 0:
        newGame();
        break;
      case 1:
        SoundClip.toggle();
        GameUtil.saveSoundSettings();
        break;
      case 2:
        difficulty = difficulty % 4 + 1;
        break;
      case 3:
        font.setRange( HELP_FIRST, HELP_LAST, 2, BACKGROUND );
        state = HELP;
        break;
      case 4:
        state = EXIT;
        Midlet.currentMidlet.notifyDestroyed();
        break;
    }
  }
}
