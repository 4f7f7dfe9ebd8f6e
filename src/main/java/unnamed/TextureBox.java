/*
 * Draws a box with an optional colour fill or shade, borders picked per side from a four-bit mask,
 * and a drop shadow of a set thickness on the right and bottom. Each setter acts only when its
 * value changes, then recomputes the insets or the expanded flag and asks for a new layout.
 */
package unnamed;

public final class TextureBox extends LayoutNode {
   private int color = -1;
   private int fill;
   protected byte borders;
   private byte thickness;

   private void updateInsets() {
      // Bits 1, 2, 4 and 8 are the left, top, right and bottom sides, as in drawContent, and the
      // shadow thickness adds to the right and bottom insets. Example: mask 15 with thickness 2
      // gives insets 1, 1, 3, 3.
      int du = (this.borders & 1) == 0?0:1;
      int dv = (this.borders & 2) == 0?0:1;
      int dw = (this.borders & 4) == 0?0:1;
      dw += this.thickness;
      int dh = (this.borders & 8) == 0?0:1;
      this.setInsets(du, dv, dw, dh += this.thickness);
   }

   protected void drawContent(GameMap map) {
      int w = this.getSpanEnd((byte)0);
      int h = this.getSpanEnd((byte)1);

      // The shadow takes the last thickness pixels of each span, so the box itself ends before
      // them.
      w -= this.thickness;
      h -= this.thickness;
      // A non-negative fill is a colour and -2 draws a shade. Any other negative value, such as
      // the default -1, leaves the inside undrawn.
      if(this.fill >= 0) {
         map.fillRect(this.fill, 0, 0, w, h + this.getLimit((byte)1));
      } else if(this.fill == -2) {
         map.drawShade(0, 0, w, h);
      }

      if(this.borders != 0) {
         // With all four bits set, one frame call replaces the four separate lines.
         if(this.borders == 15) {
            map.drawFrame(this.color, 0, 0, w, h);
         } else {
            if((this.borders & 1) != 0) {
               map.drawLine(this.color, 0, 0, 0, h - 1);
            }

            if((this.borders & 4) != 0) {
               map.drawLine(this.color, w - 1, 0, w - 1, h - 1);
            }

            if((this.borders & 2) != 0) {
               map.drawLine(this.color, 0, 0, w - 1, 0);
            }

            if((this.borders & 8) != 0) {
               map.drawLine(this.color, 0, h - 1, w - 1, h - 1);
            }
         }
      }

      if(this.thickness > 0) {
         // The right strip starts at the box edge and moves down by the thickness, and the bottom
         // strip moves right by it, which gives an offset shadow.
         map.drawShade(w, this.thickness, this.thickness, h);
         map.drawShade(this.thickness, h, w - this.thickness, this.thickness);
      }

      // While playing, arrows mark the box whose first child is the player, and the up arrow shows
      // only when trackIndex is above zero.
      if(BaseScreen.playing && this.getChild(0) == BaseScreen.player) {
         map.drawSpriteAt(map.findImageIndex("ArrowDown"), this.getSlack((byte)0) - 8, this.getSlack((byte)1) - 6);
         if(BaseScreen.trackIndex > 0) {
            map.drawSpriteAt(map.findImageIndex("ArrowUp"), this.getSlack((byte)0) - 8, this.getSlack((byte)1) - 11);
         }
      }

      map.setDirtyRect();
   }

   private void updateExpanded() {
      // The box counts as expanded only when it has no shadow and an opaque colour fill.
      this.setExpanded(this.thickness == 0 && this.fill >= 0);
   }

   protected void copyStateTo(LayoutNode other) {
      super.copyStateTo(other);
      ((TextureBox)other).setBorders(this.borders).setColor(this.color).setFill(this.fill).setThickness(this.thickness);
   }

   public TextureBox() {
      super(false);
      this.fill = -1;
      this.updateExpanded();
   }

   public TextureBox setColor(int c) {
      this.color = c;
      if(this.borders != 0) {
         this.refreshLayout();
      }

      return this;
   }

   public TextureBox setBorders(int mask) {
      if(this.borders != mask) {
         this.borders = (byte)mask;
         this.updateInsets();
         this.refreshLayout();
      }

      return this;
   }

   public TextureBox setFill(int fill) {
      if(this.fill != fill) {
         this.fill = fill;
         this.updateExpanded();
         this.refreshLayout();
      }

      return this;
   }

   public TextureBox setThickness(int px) {
      if(this.thickness != px) {
         this.thickness = (byte)px;
         this.updateInsets();
         this.updateExpanded();
         this.refreshLayout();
      }

      return this;
   }
}
