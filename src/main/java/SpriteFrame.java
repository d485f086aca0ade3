/*
 * A frame is either a whole image decoded from a named resource or a rectangle inside another
 * frame's image. Rectangles are drawn by clipping to their size and shifting the image so that
 * region lands at the draw position. Every draw first adds the global Game draw offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {
   public Image image;
   private boolean clipToFrame = false;
   private short sourceX;
   private short sourceY;
   public short width;
   public short height;

   /**
    * Offsets build on the source frame's own, so a slice of a slice stays in place: column 2, row
    * 1 of 16×16 frames on a sheet at 0,0 gives source 32,16.
    */
   public SpriteFrame(SpriteFrame sheet, int col, int row, int frameWidth, int frameHeight) {
      this.image = sheet.image;
      this.width = (short)frameWidth;
      this.height = (short)frameHeight;
      this.sourceX = (short)(col * frameWidth + sheet.sourceX);
      this.sourceY = (short)(row * frameHeight + sheet.sourceY);
      this.clipToFrame = true;
   }

   /**
    * Shares the source's image and copies its rectangle and clip mode.
    */
   public SpriteFrame(SpriteFrame source, int flipped) {
      this.image = source.image;
      this.clipToFrame = source.clipToFrame;
      this.sourceX = source.sourceX;
      this.sourceY = source.sourceY;
      this.width = source.width;
      this.height = source.height;
   }

   /**
    * Throws when the name is not in the pack, since getResource then returns null.
    */
   public SpriteFrame(String resourceName) throws Exception {
      byte[] data = GameCanvas.getResource(resourceName);
      this.image = Image.createImage(data, 0, data.length);
      this.width = (short)this.image.getWidth();
      this.height = (short)this.image.getHeight();
      this.clipToFrame = false;
   }

   public void draw(Graphics g, int x, int y) {
      x += Game.drawOffsetX;
      y += Game.drawOffsetY;
      if (this.clipToFrame) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipW = g.getClipWidth();
         int clipH = g.getClipHeight();
         // The image is shifted left and up by the source offset so only that region falls inside
         // the narrowed clip; the earlier clip is restored after.
         g.clipRect(x, y, this.width, this.height);
         g.drawImage(this.image, x - this.sourceX, y - this.sourceY, Graphics.TOP | Graphics.LEFT);
         g.setClip(clipX, clipY, clipW, clipH);
      } else {
         g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
      }

   }
}
