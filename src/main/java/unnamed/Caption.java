/*
 * Shows the tile whose image index the drawing surface finds for the caption text.
 */
package unnamed;

public final class Caption extends ImageItem {
   private String caption;

   protected void onAfterDraw(GameMap map) {
      this.setTileIndex(map.findImageIndex(this.caption));
   }

   protected void copyStateTo(LayoutNode other) {
      super.copyStateInto(other);
      ((Caption)other).setCaption(this.caption);
   }

   public Caption setCaption(String text) {
      this.caption = text;
      // Unowned nodes skip the lookup here, and onAfterDraw sets the tile on the next draw.
      if(this.hasOwner()) {
         this.setTileIndex(this.getCanvas().findImageIndex(text));
      }

      return this;
   }
}
