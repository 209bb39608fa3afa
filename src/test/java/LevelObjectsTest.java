/*
 * Checks the objects of the shipped levels while the game thread runs. Each test places the hero,
 * presses the use key and then waits under the game's lock for object states, camera focus points,
 * enemy slots or the level to change. KEY_8 is a down key, so in play it sets usePressed and calls
 * levelObjects.handleTriggers on the calling thread. Fields are set inside synchronized(screen),
 * so no tick runs halfway through a change.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The objects of the shipped levels, in play. Level 0's slots are named below. */
public class LevelObjectsTest extends GameHarness
{
  /**
   * Indexes into levelObjects' arrays for level 0, in the order startLevel reads /level0.dat;
   * slots 10 and 14 have no name here.
   */
  static final int FIELD = 0, LIFE = 1, ARMOUR = 2, SWITCH = 3, LOCK = 4, FIRE = 5, LASER = 6, SWITCH_A = 7, PISTON_A = 8,
      SWITCH_B = 9, GATE = 11, GATE_LOCK = 12, TURRET_SWITCH = 13;

  /**
   * Follows newGame's order: startLevel calls player.spawn, so a player must exist first.
   * Replacing enemies afterwards throws away the fighters that startLevel just placed.
   */
  @Before
  public void levelZeroWithoutEnemies() throws Exception
  {
    // The lock keeps a tick from running between loading the level and clearing its enemies.
    synchronized( screen )
    {
      GameScreen.player = new Fighter();
      GameScreen.startLevel( 0 );
      GameScreen.enemies = new Fighter[ 8 ];
      GameScreen.player.armor = 100;
    }
  }

  /** Puts the hero at x on the floor and waits until the camera has brought x into view. */
  static void moveHeroTo( int x ) throws Exception
  {
    synchronized( screen )
    {
      // Only x moves and posY keeps its spawn value, so every x used here must lie on the spawn
      // floor.
      GameScreen.player.posX = x;
    }
    // The camera counts as there when scrollX lies in [x - 90, x - 40], or sits at its right limit
    // for points near the map's end; for x 104 that is scrollX 14 to 64.
    waitFor( "the camera at " + x, () -> TileMap.scrollX <= x - 40 && x - 90 <= TileMap.scrollX
        || TileMap.scrollX == TileMap.maxScrollX );
  }

  static void useAt( int x ) throws Exception
  {
    moveHeroTo( x );
    // keyPressed ignores keys while eventState is not 0, so a second use must wait for the
    // previous event to end.
    press( KEY_8 );
  }

  static void waitForEventEnd() throws Exception
  {
    // tick copies eventState != 0 into enemiesPassive before the camera step that resets
    // eventState. Requiring both therefore waits for one more tick after the event.
    waitFor( "the camera event to end", () -> GameScreen.eventState == 0 && !GameScreen.enemiesPassive );
  }

  @Test
  public void renderHealsAddsALifeRaisesArmourAndAnimates() throws Exception
  {
    synchronized( screen )
    {
      GameScreen.player.health = 200;
      GameScreen.player.armor = 1;
      GameScreen.difficulty = 1;
    }
    moveHeroTo( 104 );
    waitFor( "the field to heal", () -> GameScreen.player.health > 200 && GameScreen.levelObjects.state[ FIELD ] < 2 );
    moveHeroTo( 144 );
    waitFor( "a life", () -> GameScreen.player.lives == 1 && GameScreen.levelObjects.state[ LIFE ] == 0 );
    moveHeroTo( 185 );
    waitFor( "armour", () -> GameScreen.player.armor == 1 + 18 );
    moveHeroTo( 300 );
    // These two values are a snapshot. The wait only needs each state to differ from it once.
    int fire = GameScreen.levelObjects.state[ FIRE ];
    int laser = GameScreen.levelObjects.state[ LASER ];
    waitFor( "fire and laser to animate", () -> GameScreen.levelObjects.state[ FIRE ] != fire && GameScreen.levelObjects.state[ LASER ] != laser );
  }

  @Test
  public void aSwitchShowsItsLockWhichRisesAndLetsTheHeroPass() throws Exception
  {
    moveHeroTo( 200 );
    // A 1.5 s walk right from 200 must stop short of 280, blocked by the lock block at x 265.
    screen.keyPressed( KEY_6 );
    Thread.sleep( 1500 );
    screen.keyReleased( KEY_6 );
    synchronized( screen )
    {
      assertTrue( GameScreen.player.posX < 280 );
      assertTrue( GameScreen.levelObjects.isUnderMovingBlock( 265 ) );
      assertTrue( GameScreen.levelObjects.collidesMovingBlock( 265, 208, true ) );
      assertFalse( GameScreen.levelObjects.collidesMovingBlock( 265, 208, false ) );
    }

    useAt( 232 );
    synchronized( screen )
    {
      // handleTriggers ran inside press on this thread, so the switch state and the first focus
      // point (272, the lock) are already set.
      assertEquals( 1, GameScreen.levelObjects.state[ SWITCH ] );
      assertEquals( 1, GameScreen.eventState );
      assertEquals( 272, GameScreen.focusX[ 0 ] );
      // No key acts during the event.
      screen.keyPressed( KEY_6 );
      // The check runs under the lock, so no tick can end the event before the key is tried.
      assertFalse( GameScreen.player.walking );
    }
    waitFor( "passive enemies while the camera pans", () -> GameScreen.enemiesPassive && GameScreen.spawnDisabled );
    waitForEventEnd();
    waitFor( "the lock to rise", () -> GameScreen.levelObjects.state[ LOCK ] > 40 );
    assertFalse( GameScreen.levelObjects.collidesMovingBlock( 265, 208, true ) );

    screen.keyPressed( KEY_6 );
    waitFor( "the hero past the lock", () -> GameScreen.player.posX > 300 );
    screen.keyReleased( KEY_6 );
  }

