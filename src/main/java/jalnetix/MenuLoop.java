/*
 * The menu's own thread. Like PetScene.run it draws nothing, since the canvas timer drives the
 * menu through refreshScreen; it idles while it is still the MIDlet's menuLoop and ends once that
 * is dropped.
 */
package jalnetix;

class MenuLoop implements Runnable
{
  private final jalneTix app;

  MenuLoop(jalneTix app)
  {
    this.app = app;
  }

  public void run()
  {
    while (app.menuLoop == this)
    {
      try
      {
        Thread.sleep(250);
      }
      catch (Exception e)
      {
      }
    }
  }
}
