/*
 * Loads animated sprites from a resource format that has a "JIP" header, a palette and raw indexed
 * rows. Each frame is rebuilt into an in-memory PNG and decoded as an Image. getInstance caches
 * sprites by path and colour options, and the constructor parses the header, palette and per-frame
 * records. For each frame, buildImage assembles the PNG chunks around that frame's pixel rows. The
 * static flipX and flipY are set by each constructor and read by buildImage, so a sprite's frames
 * must be built before another sprite is loaded.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite{

/**
 * RGB triples, three bytes per colour. A palette entry that equals a key triple is replaced by the
 * triple at the same index in whichever replaceColors table the colour options choose.
 */
public static final byte[] keyColors1 = {-68,70,92,-31,70,92,-4,94,92,-4,-114,-124 };
public static final byte[] replaceColors1 = {-16,81,7,-11,-128,57,-6,-81,108, -1,-34,-97 };
public static final byte[] replaceColors2 = {26,81,41,71,121,82,117,-94,124,-93,-53,-90 };
public static final byte[] replaceColors3 = {111,67,103,-118,99,126,-91,-125,-106,-64,-93,-82 };


public byte frameCount;
public  Image[] frames;
public int width;
public int height;
public  byte[] offsetX;
public  byte[] offsetY;
/**
 * Per-frame delay read as two bytes, low byte first. It stays 0 for a zero-size frame.
 */
public  short[] frameDelays;

