/*
 * Pooled value that serves both as an inclusive rectangle and as a laid-out run of text or a
 * sprite. For runs, top is overloaded: -1 means no text or sprite, values below -1 hold a tile
 * index not yet resolved, and with text it packs a start offset and a length. loadState measures a
 * run into style, group and depth, and draw passes style and group to its visibility test. Tokens
 * come from a static pool through obtain and go back to it through recycle.
 */
package unnamed;

public final class Token {
   private static final Buffer pool = new Buffer(32);

   static {
      int cap = pool.getObjectCapacity();

      for(int i = 0; i < cap; ++i) {
         pool.push(new Token(false));
      }

   }

   public short left;
   public short top;
   public short right;
   public short bottom;
   public byte style;
   public byte group;
   private byte depth;
   public String text;

   public int getStyle() {
      return this.style & 255;
   }

   public int getDepth() {
      return this.depth & 255;
   }

   public int getGroup() {
      return 255 & this.group;
   }

   /**
    * The start offset sits in bits 6 to 15 of top. Example: ofText(s, 600, 3) stores 38403, which
    * wraps to -27133 as a short. The arithmetic shift gives -424, and masking with 1023 still
    * yields 600.
    */
   private int getIndex() {
      return this.top >> 6 & 1023;
   }

   public int getHeight() {
      return this.bottom - this.top + 1;
   }

   public int getWidth() {
      return this.right - this.left + 1;
   }

   public boolean isNewline() {
      return this.text == "\n";
   }

   public boolean isWord() {
      return this.text != "\n" && (this.text != null || this.top == -1);
   }

   public boolean isBreak() {
      return this.text == null && this.top == -1 || this.text == "\n";
   }

   /**
    * Text runs take style from the measured width of their range and take group and depth from two
    * font stats. Sprites resolve first, then use width, height and height minus one.
    */
   void loadState(GameMap map, byte textStyle) {
      if(this.text != null) {
         this.style = (byte)map.stringWidth((byte)0, textStyle, this.text, this.getIndex(), this.getCount());
         this.group = (byte)map.getStat((byte)2, textStyle);
         this.depth = (byte)map.getStat((byte)3, textStyle);
      } else if(this.top != -1) {
         this.resolve(map);
         this.style = (byte)map.getSpriteWidth(this.top);
         this.group = (byte)map.getSpriteHeight(this.top);
         this.depth = (byte)(this.group - 1);
      }

   }

   public void draw(GameMap map, int x, int y, byte textStyle, int fontColor) {
      if(this.text != null) {
         if(map.isRectVisible(this.getLeft() + x, this.getBottom() + y, this.getStyle(), this.getGroup())) {
            // A top of 0 means the text already is the whole run, either a substring or a newline,
            // so it is drawn without a range.
            if(this.top != 0) {
               map.drawLabel(textStyle, this.text, this.getIndex(), this.getCount(), fontColor, this.getLeft() + x, this.getBottom() + y);
            } else {
               map.drawLabelSimple(textStyle, this.text, fontColor, this.getLeft() + x, this.getBottom() + y);
            }
         }
      } else if(this.top != -1) {
         this.resolve(map);
         map.drawSpriteAt(this.top, this.getLeft() + x, this.getBottom() + y);
      }

   }

   /**
    * An empty receiver takes the bounds of rect, and an empty rect changes nothing, so empty
    * tokens never stretch the union.
    */
   public Token union(Token rect) {
      if(this.isEmpty()) {
         return this.copyFrom(rect);
      } else {
         if(!rect.isEmpty()) {
            this.left = (short)Math.min(this.left, rect.left);
            this.top = (short)Math.min(this.top, rect.top);
            this.right = (short)Math.max(this.right, rect.right);
            this.bottom = (short)Math.max(this.bottom, rect.bottom);
         }

         return this;
      }
   }

   /**
    * The token can end up empty when the two do not overlap, so check isEmpty afterwards.
    */
   public Token intersect(Token rect) {
      this.left = (short)Math.max(this.left, rect.left);
      this.top = (short)Math.max(this.top, rect.top);
      this.right = (short)Math.min(this.right, rect.right);
      this.bottom = (short)Math.min(this.bottom, rect.bottom);
      return this;
   }

