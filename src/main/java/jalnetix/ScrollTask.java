/*
 * Runs every 50 ms during a slide. Each run moves both scroll offsets by one step and repaints.
 * When their sum reaches zero, it cancels its timer, repaints synchronously, and only then clears
 * scrolling so ticks resume.
 */
package jalnetix;

import java.util.TimerTask;

class ScrollTask extends TimerTask
{
  private final GameCanvas gameCanvas;

  ScrollTask(GameCanvas gameCanvas)
  {
    this.gameCanvas = gameCanvas;
  }

  public void run()
  {
    gameCanvas.scrollX += gameCanvas.scrollStepX;
    gameCanvas.scrollY += gameCanvas.scrollStepY;
    
    if (gameCanvas.scrollX+gameCanvas.scrollY == 0)
    {
      gameCanvas.scrollTimer.cancel();
      gameCanvas.scrollTimer = null;
      gameCanvas.repaint();
      gameCanvas.serviceRepaints();
      gameCanvas.scrolling = false; 
    }
    else gameCanvas.repaint();
  }
}
