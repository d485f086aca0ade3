/*
 * Checks the game through the statics it shares with the test: Game.canvas, GameCanvas and the
 * display. OrderAnnotation runs the startup test first and the fatal-error test last, because that
 * test ends the MIDlet. Unannotated tests get JUnit's default middle order and must not depend on
 * one another. Pixels are checked by painting the canvas into an offscreen image. Tests that
 * replace shared statics restore them in finally blocks.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet once in MicroEmulator's headless host and drives it as the host would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
   /**
    * playerColumns counts a pixel as player only if it is exactly this RGB.
    */
   static final int PLAYER_COLOR = 0xC8E6FF;
   static GameCanvas canvas;
   static Display display;

   @BeforeAll
   static void start() throws Exception {
      // With the system class loader, Game and GameCanvas are the same classes the test reads, so
      // their static fields are shared.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
      // Game.canvas is checked first, so screen() never runs before the canvas exists; startup
      // counts as done once the player is visible.
      waitFor(() -> Game.canvas != null && playerColumns(screen())[0] >= 0);
      canvas = Game.canvas;
      display = Display.getDisplay(GameCanvas.midlet);
   }

   /**
    * Polls up to 100 times at 50 ms, about 5 s, then asserts once more, so a timeout fails instead
    * of passing unnoticed.
    */
   static void waitFor(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
         Thread.sleep(50);
      }
      assertTrue(condition.getAsBoolean());
   }

   /** Paints the canvas as the device would, into an image, and gives its pixels. */
   static int[] screen() {
      int w = GameCanvas.canvasWidth;
      int h = GameCanvas.canvasHeight;
      Image image = Image.createImage(w, h);
      int[] rgb = new int[w * h];
      // -1 has nonzero low 24 bits, which forces at least one paint.
      rgb[0] = -1;
      // The game thread's own repaint may take the flag first: paint again while nothing was drawn.
      for (int i = 0; i < 20 && (rgb[0] & 0xFFFFFF) != 0; i++) {
         // The flag is raised before every try; after 20 tries the last pixels are returned even
         // if pixel 0 never turned black.
         Game.canvas.repaintNeeded = true;
         Game.canvas.paint(image.getGraphics());
         image.getRGB(rgb, 0, w, 0, 0, w, h);
      }
      return rgb;
   }

   /** The first and last screen columns that show the player, or -1. */
   static int[] playerColumns(int[] rgb) {
      int[] columns = {-1, -1};
      for (int i = 0; i < rgb.length; i++) {
         // Pixels are row-major: with width 100, i = 250 is column 50.
         int x = i % GameCanvas.canvasWidth;
         if ((rgb[i] & 0xFFFFFF) == PLAYER_COLOR) {
            // The first match seeds the minimum; -1 left in a slot means no pixel matched.
            columns[0] = columns[0] < 0 ? x : Math.min(columns[0], x);
            columns[1] = Math.max(columns[1], x);
         }
      }
      return columns;
   }

   static int playerLeft() {
      return playerColumns(screen())[0];
   }

   /**
    * The key stays down long enough for the game thread's ticks to see it; tests compare only the
    * direction of movement, never distances.
    */
   static void hold(int gameAction, long millis) throws InterruptedException {
      int key = canvas.getKeyCode(gameAction);
      canvas.keyPressed(key);
      Thread.sleep(millis);
      canvas.keyReleased(key);
   }

   /**
    * Both checks are needed, because the current song number alone does not show that its Player
    * has started.
    */
   static boolean songPlays(int song) {
      return GameCanvas.currentSong == song && GameCanvas.currentPlayer.getState() == Player.STARTED;
   }

   @Test
   @Order(1)
   void startLoadsTextsAndResourcesAndPlaysTheTitleSong() throws Exception {
      // The texts, title and resource index are those init loaded from /res.dat.
      assertEquals("Game", GameCanvas.getText(24));
      assertEquals("Game", GameCanvas.appTitle[0]);
      assertEquals(12, GameCanvas.resourceNames.length);
      assertEquals("kill.mid", GameCanvas.resourceNames[11]);
      assertSame(canvas, display.getCurrent());
      assertTrue(canvas.isShown());
      // The leftmost player pixel lies 8 columns left of centerX, the hotspot offset that
      // Game.paint subtracts.
      assertEquals(GameCanvas.centerX - 8, playerLeft());
      waitFor(() -> songPlays(0));
   }

   @Test
   void playMovesThePlayerWhileAKeyIsHeldAndKeepsItOnScreen() throws Exception {
      int x = playerLeft();
      hold(Canvas.RIGHT, 400);
      int moved = playerLeft();
      assertTrue(moved > x);
      // After release, later ticks must not move the sprite: movement follows held state, not
      // queued presses.
      Thread.sleep(200);
      assertEquals(moved, playerLeft());

      int key = canvas.getKeyCode(Canvas.LEFT);
      canvas.keyPressed(key);
      // The key is held past the moment the edge is reached, so the clamp is tested; the frame
      // then spans columns 0 to 15.
      waitFor(() -> playerLeft() == 0);
      Thread.sleep(300);
      canvas.keyReleased(key);
      assertArrayEquals(new int[] {0, 15}, playerColumns(screen()));
   }

   @Test
   void hidingPausesAndStopsTheSongUntilAKeyAfterShowing() throws Exception {
      waitFor(() -> songPlays(0));
      // Another Displayable hides the canvas, which must pause the game, stop the song and
      // remember it in musicToResume.
      display.setCurrent(new Form("Other"));
      waitFor(() -> canvas.paused && GameCanvas.currentSong == -1);
      assertEquals(0, canvas.musicToResume);

      display.setCurrent(canvas);
      waitFor(() -> canvas.isShown());
      // Showing the canvas again does not resume: it stays paused and silent, and no player pixel
      // is drawn.
      Thread.sleep(300);
      assertTrue(canvas.paused);
      assertEquals(-1, GameCanvas.currentSong);
      assertEquals(-1, playerLeft());

      // 53 maps to action 16, the same flag as FIRE; the unpause happens within keyPressed itself,
      // with no tick needed.
      canvas.keyPressed(53);
      assertFalse(canvas.paused);
      waitFor(() -> songPlays(0));
      int x = playerLeft();
      hold(Canvas.RIGHT, 300);
      assertTrue(playerLeft() > x);
   }

   @Test
   void aDialogCoversTheCanvasWithoutPausing() throws Exception {
      waitFor(() -> songPlays(0));
      Form dialog = new Form("Dialog");
      // Unlike a screen set from outside, showScreen must leave the game unpaused and the song
      // playing.
      canvas.showScreen(dialog);
      waitFor(() -> display.getCurrent() == dialog && !canvas.isShown());
      assertFalse(canvas.paused);
      assertTrue(songPlays(0));

      display.setCurrent(canvas);
      waitFor(() -> canvas.isShown());
      int x = playerLeft();
      hold(Canvas.RIGHT, 300);
      assertTrue(playerLeft() > x);
   }

   @Test
   void keysMapToActionFlags() {
      // Each pair is a key code and the flag it must give: 50, 56, 52, 54 and 53 give 1 to 16, and
      // 42, 35 and 48 all give 8192.
      int[][] keys = {{50, 1}, {56, 2}, {52, 4}, {54, 8}, {53, 16}, {49, 64}, {51, 128}, {55, 256}, {57, 512},
         {-6, 1024}, {-7, 2048}, {42, 4096}, {35, 8192}, {48, 8192}};
      for (int[] key : keys) {
         assertEquals(key[1], canvas.getGameAction(key[0]), "key " + key[0]);
      }
      int[][] arrows = {{Canvas.UP, 1}, {Canvas.DOWN, 2}, {Canvas.LEFT, 4}, {Canvas.RIGHT, 8}, {Canvas.FIRE, 16}};
      for (int[] arrow : arrows) {
         assertEquals(arrow[1], canvas.getGameAction(canvas.getKeyCode(arrow[0])));
      }

      // The flag changes the map: 42 and 50 both give 8192, while soft keys and arrows stay.
      // finally resets the shared static.
      GameCanvas.is3650Device = true;
      try {
         assertEquals(1024, canvas.getGameAction(-6));
         assertEquals(2048, canvas.getGameAction(-7));
         assertEquals(8192, canvas.getGameAction(42));
         assertEquals(8192, canvas.getGameAction(50));
         assertEquals(8, canvas.getGameAction(canvas.getKeyCode(Canvas.RIGHT)));
      } finally {
         GameCanvas.is3650Device = false;
      }

      // Flags are held separately: releasing 49 clears 64 while 51's 128 stays held, until
      // clearKeys drops everything.
      canvas.keyPressed(49);
      canvas.keyPressed(51);
      assertTrue(canvas.isActionHeld(64) && canvas.isActionHeld(128));
      canvas.keyReleased(49);
      assertFalse(canvas.isActionHeld(64));
      assertTrue(canvas.hasKeysHeld());
      canvas.clearKeys();
      assertFalse(canvas.hasKeysHeld());
   }

   @Test
   void recordsAreSavedReplacedAndLoaded() throws Exception {
      GameCanvas.saveRecord("save", new byte[] {1, 2, 3});
      assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.loadRecord("save"));
      // A second save replaces the first instead of appending, so the load gives only {4}.
      GameCanvas.saveRecord("save", new byte[] {4});
      assertArrayEquals(new byte[] {4}, GameCanvas.loadRecord("save"));
      assertThrows(Exception.class, () -> GameCanvas.loadRecord("unknown"));
      // A store without record 1: a failed save or load still closes it.
      RecordStore store = RecordStore.openRecordStore("gap", true);
      // The two records get IDs 1 and 2; deleting 1 leaves a store with no record 1.
      store.addRecord(null, 0, 0);
      store.addRecord(null, 0, 0);
      store.deleteRecord(1);
      store.closeRecordStore();
      assertThrows(InvalidRecordIDException.class, () -> GameCanvas.saveRecord("gap", new byte[] {5}));
      // Record stores count their opens, so this handle would still work if the failed save had
      // left its own open unclosed.
      assertThrows(RecordStoreNotOpenException.class, store::getNumRecords);
      assertThrows(InvalidRecordIDException.class, () -> GameCanvas.loadRecord("gap"));
      assertThrows(RecordStoreNotOpenException.class, store::getNumRecords);
   }

   @Test
   void textsAreLookedUpAndFormatted() {
      // An index past the table gives this placeholder instead of throwing.
      assertEquals("No text: " + GameCanvas.texts.length, GameCanvas.getText(GameCanvas.texts.length));
      String kept = GameCanvas.texts[0];
      GameCanvas.texts[0] = "%U found %U coins";
      try {
         // Each %U takes the next argument in turn; a token with no argument left stays as
         // written.
         assertEquals("Ann found %U coins", GameCanvas.formatText(0, new String[] {"Ann"}));
         assertEquals("Ann found 5 coins", GameCanvas.formatText(0, new String[] {"Ann", "5"}));
      } finally {
         GameCanvas.texts[0] = kept;
      }
   }

   @Test
   void resourcesAreCopiesAndUnknownNamesGiveNull() throws Exception {
      byte[] sprite = GameCanvas.getResource("player.sprite");
      sprite[0] = 99;
      // Writing into the returned array must not change the stored bytes, whose first value stays
      // 4.
      assertEquals(4, GameCanvas.getResource("player.sprite")[0]);
      assertNull(GameCanvas.getResource("unknown"));
   }

   static byte[] png(int width, int height, int... tileColors) throws Exception {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            // Fills 16x16 tiles row by row: tile = (y/16)*(width/16) + x/16. A 32x32 sheet
            // therefore has its first colour top left, the second top right, the third bottom left
            // and the fourth bottom right.
            image.setRGB(x, y, tileColors[(y / 16) * (width / 16) + x / 16]);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   /** The colour the sprite's current frame shows at its top left, drawn through a clip. */
   static int drawnColor(AnimatedSprite sprite) {
      Image image = Image.createImage(40, 40);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 40, 40);
      // The clip at 1,1 is checked afterwards, so draw must restore the caller's clip.
      g.setClip(1, 1, 39, 39);
      sprite.draw(g, 1, 1);
      assertArrayEquals(new int[] {1, 1, 39, 39}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      int[] rgb = new int[2];
      image.getRGB(rgb, 0, 40, 1, 1, 1, 1);
      // Column 17 is 16 pixels past the frame's left edge, outside a 16-wide frame, so it must
      // stay black.
      image.getRGB(rgb, 1, 40, 17, 1, 1, 1);
      assertEquals(0, rgb[1] & 0xFFFFFF, "only the frame's part of the sheet shows");
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   void spritesAreCutFromASheetOrLoadedFrameByFrame() throws Exception {
      String[] names = GameCanvas.resourceNames;
      byte[][] data = GameCanvas.resourceData;
      GameCanvas.resourceNames = new String[] {"sheet.sprite", "sheet.png", "loose.sprite", "loose_0.png", "loose_1.png"};
      GameCanvas.resourceData = new byte[][] {
         {5, 16, 16, 0, 0, 1, 0, 2, 0, 3, 0, 2, 1, 4, 12, 20, 24},
         png(32, 32, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00),
         {3, 16, 16, 0, 0, 0, 0, 1, 0, 1, 2, 16, 16},
         png(16, 16, 0x00FFFF),
         png(16, 16, 0xFF00FF)};
      try {
         AnimatedSprite sheet = new AnimatedSprite("sheet");
         int[] colors = new int[5];
         for (int i = 0; i < 5; i++) {
            sheet.setFrame(i);
            colors[i] = drawnColor(sheet);
         }
         // The assertions expect frames 0 to 4 to show red, green, blue, yellow and blue again.
         assertArrayEquals(new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x0000FF}, colors);
         assertArrayEquals(new int[] {4, 12, 20, 24}, new int[] {sheet.hotspotX, sheet.hotspotY, sheet.frameWidth, sheet.frameHeight});
         // A frame index past the last one shows the last frame's colour, and nextFrame from there
         // wraps to the first frame.
         sheet.setFrame(5);
         assertEquals(0x0000FF, drawnColor(sheet));
         sheet.nextFrame();
         assertEquals(0xFF0000, drawnColor(sheet));

         // This sprite has no sheet image, only loose_0 and loose_1; the expected colours are
         // cyan, magenta and magenta.
         AnimatedSprite loose = new AnimatedSprite("loose");
         colors = new int[3];
         for (int i = 0; i < 3; i++) {
            colors[i] = drawnColor(loose);
            loose.nextFrame();
         }
         assertArrayEquals(new int[] {0x00FFFF, 0xFF00FF, 0xFF00FF}, colors);
         assertArrayEquals(new int[] {1, 2}, new int[] {loose.hotspotX, loose.hotspotY});

         // The header allows up to 255 frames.
         byte[] many = new byte[3 + 200 * 2 + 4];
         // 200 stored in a byte is -56, so frame 199 exists only if the count is read as unsigned.
         many[0] = (byte) 200;
         many[1] = many[2] = 16;
         GameCanvas.resourceData[0] = many;
         sheet = new AnimatedSprite("sheet");
         sheet.setFrame(199);
         assertEquals(0xFF0000, drawnColor(sheet));
      } finally {
         // The shared resource tables go back to their old values for the tests that run later.
         GameCanvas.resourceNames = names;
         GameCanvas.resourceData = data;
      }
   }

   @Test
   void textIsDrawnAndTheClipKept() {
      Image image = Image.createImage(GameCanvas.canvasWidth, 40);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.canvasWidth, 40);
      g.setClip(0, 0, GameCanvas.canvasWidth, 30);
      g.setFont(GameCanvas.italicFont);
      // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so both texts centre on centerX.
      GameCanvas.drawHighlightedText(g, "Paused", GameCanvas.centerX, 2, 17, 0);
      GameCanvas.drawShadowText(g, "Paused", GameCanvas.centerX, 16, 17, 0);
      // Both helpers must leave the caller's clip as they found it.
      assertArrayEquals(new int[] {0, 0, GameCanvas.canvasWidth, 30}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
      int[] rgb = new int[GameCanvas.canvasWidth * 40];
      image.getRGB(rgb, 0, GameCanvas.canvasWidth, 0, 0, GameCanvas.canvasWidth, 40);
      boolean[] rowsDrawn = new boolean[2];
      for (int i = 0; i < rgb.length; i++) {
         if ((rgb[i] & 0xFFFFFF) != 0) {
            // Rows 0 to 14 belong to the first text, the rest to the second; both must have drawn
            // something inside the 30-row clip.
            rowsDrawn[i / GameCanvas.canvasWidth < 15 ? 0 : 1] = true;
         }
      }
      assertArrayEquals(new boolean[] {true, true}, rowsDrawn);
   }

   @Test
   @Order(Integer.MAX_VALUE)
   void aFatalErrorShowsAnAlertAndEndsTheGame() throws Exception {
      // This test runs last because it ends the MIDlet that every other test needs.
      canvas.showFatalError("Broken");
      waitFor(() -> display.getCurrent() instanceof Alert);
      Alert alert = (Alert) display.getCurrent();
      assertEquals("Fatal error!", alert.getTitle());
      assertEquals("Broken", alert.getString());
      // The test passes once the MIDlet has ended after the alert.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet);
   }
}