   public boolean overlaps(Token rect) {
      return Math.max(this.left, rect.left) <= Math.min(this.right, rect.right) && Math.max(this.top, rect.top) <= Math.min(this.bottom, rect.bottom);
   }

   public boolean isEmpty() {
      return this.left > this.right || this.top > this.bottom;
   }

   private int getCount() {
      return this.top & 63;
   }

   public int getBottom() {
      // The mask reads the short as unsigned, from 0 to 65535.
      return this.bottom & '\uffff';
   }

   public int getLeft() {
      return this.left & '\uffff';
   }

   public Token() {
      this.right = this.bottom = -1;
   }

   public void setBottom(int bot) {
      this.bottom = (short)bot;
   }

   private Token(boolean pooled) {
      this.top = -1;
   }

   public Token(int width, String text) {
      this.text = text;
   }

   public Token(int style, String text, int group) {
      this.style = (byte)style;
      this.text = text;
      this.group = (byte)group;
   }

   public void setLeft(int left) {
      this.left = (short)left;
   }

   public Token setBounds(int left, int top, int w, int h) {
      this.left = (short)left;
      this.top = (short)top;
      // Negative sizes clamp to zero, which leaves right or bottom one below the origin and the
      // token empty. Example: setBounds(10, 20, 5, 0) gives right 14 and bottom 19.
      this.right = (short)(left + Math.max(0, w) - 1);
      this.bottom = (short)(top + Math.max(0, h) - 1);
      return this;
   }

   public Token copyFrom(Token other) {
      this.left = other.left;
      this.top = other.top;
      this.right = other.right;
      this.bottom = other.bottom;
      return this;
   }

   public void collapse() {
      this.right = (short)(this.left - 1);
      this.bottom = (short)(this.top - 1);
   }

   public static Token fromOffset(int tileIndex) {
      Token rect = obtain();
      // The offset of 2 maps tile 0 to -2 and keeps -1 free. resolve undoes it: tile 5 is stored
      // as -7 and read back as 5.
      rect.top = (short)(-tileIndex - 2);
      rect.depth = rect.group;
      return rect;
   }

   // A negative top encodes a tile index that still has to be resolved.
   private void resolve(GameMap map) {
      if(this.top < 0) {
         this.top = map.resolveTile((short)(-this.top - 2));
      }

   }

   private static Token obtain() {
      return pool.getSize() <= 0?new Token(false):(Token)pool.pop();
   }

   void recycle() {
      // Resets the token to the state with no text and no sprite before pooling it. Once the pool
      // is full, the token is dropped.
      this.bottom = this.left = 0;
      this.depth = this.group = this.style = 0;
      this.text = null;
      this.top = -1;
      if(pool.getSize() < pool.getObjectCapacity()) {
         pool.push(this);
      }

   }

   public static Token newline() {
      Token token = obtain();
      token.text = "\n";
      token.top = 0;
      return token;
   }

   public static Token createMarker() {
      Token token = obtain();
      token.style = 4;
      return token;
   }

   public static Token ofText(String text, int start, int length) {
      Token token = obtain();
      // Small ranges are packed into top; larger ones are copied out as a substring.
      if(start < 1024 && length < 64) {
         token.text = text;
         // Example: start 5 and length 3 give top 5 << 6 | 3 = 323.
         token.top = (short)((start & 1023) << 6 | length & 63);
      } else {
         token.text = text.substring(start, start + length);
         // Zero tells draw to use the whole substring.
         token.top = 0;
      }

      return token;
   }

   /**
    * Scans in order and returns the first token whose group matches, or null when none does.
    */
   public static Token findByGroup(Token[] tokens, byte tokenId) {
      int len = tokens.length;

      for(int j = 0; j < len; ++j) {
         if(tokens[j].group == tokenId) {
            return tokens[j];
         }
      }

      return null;
   }
}
