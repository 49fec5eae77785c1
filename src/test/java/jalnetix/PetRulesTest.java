/*
 * Calls PetScene.updateStats by reflection on a pet that livingPet resets to full stats, with
 * birth and stat times at now. Times are set as offsets from now, so the hours elapsed are whole
 * up to the test's own running time. Old-age death hangs on jalneTix.random, which nextRollKills
 * seeds so the next roll comes out as the test needs.
 */
package jalnetix;

import static jalnetix.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * PetScene.updateStats, run on the menu, where nothing else draws from the shared random numbers.
 */
public class PetRulesTest
{
  private static final long HOUR = 3600000L;

  private jalneTix app;
  private long now;

  @Before
  public void livingPet() throws Exception
  {
    app = Phone.atMenu().app;
    app.petDead = false;
    now = System.currentTimeMillis();
    app.birthTime = now;
    for (int i = 0; i < 5; i++)
    {
      app.stats[i] = 100;
      app.statTimes[i] = now;
    }
  }

  private void update() throws Exception
  {
    call(app.gameScreen, "updateStats");
  }

  /** Seeds the shared generator so that its next old-age roll comes out as asked. */
  private static void nextRollKills(boolean kills)
  {
    // Tries seeds from 0 upward until a fresh Random's first nextInt has an absolute value that
    // is, or is not, a multiple of 10, matching the one-in-ten test the rules apply.
    long seed = 0;
    while ((Math.abs(new Random(seed).nextInt()) % 10 == 0) != kills) seed++;
    jalneTix.random.setSeed(seed);
  }

  @Test
  public void statsFallByTheWholeHourAndStatsBelowZeroCostHealth() throws Exception
  {
    long[] start = {100, 50, 10, 10, 10};
    System.arraycopy(start, 0, app.stats, 0, 5);
    // 7.5 hours back: bath loses 2 an hour (100 to 86), food and walk 4 (10 to -18), play 3 (10 to
    // -11), counting only the 7 whole hours.
    for (int i = 0; i < 5; i++) app.statTimes[i] = now - 7 * HOUR - HOUR / 2;
    update();

    // bath stays above zero: no cost; health 3 per 2 hours; food -7, play -1, walk -3 for health
    assertArrayEquals(new long[] {86, 50 - 3 - 7 - 1 - 3, -18, -11, -18}, app.stats);
    // later bounds the run time: statTimes advance by the hours counted only, so bath keeps its
    // half hour and health, counted in 2-hour steps, keeps an hour and a half.
    long later = System.currentTimeMillis();
    assertTrue(later - app.statTimes[0] >= HOUR / 2 && now - app.statTimes[0] < HOUR);
    assertTrue("an odd hour of health carries over", later - app.statTimes[1] >= HOUR + HOUR / 2 && now - app.statTimes[1] < 2 * HOUR);
    assertFalse(app.petDead);
  }

  @Test
  public void ageGrowsAYearPer48HoursAndRecordsTheOldest() throws Exception
  {
    app.petName = "Rex";
    // 100 hours is 2 years at one per 48 hours, and a new record age stores the current pet's
    // name.
    app.birthTime = now - 100 * HOUR;
    update();
    assertEquals(2L, app.age);
    assertEquals(2, app.maxAge);
    assertEquals("Rex", app.oldestPetName);

    app.petName = "Max";
    // A birth time in the future gives age 0, and a lower age leaves maxAge and oldestPetName
    // unchanged.
    app.birthTime = now + 100 * HOUR;
    update();
    assertEquals(0L, app.age);
    assertEquals(2, app.maxAge);
    assertEquals("Rex", app.oldestPetName);
  }

  @Test
  public void healthAtZeroIsDeathByNeglectWithLifetimeFigures() throws Exception
  {
    // Health 2 with 4 hours due reaches zero in the same update that takes age from 12 to 13 with
    // a killing roll; totalAge becomes 10 + 13 and minAge drops from 20 to 13.
    app.stats[1] = 2;
    app.statTimes[1] = now - 4 * HOUR;
    app.age = 12;
    app.birthTime = now - 13 * 48 * HOUR;
    app.totalAge = 10;
    app.minAge = 20;
    nextRollKills(true);
    update();
    assertTrue(app.petDead);
    assertEquals(1, app.neglectDeaths);
    assertEquals("neglect wins over old age", 0, app.oldAgeDeaths);
    assertEquals(23, app.totalAge);
    assertEquals(13, app.minAge);
  }

  @Test
  public void anAgeChangePastTwelveMayMeanOldAge() throws Exception
  {
    // Going from 12 to 13 rolls once, seeded to spare the pet; another 48 hours takes it to 14,
    // rolled to kill, adding 14 to totalAge 0.
    app.age = 12;
    app.birthTime = now - 13 * 48 * HOUR;
    nextRollKills(false);
    update();
    assertFalse(app.petDead);

    app.birthTime -= 48 * HOUR;
    nextRollKills(true);
    update();
    assertTrue(app.petDead);
    assertEquals(1, app.oldAgeDeaths);
    assertEquals(14, app.totalAge);
    assertEquals("a minimum of 0 is unset", 14, app.minAge);

    app.petDead = false;
    // From 11 to 12 there is no roll even with a killing seed.
    app.age = 11;
    app.birthTime = now - 12 * 48 * HOUR;
    nextRollKills(true);
    update();
    assertFalse("no roll up to 12", app.petDead);
  }

  @Test
  public void oldAgeDeathShowsHeavenWithBackOnly() throws Exception
  {
    // Old age shows the heaven scene in place of the neglect one, again with only Back.
    Phone phone = PetGameTest.adopted();
    phone.press(LEFT_SOFT);
    phone.app.age = 12;
    phone.app.birthTime -= 13 * 48 * HOUR;
    nextRollKills(true);
    phone.open(PetScreen.MENU_PLAY);
    assertEquals(PetScene.STATE_HEAVEN, phone.sceneState());
    assertSame(phone.canvas.backCommand, phone.left());
    assertNull(phone.right());
  }
}
