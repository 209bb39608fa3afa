/*
 * Starts a new game from the menu before each test, then checks play. The tests cover loading
 * level 0, walking with the camera, camera clamping, jumps and lunges, energy-gated jump attacks,
 * hits and kills, the level exit, winning, game over and enemy palettes. Keys go through the
 * canvas's own handlers. Field changes and their asserts sit inside synchronized(screen), so no
 * tick runs between them.
 */
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest extends GameHarness
{
  @Before
  public void newGameFromTheMenu() throws Exception
  {
    synchronized( screen )
    {
      GameScreen.state = 0;
      screen.menuItem = 0;
      // Menu item 0 with KEY_5 runs newGame, which loads level 0. The wait then holds until the
      // hero rests at spawnY[0].
      press( KEY_5 );
    }
    waitFor( "the hero on the floor", () -> GameScreen.player.posY == GameScreen.spawnY[ 0 ] && !GameScreen.player.falling );
  }

  @Test
  public void newGameLoadsLevelZeroWithTheHeroOnItsFloor() throws Exception
  {
    synchronized( screen )
    {
      assertEquals( 2, GameScreen.state );
      assertEquals( 0, GameScreen.levelIndex );
      // Level 0 has 15 objects and two enemies, in slots 0 and 1, of levels 0 and 1.
      assertEquals( 15, GameScreen.levelObjects.objectCount );
      assertEquals( 0, GameScreen.enemies[ 0 ].level );
      assertEquals( 1, GameScreen.enemies[ 1 ].level );
      assertNull( GameScreen.enemies[ 2 ] );
      // The hero's feet rest on a tile of type 1 with type 0 just above.
      assertEquals( 1, TileMap.getTileType( GameScreen.player.posX, GameScreen.player.posY ) );
      assertEquals( 0, TileMap.getTileType( GameScreen.player.posX, GameScreen.player.posY - 1 ) );
    }
  }

  @Test
  public void walkingMovesTheHeroAndTheCameraFollows() throws Exception
  {
    int startX = GameScreen.player.posX;
    screen.keyPressed( KEY_6 );
    // KEY_6 is walk index 10, which faces right. The camera must leave 0 while the hero gains over
    // 60 px.
    waitFor( "the camera to scroll", () -> TileMap.scrollX > 0 && GameScreen.player.posX > startX + 60 );
    screen.keyReleased( KEY_6 );
    synchronized( screen )
    {
      assertFalse( GameScreen.player.walking );
      assertTrue( GameScreen.player.facingRight );
    }
    screen.keyPressed( KEY_4 );
    synchronized( screen )
    {
      // keyPressed sets facing at once, without waiting for a tick.
      assertFalse( GameScreen.player.facingRight );
    }
    screen.keyReleased( KEY_4 );
  }

  @Test
  public void clampingPutsACameraPastTheMapsEndBackOnIt()
  {
    synchronized( screen )
    {
      TileMap.scrollX = TileMap.maxScrollX + 20;
      TileMap.scrollY = TileMap.maxScrollY + 20;
      TileMap.clampCamera();
      assertEquals( TileMap.maxScrollX, TileMap.scrollX );
      assertEquals( TileMap.maxScrollY, TileMap.scrollY );
    }
  }

  @Test
  public void jumpingRisesAndLandsAgain() throws Exception
  {
    int floor = GameScreen.player.posY;
    press( KEY_2 );
    // A jump from the ground must rise over 40 px and land back at the same y.
    waitFor( "the hero to rise", () -> GameScreen.player.posY < floor - 40 );
    waitFor( "the hero to land", () -> GameScreen.player.posY == floor && !GameScreen.player.falling );
  }

  @Test
  public void jumpWhileWalkingLungesAndJumpAttacksNeedFullEnergy() throws Exception
  {
    synchronized( screen )
    {
      screen.keyPressed( KEY_6 );
      press( KEY_2 );
      // Walking while facing right turns the jump into a lunge. The lock keeps a tick from
      // changing walking in between.
      assertTrue( GameScreen.player.lungeRight );
      screen.keyReleased( KEY_6 );
    }
    // A pending attack blocks any new attack key, so the lunge's attack must finish first.
    waitFor( "the hero to land", () -> !GameScreen.player.jumping && !GameScreen.player.falling && !GameScreen.player.attackPending );
    synchronized( screen )
    {
      GameScreen.player.energy = 9;
      press( KEY_STAR );
      // KEY_STAR is weapon 4, which is accepted only at energy 10.
      assertFalse( GameScreen.player.attackPending );
      GameScreen.player.energy = 10;
      press( KEY_STAR );
      assertTrue( GameScreen.player.attackPending );
      assertEquals( 4, GameScreen.player.weaponIndex );
    }
  }

  /** Puts enemy 0 in reach of the hero's weapon 1 and leaves it alone on the level. */
  private Fighter enemyInReach( int health )
  {
    // The enemy stands 10 px right of the hero at the same y. Slot 1 is emptied so only this enemy
    // acts. Callers hold the lock.
    Fighter enemy = GameScreen.enemies[ 0 ];
    GameScreen.enemies[ 1 ] = null;
    enemy.posX = GameScreen.player.posX + 10;
    enemy.posY = GameScreen.player.posY;
    enemy.health = health;
    GameScreen.player.facingRight = true;
    return enemy;
  }

  @Test
  public void anAttackThatReachesAnEnemyLowersItsHealth() throws Exception
  {
    Fighter enemy;
    synchronized( screen )
    {
      enemy = enemyInReach( 100 );
      GameScreen.player.armor = 100;
      // KEY_3 gives weapon 1.
      press( KEY_3 );
      assertTrue( GameScreen.player.attackPending );
    }
    waitFor( "the hit", () -> enemy.health < 100 );
  }

  @Test
  public void aKillScoresAndTheDeadEnemyLeavesItsSlot() throws Exception
  {
    synchronized( screen )
    {
      enemyInReach( 1 );
      GameScreen.player.armor = 100;
      GameScreen.difficulty = 1;
      press( KEY_3 );
    }
    // One kill at difficulty 1 counts one hit and a score of 6.
    waitFor( "the kill to score", () -> GameScreen.hits == 1 && GameScreen.score == 2 * 3 );
    waitFor( "the slot to be freed", () -> GameScreen.enemies[ 0 ] == null );
  }

  @Test
  public void reachingTheExitShowsLevelCompleteAndAKeyStartsTheNextLevel() throws Exception
  {
    synchronized( screen )
    {
      // tick tests a zero-size point at the exit against the hero's box, 20 px wide and height
      // tall above posY. Setting only x therefore relies on the exit's y lying within that box.
      GameScreen.player.posX = TileMap.exitPositions[ 0 ];
    }
    waitFor( "level complete", () -> GameScreen.state == 7 && GameScreen.subState == 1 );
    assertFalse( GameScreen.running );
    // On LEVEL_COMPLETE below level 13, a key calls startLevel synchronously, so the next level is
    // already loaded here.
    press( KEY_5 );
    assertEquals( 2, GameScreen.state );
    assertEquals( 1, GameScreen.levelIndex );
    assertEquals( GameScreen.spawnX[ 1 ], GameScreen.player.posX );
  }

  @Test
  public void afterTheLastLevelTheGameIsWon() throws Exception
  {
    synchronized( screen )
    {
      GameScreen.startLevel( 13 );
      // levelComplete ends the level without reaching the exit. On level 13 the first key shows
      // GAME_WON, and the next key returns to the menu.
      GameScreen.levelComplete = true;
    }
    waitFor( "level complete", () -> GameScreen.state == 7 && GameScreen.subState == 1 );
    press( KEY_5 );
    assertEquals( 7, GameScreen.state );
    assertEquals( 2, GameScreen.subState );
    press( KEY_5 );
    assertEquals( 0, GameScreen.state );
  }

  @Test
  public void losingTheLastLifeEndsTheGame() throws Exception
  {
    synchronized( screen )
    {
      GameScreen.player.lives = 1;
      GameScreen.player.health = 0;
    }
    // Losing a life with one left respawns the hero with none. A second loss then leads to
    // GAME_OVER (3).
    waitFor( "the respawn", () -> GameScreen.player.lives == 0 && GameScreen.player.health > 0 );
    assertEquals( 2, GameScreen.state );
    synchronized( screen )
    {
      GameScreen.player.health = 0;
    }
    waitFor( "game over", () -> GameScreen.state == 7 && GameScreen.subState == 3 );
    assertFalse( GameScreen.running );
    // On any message other than LEVEL_COMPLETE, any key returns to the menu.
    press( KEY_1 );
    assertEquals( 0, GameScreen.state );
  }

  @Test
  public void anEnemySpriteTakesItsLevelsPalette()
  {
    int[] colours = new int[ 2 ];
    for( int level = 0; level < 2; level++ )
    {
      Image image = Image.createImage( 50, 40 );
      // Slots 0 and 1 hold level 0's enemies of levels 0 and 1. Each body is drawn into its own
      // image and one pixel is sampled.
      GameScreen.enemies[ level ].bodySprite.draw( image.getGraphics(), 0, 25, 0, false );
      int[] rgb = new int[ 1 ];
      image.getRGB( rgb, 0, 1, 25, 30, 1, 1 );
      colours[ level ] = rgb[ 0 ] & 0xffffff;
    }
    // body1.pal and body2.pal: the sheet's grey 0x404040 becomes each level's own colour
    assertEquals( 0xc87828, colours[ 0 ] );
    assertEquals( 0x28a028, colours[ 1 ] );
  }
}
