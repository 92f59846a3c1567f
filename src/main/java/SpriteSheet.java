/*
 * Loads animated sprite sheets from a packed resource format and turns each non-empty frame into
 * an in-memory PNG that the MIDP Image class can decode. getInstance caches sheets by upper-cased,
 * trimmed name plus flag word and builds new ones through the constructor, while clearCache drops
 * them all. The constructor reads a four-byte header and picks or builds a PLTE chunk, which may
 * be embedded, recolored or taken from Main.readResource. It then reads per-frame offsets and
 * delays and hands each frame's raw rows to buildImage. The static flipX and flipY fields are set
 * from each header just before buildImage reads them, so they describe whichever sheet was
 * constructed most recently.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

   /**
    * Four RGB triples; any palette entry exactly equal to one of them is overwritten by the triple
    * at the same position in the replacement set the flags select.
    */
   public static final byte[] sourceColors = { (byte)-68, (byte)70, (byte)92, (byte)-31, (byte)70, (byte)92, (byte)-4, (byte)94, (byte)92, (byte)-4, (byte)-114, (byte)-124 };

   /**
    * Default replacement set when recoloring is on; paletteB is used for flag bit 16 and paletteC
    * for bit 32, with C winning if both are set.
    */
   public static final byte[] paletteA = { (byte)-16, (byte)81, (byte)7, (byte)-11, (byte)-128, (byte)57, (byte)-6, (byte)-81, (byte)108, (byte)-1, (byte)-34, (byte)-97 };

   public static final byte[] paletteB = { (byte)26, (byte)81, (byte)41, (byte)71, (byte)121, (byte)82, (byte)117, (byte)-94, (byte)124, (byte)-93, (byte)-53, (byte)-90 };

   public static final byte[] paletteC = { (byte)111, (byte)67, (byte)103, (byte)-118, (byte)99, (byte)126, (byte)-91, (byte)-125, (byte)-106, (byte)-64, (byte)-93, (byte)-82 };

   public Image[] images;

   /**
    * Per-frame delays read as 16-bit little-endian values; they stay zero for frames with no
    * image.
    */
   public short[] frameDelays;

   public int width;

   public int height;

   public byte frameCount;

   /**
    * Signed per-frame draw offsets inside the width by height box, mirrored when the frame is
    * flipped.
    */
   public byte[] offsetX;

   public byte[] offsetY;

   /**
    * A complete PLTE chunk (length, type, data, CRC) copied verbatim into every frame's PNG;
    * buildImage returns null while it is unset.
    */
   private byte[] paletteChunk;

   /**
    * Parallel arrays form the cache: index i of keys, instances and cachedFlags describes one
    * sheet, lookups are linear scans and each miss grows all three by one.
    */
   public static String[] keys = new String[0];

   public static SpriteSheet[] instances = new SpriteSheet[0];

   public static int[] cachedFlags = new int[0];

   public static boolean flipX = false;

   public static boolean flipY = false;

   /**
    * Returns the cached sheet whose key and flags both match, otherwise constructs one from the
    * untrimmed name and appends it; names differing only in case or surrounding spaces share an
    * entry, but different flags get separate entries.
    */
   public static final SpriteSheet getInstance(String name, int flags) {
      for(int index = 0; index < keys.length; ++index) {
         if(name.toUpperCase().trim().compareTo(keys[index]) == 0 && flags == cachedFlags[index]) {
            return instances[index];
         }
      }

      // Copy-and-replace growth keeps the three arrays the same length so one index addresses all
      // of them.
      String[] newKeys = new String[keys.length + 1];
      SpriteSheet[] newInstances = new SpriteSheet[instances.length + 1];
      int[] newFlags = new int[cachedFlags.length + 1];

      try {
         System.arraycopy(keys, 0, newKeys, 0, keys.length);
         System.arraycopy(instances, 0, newInstances, 0, instances.length);
         System.arraycopy(cachedFlags, 0, newFlags, 0, cachedFlags.length);
      } catch(Exception e) {
      }

      keys = newKeys;
      instances = newInstances;
      cachedFlags = newFlags;
      keys[keys.length - 1] = name.toUpperCase().trim();
      instances[instances.length - 1] = new SpriteSheet(name, flags, null);
      cachedFlags[cachedFlags.length - 1] = flags;
      Main.gcAndSleep();
      return instances[instances.length - 1];
   }

   public static final void clearCache() {
      keys = new String[0];
      instances = new SpriteSheet[0];
      cachedFlags = new int[0];
      Main.gcAndSleep();
   }

   /**
    * Reads a palette after a 4-byte prefix: one byte gives the entry count, 8 bytes are skipped,
    * then count*3 RGB bytes follow, so a count of 16 yields 48 bytes; returns null if the failure
    * comes before allocation.
    */
   public static final byte[] readPalette(String path) {
      byte[] palette = null;

      try {
         InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
         stream.skip(4L);
         int length = stream.read() * 3;
         stream.skip(8L);
         palette = new byte[length];
         readFully(stream, palette);
         stream.close();
      } catch (Exception ex) {
      }

      return palette;
   }

   public SpriteSheet(String path, int flags, byte[] palette) {
      try {
         int chunkIndex = 0;
         // Any bit in 0xfd00 redirects loading to /graphics.bin, with bits 11 and up giving a
         // 1-based chunk number; a number of 0 reads from the file's start.
         if((flags & 0xfd00) > 0) {
            chunkIndex = flags >> 11;
            path = "/graphics.bin";
         }

         InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
         // Example: chunk number 3 becomes 2, the loop skips the first two chunks, then reads the
         // third chunk's 2-byte big-endian length and stops at its data.
         if(chunkIndex > 0) {
            --chunkIndex;

            // Skip the length-prefixed chunks preceding the requested one.
            do {
               int chunkLength = ((stream.read() & 255) << 8) + (stream.read() & 255);
               if(chunkIndex > 0) {
                  stream.skip(chunkLength);
               }
            } while(chunkIndex-- > 0);
         }

         byte[] header = new byte[4];
         readFully(stream, header);
         if(header[0] != 74 && header[1] != 73 && header[2] != 80) {
            throw new Exception();
         } else {
            // Header byte 3: bit 0 allows horizontal mirroring, bit 1 vertical, bit 2 means no
            // PLTE chunk is stored; mirroring happens only if flags also carry bit 1 or 2
            // respectively.
            flipX = (header[3] & 1) == 1;
            flipY = (header[3] & 2) == 2;
            boolean noEmbeddedPalette = (header[3] & 4) == 4;
            // Bits 8, 16 and 32 recolor the file's own palette by matching each sourceColors
            // triple against every entry.
            if((flags & 56) > 0) {
               palette = readPalette(path);
               byte[] colors = sourceColors;
               byte[] replacement = paletteA;
               if((flags & 16) > 0) {
                  replacement = paletteB;
               }

               if((flags & 32) > 0) {
                  replacement = paletteC;
               }

               for(int color = 0; color < colors.length; color += 3) {
                  for(int entry = 0; entry < palette.length; entry += 3) {
                     if(palette[entry] == colors[color] && palette[entry + 1] == colors[color + 1] && palette[entry + 2] == colors[color + 2]) {
                        palette[entry] = replacement[color];
                        palette[entry + 1] = replacement[color + 1];
                        palette[entry + 2] = replacement[color + 2];
                     }
                  }
               }
            }

            // Bits 0x40 to 0x200 substitute a palette from Main.readResource; they are tested in
            // this order, so the highest set bit wins and also overrides any recoloring above.
            if((flags & 0x40) > 0) {
               palette = Main.readResource("/bytes.bin", 3);
            }

            if((flags & 0x80) > 0) {
               palette = Main.readResource("/bytes.bin", 1);
            }

            if((flags & 256) > 0) {
               palette = Main.readResource("/bytes.bin", 2);
            }

            if((flags & 512) > 0) {
               palette = Main.readResource("/bytes.bin", 0);
            }

            if(palette == null) {
               // The stored chunk is copied whole: one count byte, then 8 + count*3 + 4 bytes, so
               // 12 colors make a 48-byte chunk.
               if(!noEmbeddedPalette) {
                  this.paletteChunk = new byte[8 + stream.read() * 3 + 4];
                  readFully(stream, this.paletteChunk);
               }
            } else {
               // Build a complete PLTE chunk (length, type, data, CRC) from the replacement palette.
               this.paletteChunk = new byte[8 + palette.length + 4];
               this.writeInt(this.paletteChunk, 0, palette.length);
               this.paletteChunk[4] = 80;
               this.paletteChunk[5] = 76;
               this.paletteChunk[6] = 84;
               this.paletteChunk[7] = 69;
               System.arraycopy(palette, 0, this.paletteChunk, 8, palette.length);
               // The CRC covers only the type and data, index 4 up to the trailing 4 bytes, as PNG
               // requires.
               this.writeInt(this.paletteChunk, 8 + palette.length, crc32(this.paletteChunk, 4, 8 + palette.length));
               if(!noEmbeddedPalette) {
                  // The stored palette must still be consumed so the stream reaches the size
                  // fields.
                  stream.skip(8 + stream.read() * 3 + 4);
               }
            }

            // Width, height and frame count are unsigned single bytes.
            this.width = stream.read();
            this.height = stream.read();
            this.frameCount = (byte)stream.read();
            this.offsetX = new byte[this.frameCount];
            this.offsetY = new byte[this.frameCount];
            this.frameDelays = new short[this.frameCount];
            this.images = new Image[this.frameCount];
            byte frame = 0;

            while(frame < this.frameCount) {
               this.offsetX[frame] = (byte)stream.read();
               this.offsetY[frame] = (byte)stream.read();
               int frameWidth = stream.read();
               int frameHeight = stream.read();
               // Frames with zero width or height carry no delay or pixel data in the stream and
               // leave a null image that drawFrame skips.
               if(frameWidth > 0 && frameHeight > 0) {
                  this.frameDelays[frame] = (short)(stream.read() & 255);
                  this.frameDelays[frame] = (short)(this.frameDelays[frame] + (short)((stream.read() & 255) << 8));
                  this.images[frame] = this.buildImage(stream, frameWidth, frameHeight, palette, flags);
                  if(flipX && (flags & 1) != 0) {
                     // Mirroring moves the frame within the sheet box: width 32, offset 4 and
                     // frame width 10 give 32 - 4 - 10 = 18.
                     this.offsetX[frame] = (byte)(this.width - this.offsetX[frame] - frameWidth);
                  }

                  if(flipY && (flags & 2) != 0) {
                     this.offsetY[frame] = (byte)(this.height - this.offsetY[frame] - frameHeight);
                  }
               }

               ++frame;
            }
         }
         stream.close();
      } catch (Exception ex) {
      }

      Main.gcAndSleep();
   }

   /**
    * Big-endian, as PNG lengths and CRCs require.
    */
   private void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value >> 24);
      buffer[offset++] = (byte)(value >> 16);
      buffer[offset++] = (byte)(value >> 8);
      buffer[offset] = (byte)value;
   }

   /**
    * Table-driven CRC-32 with the reflected polynomial 0xEDB88320 over data[start, end),
    * rebuilding the 256-entry table on each call; the & 255 mask discards sign extension of
    * negative bytes.
    */
   public static final int crc32(byte[] data, int start, int end) {
      long[] table = new long[256];
      long crc = 0L;

      int n;
      for(n = 0; n < 256; ++n) {
         long value = n;

         for(int bit = 7; bit >= 0; --bit) {
            if((value & 1L) != 0L) {
               value = 0xEDB88320L ^ value >> 1;
            } else {
               value >>= 1;
            }
         }

         table[n] = value;
      }

      crc = 4294967295L;

      for(n = start; n < end; ++n) {
         crc = crc >> 8 ^ table[(int)((crc ^ (long)data[n]) & 255L)];
      }

      return (int)(crc ^ 4294967295L);
   }

   // Assembles a PNG in memory: signature, IHDR, PLTE, optional tRNS, one stored IDAT block and IEND.
   public final Image buildImage(InputStream stream, int width, int height, byte[] palette, int flags) {
      Image image = null;

      try {
         // Size is 8 signature plus 25 IHDR bytes plus the PLTE chunk, 12 for IEND, 23 +
         // height*(width+1) for IDAT and 13 for tRNS; a 10x4 frame has 44 raw bytes and a 67-byte
         // IDAT.
         int size = this.paletteChunk.length + 4;
         size += 4 + 4 + 7 + height * (width + 1) + 4 + 4 + 4 + 4;
         if((flags & 4) == 0) {
            size += 13;
         }

         byte[] png = new byte[8 + 25 + size];
         int pos = 0;
         png[pos++] = (byte)-119;
         png[pos++] = 80;
         png[pos++] = 78;
         png[pos++] = 71;
         png[pos++] = 13;
         png[pos++] = 10;
         png[pos++] = 26;
         png[pos++] = 10;
         this.writeInt(png, pos, 13);
         pos += 4;
         int crcStart = pos;
         png[pos++] = 73;
         png[pos++] = 72;
         png[pos++] = 68;
         png[pos++] = 82;
         this.writeInt(png, pos, width);
         pos += 4;
         this.writeInt(png, pos, height);
         pos += 4;
         // Bit depth 8, color type 3 (indexed), then default compression, filter and no
         // interlacing.
         png[pos++] = 8;
         png[pos++] = 3;
         png[pos++] = 0;
         png[pos++] = 0;
         png[pos++] = 0;
         this.writeInt(png, pos, crc32(png, crcStart, pos));
         pos += 4;
         System.arraycopy(this.paletteChunk, 0, png, pos, this.paletteChunk.length);
         pos += this.paletteChunk.length;
         // Unless flag 4 is set, a one-byte tRNS chunk makes palette index 0 fully transparent.
         if((flags & 4) == 0) {
            this.writeInt(png, pos, 1);
            pos += 4;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            png[pos++] = 0;
            this.writeInt(png, pos, 1088870502);
            pos += 4;
         }

         // IDAT holds a zlib stream: 2-byte header, one final stored deflate block with
         // little-endian LEN and its complement NLEN, the raw rows and a 4-byte Adler-32, so
         // height*(width+1) must not exceed 65535.
         this.writeInt(png, pos, 7 + height * (width + 1) + 4);
         pos += 4;
         png[pos++] = 73;
         png[pos++] = 68;
         png[pos++] = 65;
         png[pos++] = 84;
         png[pos++] = 120;
         png[pos++] = -38;
         png[pos++] = 1;
         png[pos++] = (byte)((width + 1) * height & 255);
         png[pos++] = (byte)(((width + 1) * height >> 8) & 255);
         int invertedLength = 65535 - (width + 1) * height;
         png[pos++] = (byte)(invertedLength & 255);
         png[pos++] = (byte)((invertedLength >> 8) & 255);
         // Rows come straight from the stream, each a filter byte followed by width palette
         // indices.
         readInto(stream, png, pos, (width + 1) * height);
         int skipped = 0;
         // Reverses each row's indices in place past the filter byte, which mirrors correctly only
         // for rows stored with filter type 0.
         if(flipX && (flags & 1) != 0) {
            int rowStart = pos + 1;
            int lastSwap = width / 2 - 1;

            for(int row = height - 1; row >= 0; --row) {
               int left = rowStart;
               int right = rowStart + width - 1;

               for(int swap = lastSwap; swap >= 0; --swap) {
                  byte tmp = png[left];
                  png[left++] = png[right];
                  png[right--] = tmp;
               }

               rowStart += width + 1;
            }

            skipped += 8;
         }

         // Swaps row pairs from the outside in, leaving filter bytes in place; an odd middle row
         // stays put.
         if(flipY && (flags & 2) != 0) {
            int topRow = pos + 1;
            int bottomRow = pos + 1 + (height - 1) * (width + 1);

            for(int pair = height / 2 - 1; pair >= 0; --pair) {
               int top = topRow;

               for(int bottom = bottomRow; top < topRow + width; ++bottom) {
                  byte tmp = png[top];
                  png[top++] = png[bottom];
                  png[bottom] = tmp;
               }

               topRow += width + 1;
               bottomRow -= width + 1;
            }

            // After the rows the file stores one Adler-32 and IDAT CRC pair per flip variant;
            // skipped selects 8 for horizontal, 8 for vertical alone and 24 for both.
            skipped += flipX?16:8;
         }

         pos += (width + 1) * height;
         // Skip to the checksums matching the applied flips, then past the remaining ones.
         stream.skip(skipped);
         // The first 4 bytes end the zlib stream, the next 4 are the IDAT chunk CRC.
         readInto(stream, png, pos, 4);
         pos += 4;
         readInto(stream, png, pos, 4);
         pos += 4;
         // extra counts stored pairs beyond the first, so skipping extra - skipped reaches the
         // next frame; a flipX-only header with no flip requested reads the first pair and skips
         // 8.
         int extra = 0;
         extra += flipX?8:0;
         extra += flipY?8:0;
         extra += flipX && flipY?8:0;
         stream.skip(extra - skipped);
         this.writeInt(png, pos, 0);
         pos += 4;
         png[pos++] = 73;
         png[pos++] = 69;
         png[pos++] = 78;
         png[pos++] = 68;
         this.writeInt(png, pos, -1371381630);
         pos += 4;
         // Any exception, including a missing paletteChunk, leaves image null.
         image = Image.createImage(png, 0, png.length);
      } catch (Exception ex) {
      }

      return image;
   }

   public final void drawFrame(Graphics graphics, int frame, int x, int y) {
      if(this.images != null && this.images[frame] != null) {
         // Anchor 20 is TOP | LEFT, so the offset places the frame's top-left corner relative to x
         // and y.
         graphics.drawImage(this.images[frame], x + this.offsetX[frame], y + this.offsetY[frame], 20);
      }

   }

   /**
    * Loops because read may return fewer bytes than asked; stops once length bytes arrive or the
    * stream ends, leaving any unfilled tail unchanged and swallowing read errors.
    */
   public static final void readInto(InputStream stream, byte[] buffer, int offset, int length) {
      try {
         int count;
         do {
            count = stream.read(buffer, offset, length);
            offset += count;
            length -= count;
         } while(count != -1 && length > 0);
      } catch (Exception ex) {
      }

   }

   public static final void readFully(InputStream stream, byte[] buffer) {
      readInto(stream, buffer, 0, buffer.length);
   }
}
