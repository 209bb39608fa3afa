/**
 * Holds one shared SoundClip per game sound. loadTracks creates each from a MIDI resource and
 * prefetches its player; the fields stay null until it runs.
 */
public final class MusicTracks
{

  public static int[] indices;

  public static SoundClip intro;
  public static SoundClip hit;
  public static SoundClip jumpHit;
  public static SoundClip monsterDead;
  public static SoundClip playerDead;
  public static SoundClip bonus;
  public static SoundClip button;

  public final static void loadTracks()
  {
    intro = new SoundClip( "/Intro.mid" );
    hit = new SoundClip( "/Hit.mid" );
    jumpHit = new SoundClip( "/JumpHit.mid" );
    monsterDead = new SoundClip( "/MDead.mid" );
    playerDead = new SoundClip( "/PDead.mid" );
    bonus = new SoundClip( "/Bonus.mid" );
    button = new SoundClip( "/Button.mid" );

  }

}