// PLTE chunk (length, type, colors, CRC) shared by all frames
private byte[] palette;

		// cache of loaded sprites, keyed by normalized path and color options
		public static String[] keys = new String[0];
		public static FrameSprite[] instances = new FrameSprite[0];
		public static int[] ids = new int[0];
		
		/**
		 * Looks up the cache by linear search, matching the upper-cased, trimmed path and the
		 * exact colorOptions. "a.png " and "A.PNG" with the same options share one instance.
		 * Different options load the file again.
		 */
		public static final FrameSprite getInstance(final String path, final int colorOptions) {
			int j;
			for (j = 0; j < FrameSprite.keys.length; j++) {
				if ((path.toUpperCase().trim().compareTo(FrameSprite.keys[j]) == 0) && (colorOptions == FrameSprite.ids[j])) {
					return FrameSprite.instances[j];
				}
			}

			// On a miss, each of the three parallel arrays is regrown by one slot, and the new
			// sprite goes at the end so the indices stay aligned.
			j = FrameSprite.keys.length;
			final String[] key = new String[j + 1];
			final FrameSprite[] instance = new FrameSprite[j + 1];
			final int[] id = new int[j + 1];
			
			try {
				System.arraycopy(FrameSprite.keys, 0, key, 0, j);
				System.arraycopy(FrameSprite.instances, 0, instance, 0, j);
				System.arraycopy(FrameSprite.ids, 0, id, 0, j);
			}catch(Exception e){}
			
			FrameSprite.keys = key;
			FrameSprite.instances = instance;
			FrameSprite.ids = id;
			
			FrameSprite.keys[j] = path.toUpperCase().trim();
			FrameSprite.instances[j] = new FrameSprite(path,colorOptions,null);
			FrameSprite.ids[j] = colorOptions;
			Main.gcAndSleep();
			return FrameSprite.instances[j];
		}
		/**
		 * Drops every cached reference. Instances already handed out stay usable.
		 */
		public static final void clearCache(){
		
		FrameSprite.keys = new String[0];
			FrameSprite.instances = new FrameSprite[0];
			FrameSprite.ids = new int[0];
				
Main.gcAndSleep();		
		}

		/**
		 * Static, so they hold the flags of the most recently constructed sprite.
		 */
		public static boolean flipX=false;
		public static boolean flipY=false;
		
		public static final byte[] loadBytes(String path){
			//* read the palette colors stored in a sprite file
			byte[] array=null;
			
			// File layout: 4 header bytes, one byte giving the colour count, then a PLTE chunk
			// with a 4-byte length, a 4-byte type, count*3 colour bytes and a 4-byte CRC. Only the
			// colour bytes are returned. Any failure, including a missing resource, gives null.
			try{ final InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(path); is.skip(4);
			array = new byte[is.read()*3]; is.skip(8); readFully(is, array); is.close(); }catch (Exception e){ }
			
			return array;
		
		}

		/**
		 * Header byte 3 holds the flags: bit 0 means mirrored data is stored, bit 1 means
		 * vertically flipped data is stored, and bit 2 means there is no embedded palette. All
		 * exceptions are swallowed, so a bad file leaves a partly filled sprite.
		 */
		public FrameSprite(final String path,final int colorType, final byte[] replaceBytes)
		{

			try
			{

				byte[] colors = replaceBytes;

				
final InputStream is = Runtime.getRuntime().getClass().getResourceAsStream(path);

final byte[] header = new byte[4];

readFully(is, header);


// Only the first three header bytes are checked. Any other file ends construction here.
if (header[0]!='J'||header[1]!='I'||header[2]!='P'){ throw new Exception();}

 flipX = (header[3]&1)==1; flipY = (header[3]&2)==2;
final boolean noEmbeddedPalette = (header[3]&4)==4;


// Bits 0x08, 0x10 and 0x20 recolour the file's own palette. 0x20 wins over 0x10, which wins over
// the first table.
if ((colorType&0x38)>0) { colors = loadBytes(path); final byte[] keys = keyColors1, replacers = (colorType&0x20)>0 ? replaceColors3: (colorType&0x10)>0 ? replaceColors2: replaceColors1;

		  			// Every palette entry is compared against each of the four key colours, and
		  			// all matches are replaced in place.
		  			for(int a=0; a<keys.length; a+=3) { for(int b=0; b<colors.length; b+=3) { if(colors[b]==keys[a] && colors[b+1]==keys[a+1] && colors[b+2]==keys[a+2])
		  				{ colors[b]=replacers[a]; colors[b+1]=replacers[a+1]; colors[b+2]=replacers[a+2]; } } }
					

}



// These checks run in order, so when several of bits 0x40 to 0x200 are set, the last one, 0x200,
// decides the colours.
if ((colorType&0x40)>0) colors=Main.readResource("/bytes.bin",3);
if ((colorType&0x80)>0) colors=Main.readResource("/bytes.bin",1);
if ((colorType&0x100)>0) colors=Main.readResource("/bytes.bin",2);
if ((colorType&0x200)>0) colors=Main.readResource("/bytes.bin",0);				

				
				if (colors==null)
				{
	if (!noEmbeddedPalette)
{			//* read palette chunk as stored in the file
			 // The count byte gives the size: a count of 16 makes 8 + 48 + 4 = 60 bytes, the whole
			 // PLTE chunk.
			 palette = new byte[8+((is.read()*3))+4];
			readFully(is, palette);
			 
			 }

		}
				else 
				{
				
					//* build palette chunk from the replacement colors
				
palette = new byte[(8)+colors.length+4];
				
				
				// The CRC covers the type and colour bytes, from offset 4 up to the last four
				// bytes, as PNG requires.
				int tick_integer = palette.length-4;
writeInt(palette,0,colors.length);
int a=4; palette[a++]=(byte)'P'; palette[a++]=(byte)'L'; palette[a++]=(byte)'T'; palette[a++]=(byte)'E';

					System.arraycopy(colors,0,palette,8,colors.length);
						//* get CRC value
						writeInt(palette,tick_integer, crc32(palette,4,tick_integer));

				// The embedded chunk is still consumed so the stream is positioned at the width
				// byte.
				if (!noEmbeddedPalette) is.skip(8 +((is.read()*3))+4);

				}

  
				//* properties
				
				
				width=is.read();
				height=is.read();
				frameCount=(byte)is.read(); //* set frame count to num of frames
				offsetX = new byte[frameCount];
				offsetY = new byte[frameCount];

				frameDelays = new short[frameCount];

				frames = new Image[frameCount];
				
		//* load each frame
		for (int z=0; z<frameCount; z++){
		offsetX[z] = (byte)is.read(); offsetY[z] = (byte)is.read();
		int width=is.read(),height=is.read();
		// A zero-size frame leaves frames[z] null and reads no delay or pixel data.
		if (width<=0 || height<=0) continue;
		frameDelays[z] = (short)(is.read()&0xFF);
		frameDelays[z] +=(short)((is.read()&0xFF)<<8);
		final Image img = buildImage(is,width,height,colors,colorType);
		
		frames[z] = img;
		// Only when the flipped data is used is the offset mirrored inside the sprite box.
		// Example: sprite width 32, offset 4, frame width 10 gives 32 - 4 - 10 = 18.
		if (flipX && (colorType&1)!=0) { offsetX[z] = (byte)(this.width-offsetX[z]-width); }
		
		if (flipY && (colorType&2)!=0) { offsetY[z] = (byte)(this.height-offsetY[z]-height); }
		
		}
		is.close();
		
			} 
			
			catch (Exception e) {}
			Main.gcAndSleep();		}
		
		/** Writes an integer as 4 bytes (big endian) */
		private void writeInt(final byte[] buffer, int offset, final int value){
		
buffer[offset++]=(byte)(value>>24);
buffer[offset++]=(byte)(value>>16);
buffer[offset++]=(byte)(value>>8);
buffer[offset]=(byte)(value);

		}
		
		/**
		 * The standard PNG CRC-32 over buf[offset, end). It uses the reflected polynomial table,
		 * which is rebuilt on every call. The & 0xff keeps the index in range despite the signed
		 * bytes.
		 */
		public static final int crc32(final byte[] buf, final int offset, final int end) {
				final long[] crc_table = new long[256];
for (int n = 0; n < 256; n++) {
long c = n;
for (int k = 7; k >= 0; k--) {
c = ((c & 1) != 0) ? 0xedb88320L ^ (c >> 1) : c >> 1;
}
crc_table[n] = c;
}
		
		long c = 0xffffffffL;
			for (int a=offset; a<end; a++) {
			 c = crc_table[(int)((c ^ buf[a]) & 0xff)] ^ (c >> 8);
			}
			c ^= 0xffffffffL;
			return (int)c;
			}

		/** Builds an indexed PNG in memory from the frame's raw pixel rows */
										public final Image buildImage(final InputStream stream, final int frame_width, final int frame_height, final byte[] replaceColors, final int colorOptions)
	{
	
		
		Image img = null;

	try
		{
			// The size adds up the PNG parts. The 33 bytes are the 8-byte signature and the
			// 25-byte IHDR chunk. Then come the palette, the IDAT length and type, 7 bytes of zlib
			// and stored-block header, and one filter byte plus the pixels for each row. Last come
			// the Adler checksum, the IDAT CRC and the 12-byte IEND.
			int size = 33+palette.length+4+4+7+(frame_height*(frame_width+1))+4+4+4+4+4;
			if ((colorOptions&4) ==0) { size += 13;
			}
			final byte[] data_file = new byte[size];

int tick_integer = 0;
data_file[tick_integer++]=(byte)137;data_file[tick_integer++]=(byte)80;data_file[tick_integer++]=(byte)78;data_file[tick_integer++]=(byte)71;data_file[tick_integer++]=(byte)13;data_file[tick_integer++]=(byte)10;data_file[tick_integer++]=(byte)26;data_file[tick_integer++]=(byte)10;
			//*  IHDR
			writeInt(data_file,tick_integer,13); tick_integer+=4;
			final int crcStart=tick_integer;
			data_file[tick_integer++]=(byte)73;data_file[tick_integer++]=(byte)72;data_file[tick_integer++]=(byte)68;data_file[tick_integer++]=(byte)82;
			writeInt(data_file,tick_integer, frame_width); tick_integer+=4;
			writeInt(data_file,tick_integer, frame_height); tick_integer+=4;
			// 8-bit indexed colour, with no interlace.
			data_file[tick_integer++]=(byte)8;data_file[tick_integer++]=(byte)3;data_file[tick_integer++]=(byte)0;data_file[tick_integer++]=(byte)0;data_file[tick_integer++]=(byte)0;
			writeInt(data_file,tick_integer,crc32(data_file,crcStart,tick_integer)); tick_integer+=4;
			//* PLTE
			

System.arraycopy(palette,0,data_file,tick_integer,palette.length);
			
			tick_integer+=palette.length;
			
			// Colour option bit 4 leaves out transparency, and the 13 extra tRNS bytes were only
			// counted when that bit is clear.
			if ((colorOptions&4) ==0){
			//* tRNS
writeInt(data_file,tick_integer,1); tick_integer+=4;
data_file[tick_integer++]=(byte)'t';
data_file[tick_integer++]=(byte)'R';
data_file[tick_integer++]=(byte)'N';
data_file[tick_integer++]=(byte)'S';

data_file[tick_integer++]=(byte)0;//palette index 0 fully transparent

// The chunk's content never varies, so its checksum slot gets a fixed value instead of a crc32
// call.
writeInt(data_file, tick_integer, 1088870502); tick_integer+=4;

}

			//* IDAT
			writeInt(data_file,tick_integer,(7+((frame_width+1)*frame_height)+4)); tick_integer+=4;
			data_file[tick_integer++]=(byte)73;data_file[tick_integer++]=(byte)68;data_file[tick_integer++]=(byte)65;data_file[tick_integer++]=(byte)84;
			// A two-byte zlib header, then a final stored deflate block (byte 1) that holds the
			// rows uncompressed.
			data_file[tick_integer++]=(byte)120;data_file[tick_integer++]=(byte)218;data_file[tick_integer++]=(byte)1;
			
			//* stored (uncompressed) deflate block: length and its complement
data_file[tick_integer++]=(byte)(((frame_width+1)*frame_height)&0xFF);
data_file[tick_integer++]=(byte)((((frame_width+1)*frame_height)&0xFFFF)>>8);
final int rowBytes = ((frame_width+1)*frame_height);
// The stored block's LEN and NLEN are 16-bit, so (frame_width+1)*frame_height must not exceed
// 65535. A 64x64 frame gives 65*64 = 4160.
data_file[tick_integer++]=(byte)((65535-rowBytes)&0xFF);
data_file[tick_integer++]=(byte)(((65535-rowBytes)&0xFFFF)>>8);


			// Each row is one filter byte followed by frame_width palette indices.
			readFully(stream,data_file,tick_integer,(frame_width+1)*frame_height);
			int skipped = 0;
			
if (flipX && (colorOptions&1)!=0){
//* mirror each row horizontally
int rowStart = tick_integer+1;
// Each row swaps frame_width/2 pairs, skipping its filter byte. For width 5 that is two swaps, and
// the middle pixel stays.
int lastStep = ((frame_width)/2)-1;
for (int a=frame_height-1; a>=0; a--){
int x=rowStart; int y=rowStart+(frame_width-1);
for (int b=lastStep; b>=0; b--){

					final byte temp=data_file[x]; data_file[x++]=data_file[y]; data_file[y--]=temp;
				
}
rowStart+=frame_width+1;
} 

// The file stores an 8-byte Adler/CRC pair for each stored orientation, in the order plain, X, Y,
// XY. Skipping 8 selects the mirrored pair.
skipped+=8;
}
if (flipY && (colorOptions&2)!=0){
//* swap rows top to bottom
int rowStart = tick_integer+1; int bottomRow = tick_integer+1+((frame_height-1)*(frame_width+1));
// Swaps frame_height/2 pairs of rows, pixel by pixel, and leaves each row's filter byte in place.
int lastStep = (frame_height/2)-1;
for (int a=lastStep; a>=0; a--){
int x=rowStart; int y=bottomRow;
for (int b=frame_width; b>0; b--){

					final byte temp=data_file[x]; data_file[x++]=data_file[y]; data_file[y++]=temp;
				
}
rowStart+=frame_width+1;
bottomRow-=frame_width+1;
}
// Y alone selects the second pair. Y together with X selects the third pair (16) or the fourth (8
// + 16 = 24).
skipped+=flipX? 16:8;
}

			tick_integer+=(frame_width+1)*frame_height;

			//* pick the checksums stored for this orientation
			stream.skip(skipped);
			// These are the Adler checksum of the flipped rows, then the IDAT CRC.
			readFully(stream,data_file,tick_integer,4);

			
			tick_integer+=4;
						readFully(stream, data_file, tick_integer,4);
						tick_integer+=4;
			// Skips the pairs not used, so the next frame's record follows. Example: X and Y are
			// both stored and only Y is used, so 24 - 16 = 8 bytes are skipped.
			stream.skip(0+(flipX? 8:0)+(flipY? 8:0)+(flipX&&flipY? 8:0)-skipped);
			// The IEND chunk has zero length, and its checksum below is a fixed value.
			writeInt(data_file,tick_integer,0); tick_integer+=4;
 
			
//* IEND
data_file[tick_integer++]=(byte)73;data_file[tick_integer++]=(byte)69;data_file[tick_integer++]=(byte)78;data_file[tick_integer++]=(byte)68;
writeInt(data_file, tick_integer, -1371381630); tick_integer+=4;
			
			
			// Any failure while building or decoding returns null, and paint then skips that
			// frame.
			img = Image.createImage(data_file,0,data_file.length);

		}
		catch (Exception e) {}

		
		return img;
	}
/**
 * frame must lie in 0..frameCount-1, otherwise the array access throws. Null frames draw nothing.
 * Offsets shift the frame inside the sprite box.
 */
public final void paint(final Graphics g, final int frame, final int posX, final int posY)
{

	
	if (frames != null && frames[frame] != null)
	{
g.drawImage(frames[frame], posX + offsetX[frame], posY + offsetY[frame], Graphics.TOP | Graphics.LEFT);
	}
}


	/**
	 * Repeats read until bytesToRead bytes arrive or the stream ends. Exceptions are swallowed,
	 * which leaves the buffer partly filled.
	 */
	public static final void readFully(final InputStream stream, final byte[] buf, int offset, int bytesToRead) {
		try {
			int bytesRead;
			do {
				bytesRead = stream.read(buf, offset, bytesToRead);
				offset += bytesRead;
				bytesToRead -= bytesRead;
			} while ((bytesRead != -1) && (bytesToRead > 0));
 } catch (final Exception e) { }
}

	public static final void readFully(final InputStream stream, final byte[] buf) {
		readFully(stream, buf, 0, buf.length);
}

}
