/*
 * Builds an animation from a packed ".sprite" resource whose bytes give the frame count and frame
 * size, then two bytes per frame, then the hotspot and size again. Frame images come from slicing
 * "<name>.png" into a grid, or from separate "<name>_<i>.png" images when the sheet cannot be
 * loaded. Callers pick the current frame with setFrame or nextFrame and paint it with draw, or
 * paint any frame directly with drawFrame. frameOrder maps the current index to a frame and is
 * built as the identity, so index and frame number match.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
   public SpriteFrame[] frames;
   private int[] frameOrder;
   private int frameIndex = 0;
   private int offsetX = 0;
   private int offsetY = 0;
   private boolean visible = true;
   public int originX = 0;
   public int hotspotX = 0;
   public int hotspotY = 0;
   public int frameWidth;
   public int frameHeight;

   public AnimatedSprite(String name) throws Exception {
      // Each header value is one byte read as 0 to 255, so frame count and frame size fit in a
      // single byte each.
      ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.getResource(name + ".sprite"));
      int frameCount = stream.read();
      int frameWidth = stream.read();
      int frameHeight = stream.read();
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.frames = new SpriteFrame[frameCount];

      try {
         SpriteFrame sheet = new SpriteFrame(name + ".png");
         // Tiles are cut row by row: a 64×32 sheet with 16×16 frames gives cols 4 and rows 2, and
         // tile index y*4+x, so tile 5 is column 1 of row 1.
         int cols = sheet.width / frameWidth;
         int rows = sheet.height / frameHeight;
         SpriteFrame[] tiles = new SpriteFrame[cols * rows];
         int index = 0;

         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < cols; ++x) {
               tiles[index] = new SpriteFrame(sheet, x, y, frameWidth, frameHeight);
               ++index;
            }
         }

         for(int i = 0; i < frameCount; ++i) {
            // Both bytes are read on every pass, even when unused, so the stream stays lined up
            // for the next pair and for the trailer after the loop.
            int tileIndex = stream.read();
            int flipH = stream.read();
            // Frames up to the tile count map one to one onto tiles and ignore the stored index;
            // later frames copy the stored tile.
            if (i < tiles.length) {
               this.frames[i] = tiles[i];
            } else {
               this.frames[i] = new SpriteFrame(tiles[tileIndex], flipH);
            }
         }
      } catch (Exception e) {
         // No sprite sheet: load each frame from its own image, or copy an earlier frame.
         for(int i = 0; i < frameCount; ++i) {
            int tileIndex = stream.read();
            int flipH = stream.read();

            try {
               this.frames[i] = new SpriteFrame(name + "_" + i + ".png");
            } catch (Exception e1) {
               // tileIndex must name a frame already filled earlier in this loop, below i.
               this.frames[i] = new SpriteFrame(this.frames[tileIndex], flipH);
            }
         }
      }

      // The width and height read here replace the header values, while getFrameWidth and
      // getFrameHeight report the current frame's own size.
      this.hotspotX = stream.read();
      this.hotspotY = stream.read();
      this.frameWidth = stream.read();
      this.frameHeight = stream.read();
      stream.close();
      this.frameOrder = new int[frameCount];

      for(int frame = 0; frame < frameCount; ++frame) {
         this.frameOrder[frame] = frame;
      }

   }

   public int getFrameWidth() {
      return this.frames[this.frameOrder[this.frameIndex]].width;
   }

   public int getFrameHeight() {
      return this.frames[this.frameOrder[this.frameIndex]].height;
   }

   /**
    * Values at or past the frame count are ignored and the current frame stays as it was.
    */
   public void setFrame(int frame) {
      if (frame < this.frameOrder.length) {
         this.frameIndex = frame;
      }

   }

   /**
    * Wraps to the start: with three frames the index runs 0, 1, 2, 0.
    */
   public void nextFrame() {
      ++this.frameIndex;
      if (this.frameIndex >= this.frameOrder.length) {
         this.frameIndex = 0;
      }

   }

   public void draw(Graphics g, int x, int y) {
      if (this.visible) {
         int px = this.offsetX + x;
         int py = this.offsetY + y;
         this.frames[this.frameOrder[this.frameIndex]].draw(g, px, py);
      }

   }

   /**
    * Takes a frame number directly, bypassing frameOrder and leaving the current index unchanged.
    */
   public void drawFrame(Graphics g, int frame, int x, int y) {
      if (this.visible) {
         int px = this.offsetX + x;
         int py = this.offsetY + y;
         this.frames[frame].draw(g, px, py);
      }

   }
}
