package jalnetix;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet under MicroEmulator's headless launcher (memory RecordStore) and presses keys as
 * a user would, through GameCanvas.keyPressed.
 */
class Phone
{
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  final jalneTix app;
  final GameCanvas canvas;

  private Phone(jalneTix app)
  {
    this.app = app;
    this.canvas = app.canvas;
  }

  /** A fresh MIDlet with an empty store, still on its logo. */
  static Phone start() throws Exception
  {
    // the launcher destroys the MIDlet it ran before
    Headless.main(new String[] {"--appclassloader", "system", "jalnetix.jalneTix"});
    return new Phone((jalneTix) MIDletBridge.getCurrentMIDlet());
  }

  /** A fresh MIDlet on its main menu, reached with a key. */
  static Phone atMenu() throws Exception
  {
    Phone phone = start();
    phone.press(FIRE);
    phone.settle();
    return phone;
  }

  void press(int... keys) throws Exception
  {
    for (int key : keys)
    {
      canvas.keyPressed(key);
      settle();
    }
  }

  /** Waits until no slide runs and the screen has put up its commands. */
  void settle() throws Exception
  {
    waitFor("the screen to settle", new Callable<Boolean>()
    {
      public Boolean call() throws Exception
      {
        if (canvas.scrolling) return false;
        if (canvas.activeScreen == GameCanvas.MODE_MENU) return !(Boolean) get(app.menu, "commandsDirty");
        return !(Boolean) get(app.gameScreen, "busy");
      }
    });
  }

  /** Moves the main menu pointer to an item and selects it. */
  void open(int menuItem) throws Exception
  {
    while ((Integer) get(app.menu, "menuIndex") != menuItem) press(DOWN);
    press(LEFT_SOFT);
  }

  /** Waits until the display shows this screen or form. */
  void showing(final Object screen) throws Exception
  {
    waitFor("the display to change", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return app.display.getCurrent() == screen;
      }
    });
  }

  Command left() throws Exception
  {
    return (Command) get(canvas, "leftCommand");
  }

  Command right() throws Exception
  {
    return (Command) get(canvas, "rightCommand");
  }

  int sceneState() throws Exception
  {
    return (Integer) get(app.gameScreen, "screenState");
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static Object get(Object target, String name) throws Exception
  {
    return field(target.getClass(), name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    field(target.getClass(), name).set(target, value);
  }

  static Object call(Object target, String name) throws Exception
  {
    Method method = target.getClass().getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(target);
  }

  private static Field field(Class<?> type, String name) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
