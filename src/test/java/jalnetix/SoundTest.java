/*
 * Checks jalneTix's single playing tone and one parked tone through soundStartTime, soundDuration
 * and pendingSound, read by reflection. A nonzero start time means a tone plays; updateSound
 * starts the parked tone or ends one whose duration has passed; playSceneSound parks the tone for
 * the current PetScene state.
 */
package jalnetix;

import static jalnetix.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The tone queue, run by hand with the canvas timer stopped. The system class loader finds no tone
 * resource on this Java, so no Sound is made: this is the queue's own logic.
 */
public class SoundTest
{
  private jalneTix app;

  @Before
  public void quietPhone() throws Exception
  {
    app = Phone.start().app;
    // With the timer cancelled and any tone stopped, each test builds the exact state it checks.
    app.canvas.tickTimer.cancel();
    app.stopSound();
  }

  private long started() throws Exception
  {
    return (Long) get(app, "soundStartTime");
  }

  @Test
  public void aToneStartedWhileAnotherPlaysWaitsItsTurnAndExpires() throws Exception
  {
    app.playSound("day", -1, -1, true);
    assertTrue(started() != 0);
    // With a tone playing, one whose last argument is false is dropped.
    app.playSound("bath", -1, -1, false);
    assertEquals("a tone that may not park is dropped", "", get(app, "pendingSound"));

    // With true the tone parks in pendingSound and the start time reads 0 until updateSound starts
    // it.
    app.playSound("vet", 2, 500, true);
    assertEquals("vet", get(app, "pendingSound"));
    assertEquals(0L, started());
    // updateSound starts the parked tone with its own 500 ms duration.
    app.updateSound();
    assertEquals("", get(app, "pendingSound"));
    assertTrue(started() != 0);
    assertEquals(500L, get(app, "soundDuration"));

    // Right after starting, 500 ms have not passed; the start time is then moved 501 ms back so
    // the next update ends it.
    app.updateSound();
    assertTrue("not yet expired", started() != 0);
    set(app, "soundStartTime", System.currentTimeMillis() - 501);
    app.updateSound();
    assertEquals(0L, started());
  }

  @Test
  public void noToneWithSoundOff() throws Exception
  {
    // With sound off, playSound leaves the start time at 0.
    app.soundEnabled = false;
    app.playSound("logo", 0, 3250, true);
    assertEquals(0L, started());
  }

  @Test
  public void eachSceneParksItsOwnTone() throws Exception
  {
    int[] states = {PetScene.STATE_HOME, PetScene.STATE_HOME, PetScene.STATE_BATH, PetScene.STATE_VET, PetScene.STATE_PLAY,
        PetScene.STATE_EAT, PetScene.STATE_WALK, PetScene.STATE_SHELTER, PetScene.STATE_HEAVEN, PetScene.STATE_DEAD,
        PetScene.STATE_STATUS, PetScene.STATE_BUSY};
    // Entries 0 and 1 are home by day and by night; shelter and status both park 'status', and the
    // busy state parks nothing.
    String[] tones = {"day", "night", "bath", "vet", "playing", "eating", "walk", "status", "heaven", "death", "status", ""};
    // soundStartTime is set to 1 on each pass so a tone counts as playing and the scene's tone is
    // parked where it can be read.
    app.playSound("logo", 0, 3250, true);
    for (int i = 0; i < states.length; i++)
    {
      set(app, "pendingSound", "");
      set(app, "soundStartTime", 1L);
      set(app.gameScreen, "screenState", states[i]);
      set(app.gameScreen, "isDay", i == 0);
      app.gameScreen.playSceneSound();
      assertEquals(tones[i], get(app, "pendingSound"));
    }
  }
}
