/*
 * Builds one GameCanvas on the first start and shows it on every start, so a restart after a pause
 * reuses it. Destroy stops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private GameCanvas canvas;

   public void startApp() {
      Display display = Display.getDisplay(this);
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
      }

      display.setCurrent(this.canvas);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.stopGame();
      }

   }
}
