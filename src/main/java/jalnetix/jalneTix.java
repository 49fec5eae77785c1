/*
 * MIDlet entry point: the first startApp builds the canvas, menu and game screens, restores saved
 * state, plays the logo tone and starts a ServerConnection on its own thread. It holds the shared
 * profile and game fields those objects read. Only one tone plays at a time; updateSound, run on
 * every canvas tick, stops it after its duration and starts any parked sound. The profile is
 * stored as one RecordStore record, so saveState and loadState must keep the same field order, and
 * SAVE_VERSION gates which records are read.
 */
package jalnetix;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class jalneTix extends MIDlet
{
  public final static String AUTH_SUFFIX = "&b=API_KEY_PLACEHOLDER";
  
  /**
   * Fixed content size; GameCanvas centers this area on larger displays.
   */
  public final static int SCREEN_WIDTH = 176;
  public final static int SCREEN_HEIGHT = 220;

  public final static String SERVER_URL = "http://router.example/";
  public final static String VERSION = "1.0.0.0";

  private final static String STORE_NAME = "jalneTix";
  /**
   * loadState skips records whose first int differs, so raising this discards older saves.
   */
  public final static int SAVE_VERSION = 7;

  public GameCanvas canvas = null;
  public PetScreen menu;
  public PetScene gameScreen;
  public ServerConnection worker;
  
  public final static boolean DEBUG = false;
  
  /**
   * Set by the constructor so the static shutdown can reach the running MIDlet.
   */
  private static jalneTix instance;
  public Thread workerThread;
  
  /**
   * Shared generator, seeded from the clock in the constructor.
   */
  public final static Random random = new Random();

  public boolean soundEnabled = true;
  /**
   * soundStartTime 0 means nothing is playing; soundDuration -1 means no timeout, so the sound
   * runs until stopped.
   */
  private long soundStartTime = 0, soundDuration = -1;
  /**
   * An empty name means nothing is parked; a parked sound is started by updateSound once the
   * current one ends.
   */
  private String pendingSound = "";
  private int pendingSoundId = 0;
  public int flag;
  
  public Display display;

  public String statsUserName = "", oldestPetName = "-", lastStatus = "-", statsMessage = "-";
  public long age = 0, breed = 0, playStartTime = 0, birthTime = System.currentTimeMillis(), bestTime, lastSync, lastSaveTime;
  public boolean petDead = true;
  public long stats[] = new long[5], statTimes[] = new long[5];
  public String petName = "?";
  public int petsAdopted = 0, oldAgeDeaths = 0, neglectDeaths = 0, maxAge = 0, minAge = 0, totalAge = 0;
  public String statsRank = "";
  public boolean loginVerified = false;

  private Sound sound = null;
  
  public boolean paused = false;
  public boolean cacheImages = true;
  public boolean unlocked = true;
  public boolean repaintOnShow = false;
  public boolean cheatEnabled = false;

  /**
   * The menu's idle loop and its thread; dropping menuLoop ends the loop.
   */
  public Thread menuThread;
  public MenuLoop menuLoop;


  public jalneTix()
  {
    instance = this;
    random.setSeed((new Date()).getTime());
  }

  protected void startApp() throws MIDletStateChangeException
  {
    // Setup runs only on the first call; later startApp calls do nothing.
    if (canvas == null)
    {
      if (!unlocked) soundEnabled = false;
      
      canvas = new GameCanvas(this);
      
      menu = new PetScreen(this);
      menu.showScreen(true);
      
      display = Display.getDisplay(this);
      display.setCurrent(canvas);
      
      // Defaults are set before loadState so they remain when no matching save exists; loadState
      // must run after gameScreen exists because it writes login and ownerName.
      gameScreen = new PetScene(this);
      gameScreen.login = "?";
      gameScreen.ownerName = "";
      gameScreen.statusText = "-";

      loadState();

      playSound("logo",0,3250,true);

      menu.showSplash();

      worker = new ServerConnection(this);
      workerThread = new Thread(worker);
      workerThread.start();
    }
  }

  public void pauseApp()
  {
  };

  /**
   * Clearing tickTimer also makes any still-pending TickTask.run skip its tick.
   */
  public void destroyApp(boolean unconditional)
  {
    stopSound();

    canvas.tickTimer.cancel();
    canvas.tickTimer = null;
  };

  public static void shutdown()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  /**
   * Releases the menu's resources before play starts: ends the menu loop.
   */
  public void prepareGame()
  {
    menuLoop = null;
    menuThread = null;
  }

  /**
   * While a sound is playing, park = true stops it and stores this request with its duration for
   * updateSound to start next; park = false drops the request.
   */
  public void playSound(String name, int id, long dur, boolean park)
  {
    if (!soundEnabled) return;

    if (soundStartTime != 0)
    {
      if (park)
      {
        stopSound();
        soundDuration = dur;
        pendingSoundId = id;
        pendingSound = name;
      }
      return;
    }

    soundStartTime = System.currentTimeMillis();
    soundDuration = dur;
    pendingSound = "";

    try
    {
      // -1 plays in a loop (0), otherwise the play count is id + 1
      if (id == -1) id = 0;
      else id++;

      Object ref = new Object();

      // Reads at most the first 192 bytes of "/<name>.ott" and passes them as tone-format data.
      InputStream sndStream = ref.getClass().getResourceAsStream("/"+name+".ott");

      byte[] buffer = new byte[192];
      sndStream.read(buffer);
      sndStream.close();

      sound = new Sound(buffer,Sound.FORMAT_TONE);

      sound.init(buffer,Sound.FORMAT_TONE);
      sound.play(id);
             
      ref = null;
      buffer = null;
      System.gc();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void stopSound()
  {
    soundStartTime = 0;
    if (sound != null)
    {
      sound.stop();
      sound.release();
      sound = null;
    }
  }

  /**
   * Example: a sound started at t with duration 3250 is stopped by the first tick after t+3250. On
   * a later tick soundStartTime is 0, so a parked sound, if any, is started with the duration
   * stored when it was parked.
   */
  public void updateSound()
  {
    if (soundStartTime > 0 && soundDuration != -1)
    {
      if (System.currentTimeMillis() - soundStartTime > soundDuration)
      {
        stopSound();
        soundDuration = 0;
      }
    }
    else if (pendingSound.length() > 0)
    {
      playSound(pendingSound,pendingSoundId,soundDuration,true);
    }
  }

  /**
   * Reads an int length followed by that many chars, matching saveState's writeInt(length) plus
   * writeChars. On an exception it returns whatever was read so far.
   */
  public String readString(DataInputStream stream)
  {
    String data = "";

    try
    {
      int len = stream.readInt();

      for (int i = 0; i < len; i++)
      {
        data += stream.readChar();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return data;
  }

  public void loadState()
  {
    try
    {
      // Open record store
      RecordStore recStore = RecordStore.openRecordStore(STORE_NAME,true);

      // Walk all records
      RecordEnumeration en = recStore.enumerateRecords(null,null,false);
      while (en.hasNextElement())
      {
        // Get next record ID
        int id = en.nextRecordId();

        // Prepare recordstore reader
        byte[] data = new byte[recStore.getSize()];
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        recStore.getRecord(id,data,0);
        dis.reset();

        // Reads must mirror saveState field for field. If several records match, later ones
        // overwrite earlier values.
        if (dis.readInt() == SAVE_VERSION) // Save structure version
        {
          // Sound mode
          soundEnabled = dis.readBoolean();

          // Pet metadata
          gameScreen.login = readString(dis);
          gameScreen.ownerName = readString(dis);

          birthTime = dis.readLong();
          age = dis.readLong();
          breed = dis.readLong();
          playStartTime = dis.readLong();
          
          statsUserName = readString(dis);
          oldestPetName = readString(dis);
          lastStatus = readString(dis);
          
          bestTime = dis.readLong();
          petDead = dis.readBoolean();
          
          lastSync = dis.readLong();
          lastSaveTime = dis.readLong();
          petName = readString(dis);
          petsAdopted = dis.readInt();
          oldAgeDeaths = dis.readInt();
          neglectDeaths = dis.readInt();
          maxAge = dis.readInt();
          minAge = dis.readInt();
          totalAge = dis.readInt();
          statsRank = readString(dis);
          
          loginVerified = dis.readBoolean();

          // The stat values and their times are interleaved per index, as saveState writes them.
          for (int i=0; i<5; i++)
          {
            stats[i] = dis.readLong();
            statTimes[i] = dis.readLong();
          }

        }
      }
      recStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Deletes the whole store, ignoring errors such as a missing store, then writes a single fresh
   * record, so exactly one save exists afterwards.
   */
  public void saveState()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try
    {
      RecordStore.deleteRecordStore(STORE_NAME);
    }
    catch (Exception e)
    {
    }

    // Open record store
    try
    {
      RecordStore recStore = RecordStore.openRecordStore(STORE_NAME,true);

      dos.writeInt(SAVE_VERSION);

      // Sound mode
      dos.writeBoolean(soundEnabled);

      // Each string is written as an int length followed by its chars, the layout readString
      // expects.
      dos.writeInt(gameScreen.login.length());
      dos.writeChars(gameScreen.login);
      dos.writeInt(gameScreen.ownerName.length());
      dos.writeChars(gameScreen.ownerName);

      dos.writeLong(birthTime);
      dos.writeLong(age);
      dos.writeLong(breed);
      dos.writeLong(playStartTime);

      dos.writeInt(statsUserName.length());
      dos.writeChars(statsUserName);
      dos.writeInt(oldestPetName.length());
      dos.writeChars(oldestPetName);
      dos.writeInt(lastStatus.length());
      dos.writeChars(lastStatus);

      dos.writeLong(bestTime);
      dos.writeBoolean(petDead);
      dos.writeLong(lastSync);
      dos.writeLong(lastSaveTime);
      dos.writeInt(petName.length());
      dos.writeChars(petName);
      dos.writeInt(petsAdopted);
      dos.writeInt(oldAgeDeaths);
      dos.writeInt(neglectDeaths);
      dos.writeInt(maxAge);
      dos.writeInt(minAge);
      dos.writeInt(totalAge);
      dos.writeInt(statsRank.length());
      dos.writeChars(statsRank);
      
      dos.writeBoolean(loginVerified);

      for (int i=0; i<5; i++)
      {
        dos.writeLong(stats[i]);
        dos.writeLong(statTimes[i]);
      }

      dos.flush();

      byte[] data = baos.toByteArray();
      recStore.addRecord(data,0,data.length);
      recStore.closeRecordStore();
      dos.close();
      baos.close();
      dos = null;
      baos = null;
      data = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
}
