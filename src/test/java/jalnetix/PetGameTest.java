/*
 * Plays the pet game through the keys: adopting at the shelter, the home screen's icon row, each
 * activity scene, the status bars, and ageing and death when the game is reopened. adopted gives
 * most tests a pet at home, sceneState reads PetScene's private screenState, and settle waits on
 * its busy flag between keys. Pixel checks read the canvas back buffer, so the blink test cancels
 * the canvas timer and runs ticks by hand to keep other drawing out of the frames it samples.
 */
package jalnetix;

import static jalnetix.Phone.*;
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PetGameTest
{
  /**
   * One hour in milliseconds, used to shift birthTime and statTimes back.
   */
  private static final long HOUR = 3600000L;

  /** Play from a fresh menu opens the shelter; Select adopts the poodle. */
  static Phone adopted() throws Exception
  {
    // Left soft at the menu opens the shelter on a fresh store, and the right soft key there
    // adopts the breed shown first.
    Phone phone = Phone.atMenu();
    phone.press(LEFT_SOFT, RIGHT_SOFT);
    assertEquals(PetScene.STATE_HOME, phone.sceneState());
    return phone;
  }

  private static Set<Integer> colours(Image image, int x, int y, int w, int h)
  {
    // getRGB fills pixels row by row with a scan length of w, and the top byte is masked off so
    // the set holds plain 0xRRGGBB colours.
    int[] pixels = new int[w * h];
    image.getRGB(pixels, 0, w, x, y, w, h);
    Set<Integer> found = new HashSet<Integer>();
    for (int pixel : pixels) found.add(pixel & 0xFFFFFF);
    return found;
  }

  @Test
  public void shelterOffersChihuahuaOnlyWithVerifiedLoginAndAdopts() throws Exception
  {
    Phone phone = Phone.atMenu();
    // Two earlier adoptions show that petsAdopted counts up from its current value, to 3.
    phone.app.petsAdopted = 2;
    phone.press(LEFT_SOFT);
    assertEquals(PetScene.STATE_SHELTER, phone.sceneState());
    assertSame(phone.canvas.selectCommand, phone.right());

    // Without a verified login breed 1 has no Select and FIRE keeps the shelter; LEFT returns to
    // breed 0 and Select comes back.
    phone.press(RIGHT);
    assertEquals(1L, phone.app.breed);
    assertNull("Select is withdrawn", phone.right());
    phone.press(FIRE);
    assertEquals(PetScene.STATE_SHELTER, phone.sceneState());
    phone.press(LEFT);
    assertEquals(0L, phone.app.breed);
    assertSame(phone.canvas.selectCommand, phone.right());

    // With loginVerified true breed 1 keeps Select; food and age are spoiled first to show
    // adopting resets every stat to 100 and age to 0.
    phone.app.loginVerified = true;
    phone.press(RIGHT);
    assertSame(phone.canvas.selectCommand, phone.right());
    phone.app.stats[2] = 5;
    phone.app.age = 7;
    phone.press(RIGHT_SOFT);
    assertEquals(PetScene.STATE_HOME, phone.sceneState());
    assertFalse(phone.app.petDead);
    assertEquals(1L, phone.app.breed);
    assertEquals("chihuahua", get(phone.app.gameScreen, "breedName"));
    for (int i = 0; i < 5; i++) assertEquals(100L, phone.app.stats[i]);
    assertEquals(0L, phone.app.age);
    assertEquals(3, phone.app.petsAdopted);
  }

  @Test
  public void homeIconsWrapLowStatsBlinkAndBackSaves() throws Exception
  {
    Phone phone = adopted();
    // At home Back sits on the left soft key, and the icon pointer runs 1 to 6, wrapping both
    // ways.
    assertSame(phone.canvas.backCommand, phone.left());
    phone.press(LEFT);
    assertEquals(6, get(phone.app.gameScreen, "menuIndex"));
    phone.press(RIGHT);
    assertEquals(1, get(phone.app.gameScreen, "menuIndex"));

    // Back saves: the name set before Back comes back from loadState after being overwritten with
    // '?'.
    phone.app.petName = "Rex";
    phone.press(LEFT_SOFT);
    assertEquals(GameCanvas.MODE_MENU, phone.canvas.activeScreen);
    assertEquals(4, phone.app.menu.screenState);
    phone.app.petName = "?";
    phone.app.loadState();
    assertEquals("Rex", phone.app.petName);

    // the blink, ticked by hand so that nothing else draws meanwhile
    phone.open(PetScreen.MENU_PLAY);
    // The timer is cancelled after reopening so only the hand-run ticks draw; food is set low, at
    // 10.
    phone.canvas.tickTimer.cancel();
    phone.app.stats[2] = 10;
    // The icons start 3 px into the scene and sit 22 px apart in a 16 px row 2 px above the bottom
    // of the 144 px scene; the region at index 2 (food) must change colour across four ticks,
    // while the one at index 1 stays one colour.
    int x = (Integer) get(phone.app.gameScreen, "sceneX") + 3;
    int y = (Integer) get(phone.app.gameScreen, "sceneY") + 144 - 2 - 16;
    Set<Integer> low = new HashSet<Integer>(), full = new HashSet<Integer>();
    for (int tick = 0; tick < 4; tick++)
    {
      phone.app.gameScreen.tick();
      low.addAll(colours(phone.canvas.backBuffer, x + 2 * 22, y, 16, 16));
      full.addAll(colours(phone.canvas.backBuffer, x + 22, y, 16, 16));
    }
    assertEquals(1, full.size());
    assertTrue("the low food icon blinks", low.size() > 1);
  }

  @Test
  public void activitiesChangeStatsAndReturnHome() throws Exception
  {
    Phone phone = adopted();
    // Each row of after is the stats once that scene has started, carried over from the row
    // before.
    long[] start = {10, 20, 30, 20, 50};
    System.arraycopy(start, 0, phone.app.stats, 0, 5);

    int[] scenes = {PetScene.STATE_BATH, PetScene.STATE_VET, PetScene.STATE_EAT, PetScene.STATE_PLAY, PetScene.STATE_WALK};
    // Traced: bath brings stats[0] to 100, vet brings health to 100, eating adds 50 to food and
    // takes 10 off walk, play takes 25 off bath and food and adds 75 to play, and walk takes 10
    // off bath and food and brings walk to 100.
    long[][] after = {{100, 20, 30, 20, 50}, {100, 100, 30, 20, 50}, {100, 100, 80, 20, 40}, {75, 100, 55, 95, 40}, {65, 100, 45, 95, 100}};
    for (int i = 0; i < 5; i++)
    {
      // Scenes follow the icon order, so each RIGHT moves to the next activity; the activity's
      // stat time is restamped when it starts.
      if (i > 0) phone.press(RIGHT);
      long before = System.currentTimeMillis();
      phone.press(RIGHT_SOFT);
      assertEquals(scenes[i], phone.sceneState());
      assertSame(phone.canvas.okCommand, phone.left());
      assertArrayEquals(after[i], phone.app.stats);
      assertTrue(phone.app.statTimes[i] >= before);
      if (scenes[i] == PetScene.STATE_PLAY || scenes[i] == PetScene.STATE_WALK)
      {
        // play and walk end by themselves
        for (int tick = 0; tick < 200 && phone.sceneState() != PetScene.STATE_HOME; tick++) phone.app.gameScreen.tick();
        // Up to 200 hand-run ticks let the scene run out; settle then waits for the slide home.
        phone.settle();
      }
      else if (i == 1) phone.press(FIRE);
      else phone.press(LEFT_SOFT);
      assertEquals(PetScene.STATE_HOME, phone.sceneState());
    }

    // eating when already full costs health
    phone.app.stats[2] = 96;
    // From walk, two LEFTs reach eat; food at 96 counts as full, so it is capped at 100 and health
    // falls from 100 to 90.
    phone.press(LEFT, LEFT, RIGHT_SOFT);
    assertEquals(PetScene.STATE_EAT, phone.sceneState());
    assertEquals(90L, phone.app.stats[1]);
    assertEquals(100L, phone.app.stats[2]);
  }

  @Test
  public void statusShowsABarPerStatInItsColour() throws Exception
  {
    Phone phone = adopted();
    // Status is the sixth icon, reached by LEFT wrapping from 1; stats of 80, 30 and 10 should
    // bring out three different bar colours, each checked below.
    long[] stats = {80, 30, 10, 80, 80};
    System.arraycopy(stats, 0, phone.app.stats, 0, 5);
    phone.press(LEFT, RIGHT_SOFT);
    assertEquals(PetScene.STATE_STATUS, phone.sceneState());
    Set<Integer> shown = colours(phone.canvas.backBuffer, 0, 0, phone.canvas.canvasWidth, phone.canvas.canvasHeight);
    assertTrue(shown.contains(0x20ED24));
    assertTrue(shown.contains(0xF7941D));
    assertTrue(shown.contains(0xFF1010));

    // on a taller screen the bars move down with the view, below the title
    set(phone.app.gameScreen, "originY", 20);
    // drawStatus is called directly once originY has been moved 20 px down.
    call(phone.app.gameScreen, "drawStatus");
    int glyph = phone.canvas.glyphHeights[5];
    int viewH = (Integer) get(phone.app.gameScreen, "viewH");
    // barTop follows the layout: origin, a 4 px margin and one glyph height for the title, then an
    // eighth of the space left after margins, two text rows and 18 px; the pixel above is the
    // black frame and the first inside is 0xE0E0E0.
    int barTop = 20 + 4 + glyph + (viewH - 4 - 2 * (glyph + 2) - 18) / 8;
    int[] frame = new int[2];
    phone.canvas.backBuffer.getRGB(frame, 0, 1, 20, barTop - 1, 1, 2);
    assertEquals(0x000000, frame[0] & 0xFFFFFF);
    assertEquals(0xE0E0E0, frame[1] & 0xFFFFFF);
  }

  @Test
  public void timeAgesThePetAndNeglectKillsItOnce() throws Exception
  {
    Phone phone = adopted();
    phone.press(LEFT_SOFT);
    // Shifting timestamps back while at the menu means reopening Play runs the update on 100 hours
    // of age, 2 years at 48 hours a year, and 2 hours for every stat.
    phone.app.birthTime -= 100 * HOUR;
    for (int i = 0; i < 5; i++) phone.app.statTimes[i] -= 2 * HOUR;
    phone.open(PetScreen.MENU_PLAY);
    assertEquals(PetScene.STATE_HOME, phone.sceneState());
    assertEquals(2L, phone.app.age);
    assertEquals(96L, phone.app.stats[0]);
    assertEquals(99L, phone.app.stats[1]);

    phone.press(LEFT_SOFT);
    // Health 1 with two more hours due reaches zero, so the pet dies of neglect: neglectDeaths
    // becomes 1, age 2 is added to totalAge 5, and minAge takes 2.
    phone.app.stats[1] = 1;
    phone.app.statTimes[1] -= 2 * HOUR;
    phone.app.totalAge = 5;
    phone.open(PetScreen.MENU_PLAY);
    assertEquals(PetScene.STATE_DEAD, phone.sceneState());
    // A dead pet shows Back only.
    assertSame(phone.canvas.backCommand, phone.left());
    assertNull(phone.right());
    assertEquals(1, phone.app.neglectDeaths);
    assertEquals(7, phone.app.totalAge);
    assertEquals(2, phone.app.minAge);

    // FIRE returns to the menu; reopening goes to the shelter and the figures stay put, so a death
    // is counted once.
    phone.press(FIRE);
    assertEquals(GameCanvas.MODE_MENU, phone.canvas.activeScreen);
    phone.open(PetScreen.MENU_PLAY);
    assertEquals(PetScene.STATE_SHELTER, phone.sceneState());
    assertEquals(1, phone.app.neglectDeaths);
    assertEquals(7, phone.app.totalAge);
  }
}
