/*
 * Runs the one-screen play loop. init loads the resource archive and songs, places the player
 * sprite at the canvas centre and queues song 0. Each tick turns held action flags into a 3-pixel
 * step, clamps it, advances the animation and asks for a repaint. paint clears the screen to black
 * and draws the sprite. The static canvas is never assigned here, so it must be set before init,
 * because init and tick dereference it.
 */
import javax.microedition.lcdui.Graphics;

public class Game {
   public static GameCanvas canvas;
   public static int drawOffsetX = 0;
   public static int drawOffsetY = 0;
   private static final int STEP = 3;
   private AnimatedSprite player;
   private int playerX;
   private int playerY;

   public Game(GameMidlet midlet) {
   }

   public void init() throws Exception {
      canvas.loadResources("/res.dat");
      canvas.loadSongs();
      this.player = new AnimatedSprite("player");
      this.playerX = GameCanvas.centerX;
      this.playerY = GameCanvas.centerY;
      GameCanvas.queueSong(0, 0);
   }

   public void tick() {
      int dx = 0;
      int dy = 0;
      if (canvas.isActionHeld(1)) {
         dy -= STEP;
      }

      if (canvas.isActionHeld(2)) {
         dy += STEP;
      }

      if (canvas.isActionHeld(4)) {
         dx -= STEP;
      }

      if (canvas.isActionHeld(8)) {
         dx += STEP;
      }

      // Opposite keys held together cancel out, so the sprite stays still and keeps its frame.
      if (dx != 0 || dy != 0) {
         // The player's frame is kept inside the screen.
         this.playerX = Math.max(this.player.hotspotX, Math.min(GameCanvas.viewWidth - this.player.frameWidth + this.player.hotspotX, this.playerX + dx));
         this.playerY = Math.max(this.player.hotspotY, Math.min(GameCanvas.viewHeight - this.player.frameHeight + this.player.hotspotY, this.playerY + dy));
         this.player.nextFrame();
      }

      canvas.requestRepaint();
   }

   public void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
      // playerX and playerY name the hotspot, so the frame's top left is that point minus the
      // hotspot.
      this.player.draw(g, this.playerX - this.player.hotspotX, this.playerY - this.player.hotspotY);
   }

   public void onShow() {
   }

   public void onHide(boolean paused) {
   }
}
