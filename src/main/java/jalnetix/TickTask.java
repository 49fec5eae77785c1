/*
 * Calls the canvas tick on each period, but skips it while a slide is running or after tickTimer
 * has been cleared.
 */
package jalnetix;

import java.util.TimerTask;

class TickTask extends TimerTask
{
  private final GameCanvas gameCanvas;

  TickTask(GameCanvas gameCanvas)
  {
    this.gameCanvas = gameCanvas;
  }

  public void run()
  {
    if (gameCanvas.tickTimer != null)
    {
      if (!gameCanvas.scrolling)
      {
        gameCanvas.tick();
      }
    }
  }
}
