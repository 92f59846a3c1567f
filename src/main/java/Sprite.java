/*
 * Loads animated sprites from a custom binary resource and turns each frame into an Image, either
 * by loading separate PNG files or by assembling an indexed-colour PNG in memory from raw rows
 * read off the stream. The constructor reads the header flags, prepares a PLTE chunk in pngData
 * (from the file, from a recoloured palette, or from a resource picked by style bits), then reads
 * each frame's offset and delay and calls buildImage. buildImage wraps pngData with generated
 * IHDR, tRNS, IDAT and IEND chunks. The flip flags are static and set by each constructor, so
 * buildImage relies on the sprite currently being constructed. getSheet caches sprites by name and
 * style ID in three parallel arrays that grow by one per miss.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * RGB triplets; every palette entry equal to triplet j is replaced by triplet j of the chosen
	 * restyle table, so the three tables below must keep the same length and order.
	 */
	public static final byte[] sourceColors = { (byte)0xBC, (byte)0x46, (byte)0x5C, (byte)0xE1, (byte)0x46, (byte)0x5C, (byte)0xFC, (byte)0x5E, (byte)0x5C, (byte)0xFC, (byte)0x8E, (byte)0x84 };
	
	/**
	 * Default restyle table, used when style bit 0x08 alone triggers recolouring; 0x10 selects
	 * paletteB and 0x20 selects paletteC, with paletteC winning if both are set.
	 */
	public static final byte[] paletteA = { (byte)0xF0, (byte)0x51, (byte)0x07, (byte)0xF5, (byte)0x80, (byte)0x39, (byte)0xFA, (byte)0xAF, (byte)0x6C, (byte)0xFF, (byte)0xDE, (byte)0x9F };
	public static final byte[] paletteB = { (byte)0x1A, (byte)0x51, (byte)0x29, (byte)0x47, (byte)0x79, (byte)0x52, (byte)0x75, (byte)0xA2, (byte)0x7C, (byte)0xA3, (byte)0xCB, (byte)0xA6 };
	public static final byte[] paletteC = { (byte)0x6F, (byte)0x43, (byte)0x67, (byte)0x8A, (byte)0x63, (byte)0x7E, (byte)0xA5, (byte)0x83, (byte)0x96, (byte)0xC0, (byte)0xA3, (byte)0xAE };

    /**
     * frameX and frameY are per-frame offsets inside the width by height box, added to the draw
     * position in drawFrame.
     */
    public Image frames[];
    public byte frameX[];
    public byte frameY[];
    public int width, height;
    public byte frameCount;
    public short frameDelays[];
    /**
     * A complete PLTE chunk (length, type, data, CRC) that buildImage copies unchanged into every
     * frame's PNG.
     */
    private byte pngData[];
    /**
     * Parallel arrays: entry i of names, sprites and keys describe one cached sprite.
     */
    public static String[] cacheNames = new String[0];
    public static Sprite[] cacheSprites = new Sprite[0];
    public static int[] cacheKeys = new int[0];
    /**
     * Set from header bits of the file being loaded; a flip is applied only when this flag and the
     * matching style bit (0x01 or 0x02) are both set.
     */
    public static boolean flipX = false;
    public static boolean flipY = false;

	public Sprite ( String fileName, int styleID, byte[] palette )
	{
        try {
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream( fileName );
            byte[] header = new byte[4];
            Sprite.readFully( is, header );

            // "JIP" magic followed by a flags byte
            if ( header[0] != 'J' && header[1] != 'I' && header[2] != 'P' ) throw new Exception( );
            // Header bit 0x04 means the file has no palette section, 0x08 means frames come from
            // separate PNG resources.
            Sprite.flipX = ( header[3] & 0x01 ) == 0x01;
            Sprite.flipY = ( header[3] & 0x02 ) == 0x02;
            final boolean noPalette = ( header[3] & 0x04 ) == 0x04;
            final boolean external = ( header[3] & 0x08 ) == 0x08;
            int len = 0;

            if ( !external )
            {
                // recolor the palette entries matching sourceColors
                if ( ( styleID & 0x38 ) > 0 )
                {
                    // Reopens the file to get the raw RGB triplets, replacing whatever palette the
                    // caller passed.
                    palette = Sprite.readPalette( fileName );

                    final byte[] sourcePal = Sprite.sourceColors;
                    byte[] restylePal = Sprite.paletteA;
                    if ( ( styleID & 0x10 ) > 0 ) restylePal = Sprite.paletteB;
                    if ( ( styleID & 0x20 ) > 0 ) restylePal = Sprite.paletteC;

                    // With 4 source triplets and a 16-entry palette this makes 64 comparisons;
                    // duplicates in the palette are all recoloured.
                    for ( int j = 0; j < sourcePal.length; j+=3 )
                    {
                        for ( int k = 0; k < palette.length; k+=3 )
                        {
                            if (    palette[k] == sourcePal[j]     &&
                                    palette[k+1] == sourcePal[j+1] &&
                                    palette[k+2] == sourcePal[j+2]     )
                            {
                                palette[k] = restylePal[j];
                                palette[k+1] = restylePal[j+1];
                                palette[k+2] = restylePal[j+2];
                            }
                        }
                    }
                }
                
                // Later checks overwrite earlier ones, so when several of these bits are set the
                // last matching one decides the palette.
                if ( ( styleID & 0x40 ) > 0 ) palette = Main.readResource( "/bytes.bin", 3 );
                if ( ( styleID & 0x80 ) > 0 ) palette = Main.readResource( "/bytes.bin", 1 );
                if ( ( styleID & 0x100 ) > 0 ) palette = Main.readResource( "/bytes.bin", 2 );
                if ( ( styleID & 0x200 ) > 0 ) palette = Main.readResource( "/bytes.bin", 0 );
                
                // save the pal
                if ( palette == null )
                {
                    // The file's chunk is copied as is: after a count byte come 4 length bytes, 4
                    // type bytes, count*3 colour bytes and a 4-byte CRC, so a count of 16 reads 60
                    // bytes.
                    if ( !noPalette )
                    {
                        len = is.read( );
                        pngData = new byte[ 4 + 4 + len*3 + 4 ];
                        Sprite.readFully( is, pngData );
                    }
                }
                else
                {
                    // For a 48-byte palette pngData is 60 bytes; the CRC covers the type and data
                    // at indices 4 to 55 and lands at index 56.
                    pngData = new byte[ 4 + 4 + palette.length + 4 ];
                    writeInt( pngData, 0, palette.length );
                    pngData[ 4 ] = 'P';
                    pngData[ 5 ] = 'L';
                    pngData[ 6 ] = 'T';
                    pngData[ 7 ] = 'E';
                    System.arraycopy( palette, 0, pngData, 8, palette.length );
                    // crc32's third argument is an exclusive end index rather than a length.
                    writeInt( pngData, 8 + palette.length, Sprite.crc32( pngData, 4, 8 + palette.length ) );

                    if ( !noPalette )
                    {
                        // Skips the file's own palette chunk so the stream sits at the dimension
                        // bytes.
                        is.skip( 4 + 4 + is.read( ) * 3 + 4 );
                    }
                }
            }

            this.width = is.read( );
            this.height = is.read( );
            this.frameCount = (byte)is.read( );
            this.frameX = new byte[ this.frameCount ];
            this.frameY = new byte[ this.frameCount ];
            this.frameDelays = new short[ this.frameCount ];
            this.frames = new Image[ this.frameCount ];

            for ( int i = 0; i < this.frameCount; i++ )
            {
                this.frameX[ i ] = (byte)is.read( );
                this.frameY[ i ] = (byte)is.read( );
                int w = is.read( );
                int h = is.read( );

                // An empty frame has no delay or pixel bytes in the stream, so frames[i] stays
                // null and drawFrame skips it.
                if ( w <= 0 || h <= 0 ) continue;

                // Delay is stored as a little-endian 16-bit value.
                this.frameDelays[ i ] = (short)( is.read( ) & 0xFF );
                this.frameDelays[ i ] += (short)( ( is.read( ) & 0xFF ) << 8 );

                // ExternalImg
                if ( external )
                {
                    // Drops the 4-character extension, appends X and/or Y when flipping, then the
                    // frame index, so frame 2 of "/a.bin" flipped horizontally loads "/aX2.png".
                    String sheetName = fileName.substring( 0, fileName.length( ) - 4 );
                    if ( Sprite.flipX && ( styleID & 0x01 ) != 0 ) sheetName = sheetName + 'X';
                    if ( Sprite.flipY && ( styleID & 0x02 ) != 0 ) sheetName = sheetName + 'Y';
                    sheetName = sheetName + i + ".png";

                    this.frames[ i ] = Image.createImage( sheetName );
                }
                else
                {
                    this.frames[ i ] = buildImage( is, w, h, palette, styleID );
                }
                
                if (  Sprite.flipX && ( styleID & 0x01 ) != 0 )
                {
                    // Mirrors the offset inside the box: width 32, frameX 4, w 10 gives 18.
                    this.frameX[ i ] = (byte)( this.width - this.frameX[ i ] - w );
                }
                if (  Sprite.flipY && ( styleID & 0x02 ) != 0 )
                {
                    this.frameY[ i ] = (byte)( this.height - this.frameY[ i ] - h );
                }
            }
            // Any exception ends loading early, leaving later frames null while the object is
            // still usable.
            is.close( );
        }
        catch ( Exception e ) { }
        
		Main.gcAndSleep( );
	}


    public static final void readFully ( final InputStream is, final byte[] array )
   {
      readFullyRange( is, array, 0, array.length );
   }

    /**
     * Loops because one read may return fewer bytes; it stops at end of stream, and exceptions are
     * swallowed so unread bytes keep their old values.
     */
    public static final void readFullyRange ( final InputStream is, final byte[] array, int off, int len )
   {
      try
      {
         // a single read doesn't guarantee all the data has been retrieved
         int bytesRead = 0;
         do {
            bytesRead = is.read( array, off, len );
            off += bytesRead;
            len -= bytesRead;
         }
         while ( bytesRead != -1 && len > 0 );
      }
      catch ( Exception ioe ) { }
   }
    
    /**
     * Big-endian, as PNG requires for lengths, sizes and CRCs.
     */
    private void writeInt ( final byte[] array, int index, int value )
   {
      array[ index++ ] = (byte)( value >> 24 );
      array[ index++ ] = (byte)( value >> 16 );
      array[ index++ ] = (byte)( value >> 8 );
      array[ index ] = (byte)value;
   }

    /**
     * Standard CRC-32 used by PNG, with the reflected polynomial 0xEDB88320; the 256-entry table
     * is rebuilt on every call.
     */
    public static final int crc32 ( final byte[] buf, int offset, int length )
   {
	  long c;
	  final long[] crcTable = new long[256];
	  long crc;

	  for ( int n = 0; n < 256; n++ )
	  {
		 c = n;
		 for ( int k = 7; k >= 0; --k )
		 {
			c = ( c & 1 ) == 0 ? ( c >> 1 ) : ( 0xEDB88320L ^ ( c >> 1 ) );
		 }
		 crcTable[n] = c;
	  }

	  crc = 0xFFFFFFFFL;
	  for ( int n = offset; n < length; n++ )
	  {
		 crc = crcTable[ (int)( ( crc ^ buf[n] ) & 0xFF ) ] ^ ( crc >> 8 );
	  }
	  return (int)( crc ^ 0xFFFFFFFFL );
   }

    public final Image buildImage ( final InputStream is, int w, int h, byte[] pal, int styleID )
   {
      Image image = null;
      try
      {
         // Signature 8, IHDR 25, the PLTE chunk, IDAT length and type 8, zlib and stored-block
         // headers 7, h rows of a filter byte plus w indices, Adler-32 4, IDAT CRC 4, and IEND 12;
         // w=10, h=4 gives 44 row bytes.
         int len = 8 + 25 + pngData.length + 4 + 4 + 7 + h*( w + 1 ) + 4 + 4 + 4 + 4 + 4;
         // tRNS chunk: 4 length, 4 type, 1 data, 4 CRC.
         if ( ( styleID & 0x04 ) == 0x0 ) len += 13;

         final byte[] png = new byte[ len ];

         // header
         // 8 bytes
         int i = 0;
         png[ i++ ] = (byte)137;
         png[ i++ ] = (byte)'P';
         png[ i++ ] = (byte)'N';
         png[ i++ ] = (byte)'G';
         png[ i++ ] = (byte)'\r';
         png[ i++ ] = (byte)'\n';
         png[ i++ ] = (byte)26;
         png[ i++ ] = (byte)'\n';

         // length
         // 4 bytes
         this.writeInt( png, i, 13 );
         i += 4;

         int crcStart = i;
         // new chunk
         png[ i++ ] = (byte)'I';
         png[ i++ ] = (byte)'H';
         png[ i++ ] = (byte)'D';
         png[ i++ ] = (byte)'R';
         // width & height
         this.writeInt( png, i, w );
         i += 4;
         this.writeInt( png, i, h );
         i += 4;
         // other info
         // palette img. no interlacing
         png[ i++ ] = (byte)8;
         png[ i++ ] = (byte)3;
         png[ i++ ] = (byte)0;
         png[ i++ ] = (byte)0;
         png[ i++ ] = (byte)0;
         // crc
         // 4 bytes
         this.writeInt( png, i, Sprite.crc32( png, crcStart, i ) );
         i += 4;

         // palette
         System.arraycopy( this.pngData, 0, png, i, this.pngData.length );
         i += this.pngData.length;

         // transparency? 1 byte palette
         if ( ( styleID & 0x04 ) == 0x0 )
         {
            // A single alpha entry of 0 makes palette index 0 transparent and leaves all other
            // indices opaque; style bit 0x04 keeps the image fully opaque.
            this.writeInt( png, i, 1 );
            i += 4;
            png[ i++ ] = (byte)'t';
            png[ i++ ] = (byte)'R';
            png[ i++ ] = (byte)'N';
            png[ i++ ] = (byte)'S';
            png[ i++ ] = 0;
            this.writeInt( png, i, 0x40E6D866 );
            i += 4;
         }

         // Two zlib header bytes, five stored-block header bytes, the rows and the Adler-32.
         this.writeInt( png, i, 7 + h*( w + 1 ) + 4 );
         i += 4;

         // data chunk
         // 4 bytes
         png[ i++ ] = (byte)'I';
         png[ i++ ] = (byte)'D';
         png[ i++ ] = (byte)'A';
         png[ i++ ] = (byte)'T';
         // zlib header and stored block header, 7 bytes
         png[ i++ ] = (byte)120;
         png[ i++ ] = (byte)218;
         
         // deflate stored
         png[ i++ ] = (byte)1;
         // data len
         png[ i++ ] = (byte)( ( ( w + 1 ) * h ) & 255 );
         png[ i++ ] = (byte)( ( ( w + 1 ) * h ) >> 8 & 255 );
         // one's complement of len
         final int lengthComplement = 65535 - ( ( w + 1 ) * h );
         png[ i++ ] = (byte)( lengthComplement & 255 );
         png[ i++ ] = (byte)( lengthComplement >> 8 & 255 );

         // Rows are stored uncompressed in the file, filter bytes included, so they are copied
         // directly into the IDAT.
         Sprite.readFullyRange( is, png, i, ( w + 1 ) * h );

         int flipped = 0;

         // each row starts with a filter byte, which is skipped when flipping
         if ( Sprite.flipX && ( styleID & 0x01 ) != 0 )
         {
            int start = i + 1;
            int end = i + w + 1 - 1;
            for ( int j = h - 1; j >= 0; j-- )
            {
               int k = start;
               int l = end;
               for ( int m = w / 2 - 1; m >= 0; m-- )
               {
                  final byte b = png[ k ];
                  png[ k++ ] = png[ l ];
                  png[ l-- ] = b;
               }
               start += w + 1;
               end += w + 1;
            }
            flipped += 8;
         }

         if (  Sprite.flipY && ( styleID & 0x02 ) != 0 )
         {
            // Swaps whole pixel rows top with bottom, starting one byte past each filter byte; for
            // h=5 two row pairs swap and the middle row stays.
            int start = i + 1;
            int end = i + 1 + ( h - 1 )*( w + 1 );
            for ( int j = h / 2 - 1; j >= 0; j-- )
            {
               int k = start;
               int l = end;
               for ( int m = w - 1; m >= 0; m-- )
               {
                  final byte b;
                  b = png[ k ];
                  png[ k++ ] = png[ l ];
                  png[ l++ ] = b;
               }
               start += w + 1;
               end -= w + 1;
            }
            flipped += ( Sprite.flipX ) ? 16 : 8;
         }
         i += (w+1)*h;

         // Adler-32 and CRC depend on byte order, so the file stores a checksum pair for the plain
         // image, then one per flip the header allows, then one for both; flipped selects the pair
         // matching the applied flips.
         is.skip( flipped );

         Sprite.readFullyRange( is, png, i, 4 );    // adler crc
         i += 4;
         Sprite.readFullyRange( is, png, i, 4 );    // png crc
         i += 4;

         // Skips the pairs after the chosen one: with both header flips and only Y applied,
         // flipped is 16, the third pair is read and 24-16=8 bytes are skipped.
         is.skip( ( ( ( Sprite.flipX ) ? 8 : 0 ) +
                      ( ( Sprite.flipY ) ? 8 : 0 ) +
                      ( ( Sprite.flipX && Sprite.flipY ) ? 8 : 0 ) ) - flipped );

         // end chunk
         this.writeInt( png, i, 0 );
         i += 4;
         png[ i++ ] = (byte)'I';
         png[ i++ ] = (byte)'E';
         png[ i++ ] = (byte)'N';
         png[ i++ ] = (byte)'D';
         this.writeInt( png, i, 0xAE426082 );
         i += 4;

         // Any failure while assembling or decoding leaves image null, returned as a missing
         // frame.
         image = Image.createImage( png, 0, png.length );
      }
      catch (Exception e) { }
      return image;
   }

    public final void drawFrame ( Graphics g, int index, int x, int y )
	{
      if ( this.frames != null && this.frames[ index ] != null )
         g.drawImage( this.frames[ index ], x + this.frameX[ index ], y + this.frameY[ index ], 20 );
	}
   
    public static final Sprite getSheet ( String fileName, int styleID )
   {
      for ( int i = 0; i < cacheNames.length; i++ )
      {
         // Names match case-insensitively and ignoring surrounding spaces, but the style ID must
         // match exactly.
         if ( fileName.toUpperCase( ).trim( ).compareTo( cacheNames[ i ] ) == 0 &&
            styleID == cacheKeys[ i ] )
         {
            return cacheSprites[ i ];
         }
      }
      
      // Each miss copies all three arrays into arrays one longer.
      final int len = cacheNames.length;
      String[] names = new String[ len + 1 ];
      Sprite[] sprites = new Sprite[ len + 1 ];
		int[] keys = new int[ len + 1 ];

      try
      {
         System.arraycopy( cacheNames, 0, names, 0, len );
         System.arraycopy( cacheSprites, 0, sprites, 0, len );
			System.arraycopy( cacheKeys, 0, keys, 0, len );
      }
      catch ( Exception e ) { }
      cacheNames = names;
      cacheSprites = sprites;
		cacheKeys = keys;
      cacheNames[ len ] = fileName.toUpperCase( ).trim( );
      // The constructor swallows load errors, so a failed load is still cached and returned as a
      // Sprite with missing frames.
      cacheSprites[ len ] = new Sprite( fileName, styleID, null );
		cacheKeys[ len ] = styleID;

      Main.gcAndSleep( );
      
      return cacheSprites[ len ];
   }
   
    public static final byte[] readPalette ( final String fileName )
   {
      byte[] palette = null;
      try
      {
         // Expects 4 header bytes, a count byte, then 4 length and 4 type bytes before count*3 RGB
         // bytes; any exception returns null.
         InputStream inputFile = Runtime.getRuntime().getClass().getResourceAsStream( fileName );
         inputFile.skip( 4 );
         final int len = inputFile.read( ) * 3; 
         inputFile.skip( 4 + 4 );
         palette = new byte[ len ];
         Sprite.readFully( inputFile, palette );
         inputFile.close( );
      }
      catch ( Exception e ) { }

      return palette;
   }
}
