/*
 * Checks that saveState and loadState carry each saved field across a restart through the
 * emulator's memory RecordStore, and that a record with another save version is skipped. fill sets
 * every field to a value unlike a fresh store's, so any field left out of the save shows up as a
 * failed assert.
 */
package jalnetix;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavingTest
{
  private static void fill(jalneTix app, String name)
  {
    app.soundEnabled = false;
    app.gameScreen.login = "walker";
    app.gameScreen.ownerName = "secret";
    app.birthTime = 1234;
    app.age = 3;
    app.breed = 1;
    app.petDead = false;
    app.statsUserName = "Player7";
    app.statsRank = "abcdEFGH";
    app.oldestPetName = "Rex";
    app.loginVerified = true;
    app.petName = name;
    app.petsAdopted = 4;
    app.oldAgeDeaths = 1;
    app.neglectDeaths = 2;
    app.maxAge = 13;
    app.minAge = 2;
    app.totalAge = 21;
    for (int i = 0; i < 5; i++)
    {
      app.stats[i] = 10 + i;
      app.statTimes[i] = 1000 + i;
    }
  }

  @Test
  public void optionsLoginPetAndFiguresSurviveARestart() throws Exception
  {
    jalneTix app = Phone.atMenu().app;
    fill(app, "Max");
    app.saveState();

    // A second jalneTix on the same store stands in for a restart; startApp must restore the saved
    // fields for the asserts to pass.
    jalneTix restarted = new jalneTix();
    restarted.startApp();
    restarted.destroyApp(true);
    assertFalse(restarted.soundEnabled);
    assertEquals("walker", restarted.gameScreen.login);
    assertEquals("secret", restarted.gameScreen.ownerName);
    assertEquals(1234L, restarted.birthTime);
    assertEquals(3L, restarted.age);
    assertEquals(1L, restarted.breed);
    assertFalse(restarted.petDead);
    assertEquals("Player7", restarted.statsUserName);
    assertEquals("abcdEFGH", restarted.statsRank);
    assertEquals("Rex", restarted.oldestPetName);
    assertTrue(restarted.loginVerified);
    assertEquals("Max", restarted.petName);
    assertArrayEquals(new int[] {4, 1, 2, 13, 2, 21}, new int[] {restarted.petsAdopted, restarted.oldAgeDeaths,
        restarted.neglectDeaths, restarted.maxAge, restarted.minAge, restarted.totalAge});
    assertArrayEquals(new long[] {10, 11, 12, 13, 14}, restarted.stats);
    assertArrayEquals(new long[] {1000, 1001, 1002, 1003, 1004}, restarted.statTimes);
  }

  @Test
  public void recordsOfAnotherSaveVersionAreSkipped() throws Exception
  {
    jalneTix app = Phone.atMenu().app;
    fill(app, "Old");
    app.saveState();
    // The store is opened by the name jalneTix, and the first enumerated record is taken as the
    // save.
    RecordStore store = RecordStore.openRecordStore("jalneTix", false);
    byte[] old = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    store.closeRecordStore();
    // Byte 3 of the record holds the save version, so setting it one below SAVE_VERSION makes an
    // outdated copy.
    old[3] = (byte) (jalneTix.SAVE_VERSION - 1);

    // A current save is written and the outdated copy added beside it; loadState must skip the old
    // one to give New.
    app.petName = "New";
    app.saveState();
    store = RecordStore.openRecordStore("jalneTix", false);
    store.addRecord(old, 0, old.length);
    store.closeRecordStore();

    app.petName = "?";
    app.loadState();
    assertEquals("New", app.petName);
  }
}
