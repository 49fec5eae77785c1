/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: a plain device that keeps the
 * tone it was given and whether it plays, and writes a line to standard output when a tone starts
 * and when it stops. It makes no sound.
 */
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE = 1;

  private byte[] tone;
  private boolean playing = false;

  public Sound(byte[] data, int type)
  {
    init(data, type);
  }

  public void init(byte[] data, int type)
  {
    tone = data;
  }

  /**
   * loop 0 repeats the tone until stop; any other count plays it that many times.
   */
  public void play(int loop)
  {
    playing = true;
    System.out.println("Sound: tone of " + tone.length + " bytes starts, loop " + loop);
  }

  public void stop()
  {
    if (playing)
    {
      playing = false;
      System.out.println("Sound: tone stops");
    }
  }

  public void release()
  {
    stop();
    tone = null;
  }
}
