/*
 * Runs the game on a full-screen canvas: the constructor loads the text table, records the screen
 * size and starts a thread whose run method creates the Game and calls its tick about every 65 ms
 * while the canvas is shown and not paused. Keys become action bits, set in keyState on press and
 * cleared on release, which the game polls. Music requests only set pendingSong, and the loop
 * thread starts that player before its next tick. Helpers serve named resources from an in-memory
 * pack, look up and fill in localized texts, and save or load one record per record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Set in run when the platform property contains "3650"; getGameAction then maps only the two
    * negative key codes itself and leaves number keys to the platform.
    */
   public static boolean is3650Device;
   public static final Font italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
   public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static final int italicFontHeight = italicFont.getHeight();
   public static final int italicFontBaseline = italicFont.getBaselinePosition();
   public static final int boldFontHeight = boldFont.getHeight();
   public static final int boldFontBaseline = boldFont.getBaselinePosition();
   public static int viewWidth;
   public static int viewHeight;
   public static int centerX;
   public static int centerY;
   public static final short[] charRangeStarts = new short[]{'+', '0'};
   public static final short[] charRangeEnds = new short[]{'Z', '9'};
   public static final byte[][] charIndexTable = new byte[][]{{26, -1, 25, -1, -1, 14, 27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, -1}, new byte[0]};
   private static Display display;
   private boolean running = false;
   private boolean showingSplash = true;
   public Game game;
   public static int canvasWidth;
   public static int canvasHeight;
   public int keyState;
   private static Random random = new Random();
   /**
    * playSong checks element 0 before starting any song.
    */
   public static boolean[] soundEnabled = new boolean[]{true, true};
   public static String[] appTitle;
   public static GameMidlet midlet;
   /**
    * Set by showScreen so the hideNotify that follows treats the hide as a dialog, not as the app
    * going to the background.
    */
   public boolean inDialog = false;
   public boolean wasResumed;
   public boolean paused;
   /**
    * Index of a looping song stopped by a background hide, requeued by showNotify; -1 means none.
    */
   public int musicToResume = -1;
   /**
    * paint draws the game only while this is set and clears it, so repaints the system asks for on
    * its own draw nothing in the game state.
    */
   public boolean repaintNeeded;
   public static final String[] songNames = new String[]{"title", "stg1", "stg2", "stg3", "boss1", "boss23", "fanfare", "damage", "sword", "kill"};
   /**
    * A 1 marks a song that hideNotify remembers and showNotify restarts after the app is sent to
    * the background; indexes match songNames.
    */
   public static final byte[] songLoops = new byte[]{1, 1, 1, 1, 1, 1, 0, 0, 0, 0};
   public static final byte[] songVolumes = new byte[]{50, 50, 50, 50, 50, 50, 100, 100, 100, 100};
   private static boolean[] songLoaded = new boolean[songNames.length];
   public static Player[] songPlayers;
   public static Player currentPlayer;
   public static int currentSong = -1;
   /**
    * -1 means no song is waiting; run clears it after starting the song.
    */
   public static int pendingSong = -1;
   public static int pendingLoops = -1;
   /**
    * Parallel to resourceNames by index; both are filled by loadResources.
    */
   public static byte[][] resourceData;
   public static String[] resourceNames;
   public static String[] texts;

   public GameCanvas(GameMidlet midlet) {
      try {
         display = Display.getDisplay(midlet);
         GameCanvas.midlet = midlet;
         // Needs the static midlet assigned just above, since loadTexts opens the file through its
         // class.
         loadTexts("/lang.dat");
         appTitle = new String[]{getText(24)};
         canvasWidth = this.getWidth();
         canvasHeight = this.getHeight();
         viewWidth = canvasWidth;
         viewHeight = canvasHeight;
         centerX = viewWidth >> 1;
         centerY = viewHeight >> 1;
         // Started last, once texts and sizes are set; run then builds the Game on that thread.
         new Thread(this).start();
      } catch (Exception e) {
         this.showFatalError(e.toString());
         midlet.notifyDestroyed();
      }

   }

   /**
    * Keeps one record per store: the first save adds it, which in a new store gets ID 1, and later
    * saves overwrite record 1. The store is created if missing and closed even when writing
    * throws.
    */
   public static void saveRecord(String name, byte[] data) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      try {
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
      } finally {
         rs.closeRecordStore();
      }
   }

   /**
    * Opens without creating, so a store never saved throws; returns record 1 as written by
    * saveRecord.
    */
   public static byte[] loadRecord(String name) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      try {
         return rs.getRecord(1);
      } finally {
         rs.closeRecordStore();
      }
   }

   /**
    * Draws the text in light blue, then again in white clipped to a band one third of the baseline
    * tall, starting a third down from y. With baseline 12 the band covers y+4 to y+8.
    * colorReduction shifts each channel right, so 1 turns 152, 200, 248 into 76, 100, 124.
    */
   public static void drawHighlightedText(Graphics g, String text, int x, int y, int anchor, int colorReduction) {
      g.setColor(152 >> colorReduction << 16 | 200 >> colorReduction << 8 | 248 >> colorReduction);
      g.drawString(text, x, y, anchor);
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int third = g.getFont().getBaselinePosition() / 3;
      int remainder = g.getFont().getBaselinePosition() % 3;
      // clipRect intersects with the current clip, so the band can only narrow it; the saved clip
      // is restored afterwards.
      g.clipRect(0, y + third, canvasWidth, third + remainder);
      g.setColor(255 >> colorReduction << 16 | 255 >> colorReduction << 8 | 255 >> colorReduction);
      g.drawString(text, x, y, anchor);
      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Draws once in a gray of 255 >> colorReduction: 0 gives white, 1 gives 127, 2 gives 63.
    */
   public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int colorReduction) {
      int c = 255 >> colorReduction;
      g.setColor(c << 16 | c << 8 | c);
      g.drawString(text, x, y, anchor);
   }

   public void showScreen(Displayable screen) {
      this.inDialog = true;
      display.setCurrent(screen);
   }

   /**
    * Key bits are cleared because releases that happened while hidden were never seen.
    */
   public void showNotify() {
      this.inDialog = false;
      this.keyState = 0;
      if (this.game != null) {
         this.game.onShow();
      }

      if (musicToResume != -1) {
         // 0 loops makes playSong loop without end, and the song starts from the top because
         // stopCurrentSong rewound it.
         setPendingSong(musicToResume, 0);
         musicToResume = -1;
      }

      this.wasResumed = false;
   }

   /**
    * A hide not caused by showScreen remembers a playing looping song, tells the game with true,
    * pauses and stops music; a dialog hide passes false and leaves pause state and music alone.
    */
   public void hideNotify() {
      this.keyState = 0;
      if (this.game != null) {
         if (!this.inDialog) {
            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED && currentSong != -1 && songLoops[currentSong] == 1) {
               musicToResume = currentSong;
            }

            this.game.onHide(true);
            this.paused = true;
            stopCurrentSong();
         } else {
            this.game.onHide(false);
         }
      }

      this.inDialog = false;
   }

   /**
    * serviceRepaints blocks until paint has run, so the game frame is drawn before this returns.
    */
   public void requestRepaint() {
      this.repaintNeeded = true;
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * The pause screen wins over the splash, and the game itself is drawn once per requestRepaint.
    */
   public void paint(Graphics g) {
      if (this.paused) {
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
         g.setFont(italicFont);
         drawHighlightedText(g, getText(45), centerX, centerY, Graphics.HCENTER | Graphics.TOP, 0);
      } else if (this.showingSplash) {
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
         g.setFont(italicFont);
         drawHighlightedText(g, getText(41), centerX, centerY, Graphics.HCENTER | Graphics.TOP, 0);
      } else if (this.running && this.repaintNeeded) {
         this.repaintNeeded = false;
         game.paint(g);
      }

   }

   // Maps key codes to the game's action bit flags.
   public int getGameAction(int keyCode) {
      // Every value returned here and below is a single nonzero bit, so several held actions can
      // share keyState.
      if (is3650Device) {
         switch (keyCode) {
            case -7:
               return 2048;
            case -6:
               return 1024;
         }
      } else {
         switch (keyCode) {
            case -7:
               return 2048;
            case -6:
               return 1024;
            case KEY_STAR:
               return 4096;
            case KEY_NUM1:
               return 64;
            case KEY_NUM2:
               return 1;
            case KEY_NUM3:
               return 128;
            case KEY_NUM4:
               return 4;
            case KEY_NUM5:
               return 16;
            case KEY_NUM6:
               return 8;
            case KEY_NUM7:
               return 256;
            case KEY_NUM8:
               return 2;
            case KEY_NUM9:
               return 512;
         }
      }

      // Keys not matched above use the platform mapping; anything left over yields 8192.
      switch (super.getGameAction(keyCode)) {
         case UP:
            return 1;
         case LEFT:
            return 4;
         case RIGHT:
            return 8;
         case DOWN:
            return 2;
         case FIRE:
            return 16;
         default:
            return 8192;
      }
   }

   /**
    * While paused, a key only unpauses and redraws; its bit is never set, and clearing it on
    * release does nothing.
    */
   public void keyPressed(int keyCode) {
      if (this.paused) {
         this.paused = false;
         this.requestRepaint();
      } else {
         this.pressAction(this.getGameAction(keyCode));
      }
   }

   public boolean isActionHeld(int action) {
      return (this.keyState & action) != 0;
   }

   public boolean hasKeysHeld() {
      return this.keyState != 0;
   }

   public void keyReleased(int keyCode) {
      this.releaseAction(this.getGameAction(keyCode));
   }

   /**
    * Bits accumulate: pressing 2 then 6 on most devices leaves keyState 1 | 8 = 9.
    */
   public void pressAction(int comboAction) {
      this.keyState |= comboAction;
   }

   public void releaseAction(int comboAction) {
      this.keyState &= ~comboAction;
   }

   public void clearKeys() {
      this.keyState = 0;
   }

   /**
    * The loop in run ends after its current pass; an error from stopping the player is ignored.
    */
   public void stopGame() {
      this.running = false;
      if (currentPlayer != null) {
         try {
            currentPlayer.stop();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Stops the loop first, then shows an alert that stays until the user dismisses it.
    */
   public void showFatalError(String message) {
      this.stopGame();
      Alert alert = new Alert("Fatal error!", message, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert);
   }

   public void run() {
      try {
         String platform = System.getProperty("microedition.platform");
         if (platform != null && platform.trim().indexOf("3650") != -1) {
            is3650Device = true;
         }

         Game.canvas = this;
         this.game = new Game(midlet);
         this.game.init();
         this.running = true;
         this.showingSplash = false;

         while(this.running) {
            long startTime = System.currentTimeMillis();
            if (this.isShown() && !this.paused) {
               // Songs start on this thread only while the canvas is shown and unpaused, so
               // requests made while hidden wait until then.
               if (pendingSong != -1) {
                  playSong(pendingSong, pendingLoops);
                  pendingSong = -1;
               }

               this.game.tick();
            }

            // Aims for a 65 ms frame: a pass taking 20 ms sleeps 45 ms, and a pass of 55 ms or
            // more still sleeps 10 ms.
            int sleep = 65 - (int)(System.currentTimeMillis() - startTime);
            if (sleep < 10) {
               sleep = 10;
            }

            if (sleep > 0) {
               try {
                  Thread.sleep(sleep);
               } catch (Exception e) {
               }
            }
         }

         // Reached once stopGame clears running; the MIDlet is then shut down.
         if (midlet != null) {
            midlet.notifyDestroyed();
            midlet.destroyApp(true);
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.showFatalError(e.toString());
      }

   }

   public static void ignore(int x) {
   }

   /**
    * times is the loop count passed on to playSong, where 0 means endless.
    */
   public static void queueSong(int idx, int times) {
      setPendingSong(idx, times);
   }

   public static void silenceMusic() {
      stopCurrentSong();
   }

   /**
    * Rewinds so the next start begins at the top, and clears currentSong so hideNotify will not
    * remember it.
    */
   public static void stopCurrentSong() {
      try {
         if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer.setMediaTime(0L);
            currentSong = -1;
            currentPlayer = null;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Needs the resource pack loaded first, since each ".mid" is read through openResource; a song
    * that fails stays unloaded and playSong then ignores it.
    */
   public void loadSongs() {
      songPlayers = new Player[songNames.length];

      for(int i = 0; i < songNames.length; ++i) {
         try {
            InputStream stream = openResource(songNames[i] + ".mid");
            songPlayers[i] = Manager.createPlayer(stream, "audio/midi");
            songPlayers[i].realize();
            songLoaded[i] = true;
         } catch (Exception e) {
         }
      }

   }

   public static void setPendingSong(int idx, int times) {
      pendingSong = idx;
      pendingLoops = times;
   }

   /**
    * The current player is stopped and rewound even when sound is off, so a request with sound off
    * silences music. A loop count of 0 becomes -1, which the media API treats as endless; other
    * values are a play count.
    */
   public static void playSong(int idx, int loops) {
      try {
         if (!songLoaded[idx]) {
            return;
         }

         if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer.setMediaTime(0L);
         }

         if (soundEnabled[0]) {
            currentPlayer = songPlayers[idx];
            if (loops == 0) {
               loops = -1;
            }

            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
            currentSong = idx;
         }
      } catch (Exception e) {
      }

   }

   // Reads a resource pack: header offset, entry count, a table of name/offset/size, then each entry's data.
   public void loadResources(String path) throws Exception {
      // Runs once; later calls do nothing because resourceNames is already set.
      if (resourceNames == null) {
         InputStream is = midlet.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(is);
         short headerOffset = stream.readShort();
         short numResources = stream.readShort();
         resourceNames = new String[numResources];
         int[] resourceOffsets = new int[numResources];
         int[] resourceSizes = new int[numResources];

         for(int i = 0; i < numResources; ++i) {
            resourceNames[i] = stream.readUTF();
            resourceOffsets[i] = stream.readInt() + headerOffset;
            resourceSizes[i] = stream.readShort();
         }

         resourceData = new byte[resourceSizes.length][];

         // Entries are read back to back in table order, so their data must follow the table
         // directly and in that order.
         for(int i = 0; i < resourceSizes.length; ++i) {
            resourceData[i] = new byte[resourceSizes[i]];
            stream.readFully(resourceData[i]);
         }

         stream.close();
      }

   }

   /**
    * Linear search by exact name returning a fresh copy, or null when no name matches. Throws if
    * loadResources has not run yet, because resourceNames is still null.
    */
   public static byte[] getResource(String name) throws Exception {
      for(int i = 0; i < resourceNames.length; ++i) {
         if (resourceNames[i].equals(name)) {
            byte[] data = new byte[resourceData[i].length];
            System.arraycopy(resourceData[i], 0, data, 0, resourceData[i].length);
            return data;
         }
      }

      return null;
   }

   public static InputStream openResource(String name) throws Exception {
      return new ByteArrayInputStream(getResource(name));
   }

   public static void idle() {
   }

   /**
    * Format is an int count followed by that many UTF strings; if reading fails, texts stays null
    * or only partly filled.
    */
   public static int loadTexts(String path) throws Exception {
      texts = null;
      InputStream is = midlet.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(is);
      texts = new String[stream.readInt()];

      for(int i = 0; i < texts.length; ++i) {
         texts[i] = stream.readUTF();
      }

      stream.close();
      return texts.length;
   }

   /**
    * An index past the table gives a placeholder naming the index instead of throwing; a negative
    * index still throws.
    */
   public static String getText(int index) {
      return index < texts.length ? texts[index] : "No text: " + index;
   }

   /**
    * Each argument fills the next remaining %U from the left: "%U of %U" with "3" and "5" becomes
    * "3 of 5". Extra arguments are dropped, leftover %U stay in the text, and an empty array
    * returns the template unchanged.
    */
   public static String formatText(int id, String[] args) {
      String template = getText(id);
      if (args.length == 1) {
         template = replacePlaceholder(template, "%U", args[0]);
      } else {
         for(int i = 0; i < args.length; ++i) {
            template = replacePlaceholder(template, "%U", args[i]);
         }
      }

      return template;
   }

   /**
    * Replaces only the first occurrence; text without the target comes back as is.
    */
   public static String replacePlaceholder(String text, String target, String replacement) {
      String result = "";
      int pos = text.indexOf(target);
      if (pos >= 0) {
         result = text.substring(0, pos) + replacement + text.substring(pos + target.length());
      } else {
         result = text;
      }

      return result;
   }
}