  @Test
  public void theGateSwitchOpensOnlyWhenEverySwitchOfTypeSixIsOn() throws Exception
  {
    // Before switches A and B are on, the gate switch is set to state 2 and queues one focus point
    // for each of them, at x 408 and 488.
    useAt( 568 );
    synchronized( screen )
    {
      assertEquals( 2, GameScreen.levelObjects.state[ GATE ] );
      assertEquals( 2, GameScreen.focusCount );
      assertEquals( 408, GameScreen.focusX[ 0 ] );
      assertEquals( 488, GameScreen.focusX[ 1 ] );
    }
    waitForEventEnd();

    useAt( 416 );
    // Read without the lock, because the trigger was handled synchronously inside press.
    assertEquals( 1, GameScreen.levelObjects.state[ SWITCH_A ] );
    assertEquals( 176 + 48, GameScreen.focusY[ 0 ] );
    waitForEventEnd();
    // The piston paired with switch A reaches state 8 once that switch is on.
    waitFor( "the piston to follow", () -> GameScreen.levelObjects.state[ PISTON_A ] == 8 );
    useAt( 496 );
    assertEquals( 1, GameScreen.levelObjects.state[ SWITCH_B ] );
    waitForEventEnd();

    // With both switches on, the gate switch is set to state 1 and points the camera at x 600.
    useAt( 568 );
    assertEquals( 1, GameScreen.levelObjects.state[ GATE ] );
    assertEquals( 600, GameScreen.focusX[ 0 ] );
    waitForEventEnd();
    waitFor( "the gate's lock to rise", () -> GameScreen.levelObjects.state[ GATE_LOCK ] > 40 );
  }

  @Test
  public void aTurretPlacerSpawnsWhileItsSwitchIsOpenAndCountsAgainAfterARemoval() throws Exception
  {
    moveHeroTo( 640 );
    // The placer fills slot 0 and records that slot in turrets[0].
    waitFor( "a turret enemy", () -> GameScreen.enemies[ 0 ] != null && GameScreen.levelObjects.turrets[ 0 ] == 0 );
    synchronized( screen )
    {
      GameScreen.enemies[ 0 ].health = 0;
    }
    // tick nulls the slot once removeRequested is set and resets any turrets entry holding that
    // slot to -1.
    waitFor( "the removal", () -> GameScreen.enemies[ 0 ] == null && GameScreen.levelObjects.turrets[ 0 ] == -1 );
    waitFor( "the next turret enemy", () -> GameScreen.enemies[ 0 ] != null && GameScreen.levelObjects.turrets[ 0 ] == 0 );

    synchronized( screen )
    {
      GameScreen.enemies[ 0 ].health = 0;
      // The hero is moved without a camera wait because press runs handleTriggers at once.
      GameScreen.player.posX = 656;
      press( KEY_8 );
      assertEquals( 1, GameScreen.levelObjects.state[ TURRET_SWITCH ] );
    }
    waitForEventEnd();
    waitFor( "the removal", () -> GameScreen.levelObjects.turrets[ 0 ] == -1 );
    // About 2 s, or over 30 ticks of the 60 ms loop, with no new turret enemy.
    Thread.sleep( 2000 );
    assertNull( GameScreen.enemies[ 0 ] );
  }

  @Test
  public void levelButtonsLeadFromLevelFourToTwelveAndEndLevelEleven() throws Exception
  {
    synchronized( screen )
    {
      GameScreen.startLevel( 4 );
      GameScreen.enemies = new Fighter[ 8 ];
    }
    useAt( 808 );
    // levelLoading may already be over when this is checked, so reaching level 12 also passes.
    waitFor( "the loading frame", () -> GameScreen.levelLoading || GameScreen.levelIndex == 12 );
    waitFor( "level 12", () -> GameScreen.levelIndex == 12 && GameScreen.state == 2 && GameScreen.eventState == 0 );

    synchronized( screen )
    {
      GameScreen.startLevel( 11 );
      GameScreen.enemies = new Fighter[ 8 ];
    }
    useAt( 128 );
    // Level 11's button ends the level instead of loading another: MESSAGE (7) with LEVEL_COMPLETE
    // (1).
    waitFor( "level complete", () -> GameScreen.state == 7 && GameScreen.subState == 1 );
    assertEquals( 11, GameScreen.levelIndex );
  }

  @Test
  public void theUseKeyAtTheReactorRepairsItAndTheLevelEndsSoonAfter() throws Exception
  {
    Image working;
    synchronized( screen )
    {
      GameScreen.startLevel( 2 );
      GameScreen.enemies = new Fighter[ 8 ];
      // startLevel loads a fresh reactor image, so a repair is detected as a different Image
      // object.
      working = GameScreen.reactorImage;
      // Far from the reactor, the use key leaves it as it is.
      press( KEY_8 );
      assertEquals( 0, GameScreen.levelObjects.state[ 1 ] );
    }
    useAt( 416 );
    waitFor( "the repaired reactor's image", () -> GameScreen.reactorImage != working && GameScreen.reactorImage != null );
    long start = System.currentTimeMillis();
    waitFor( "level complete", () -> GameScreen.state == 7 && GameScreen.subState == 1 );
    // The level ends more than 3 s after the new image appears.
    assertTrue( System.currentTimeMillis() - start > 3000 );
  }
}
