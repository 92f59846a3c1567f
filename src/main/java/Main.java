/*
 * MIDlet entry point plus shared static helpers for the game screens. startApp shows a GameScreen
 * once. The helpers cover bitmap-font drawing and word wrapping, high-score and counter storage in
 * RMS record stores, and packed resource and text reading. They also cover Nokia Sound playback,
 * which tracks one current sound, a background sprite-loading thread that reports progress, and
 * free-memory logging.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Main extends MIDlet implements Runnable
{
	public boolean started = false ;
	public Thread loadThread ;
	/**
	 * Maps a character code to a font frame index; characters missing from the glyph string stay 0
	 * and draw frame 0.
	 */
	private static byte[] charCodes ;
	
	private static Sound lastSound = null ;
	private static int soundState = 1 ; // 0 = playing, 1 = stopped
	
	public static boolean loadFailed ;
	private static int[] loadStyles ;
	private static String[] loadPaths ;
	public static int loadCount ;
	public static HiScores hiScores ;
	public static Main instance ;
	public static long memUsed ;
	public static long memTotal ;
	public static Canvas screen ;
	public static boolean paused ;
	public static int progress ;
	public static Sprite font ;
	private static Random random = new Random() ;
	public static int spaceWidth = 8 ;
	public static String memLog ;
	
	/**
	 * memTotal becomes the denominator for logMemory's percentages, and the font load sits between
	 * resetMemory and logMemory so its cost gets logged.
	 */
	public Main() {
		System.gc() ;
		memTotal = Runtime.getRuntime().freeMemory() ;
		resetMemory() ;
		instance = this ;
		initFont() ;

		logMemory( "/font.bin" ) ;
	}

	/**
	 * "ABC" becomes "ABC" plus five spaces; an empty string is returned unchanged.
	 */
	public static final String padToEight( String text ) {
		while( text.length() % 8 != 0 ) {
			text = text + " " ;
		}
		return text ;
	}

	/**
	 * Splits text into lines no wider than maxWidth pixels, treating '|' as a forced line break
	 * and skipping leading spaces on each line.
	 */
	public static final String[] wrapText( String text , int maxWidth ) {
		int index = 0 ;
		Vector lines = new Vector() ;

		text = text.replace( '|' , '\n' ) ;
		
		while( true )  {
			while( index < text.length() && text.charAt( index ) == ' ' ) {
				index++ ;
			}
		
			// Each candidate line starts as a window of at most 25 characters.
			String line = text.substring( index , Math.min( index + 25 , text.length() ) ) ;

			boolean endsAtNewline = false ;
			int i = line.indexOf( "\n" ) ;
			
			if( i >= 0 ) {
				endsAtNewline = true ;
				line = line.substring( 0 , i ) ;
			}
			
			// Cut characters off until the line fits, preferring to break at a space
			while( drawString( null , line , 0 , 0 ) > maxWidth )  {
				// Drops characters back to the last inner space so words stay whole; a shortened
				// line no longer ends at the newline, so endsAtNewline is cleared.
				do {
					// Without this, a cut line would still be treated as ending at the newline,
					// and one extra character would be skipped.
					endsAtNewline = false ;
					line = line.substring( 0 , line.length() - 1 ) ;
				} while ( line.indexOf( " " ) > 0 && line.length() > 1 && !line.endsWith( " " ) ) ;
			}
			
			// The untrimmed length is used, so index lands just after the consumed text, plus one
			// when the newline itself is consumed.
			index += line.length() + (endsAtNewline ? 1 : 0) ;
			lines.addElement( line.trim() ) ;

			if( index >= text.length() ) {
				String[] result = new String[lines.size()] ;
				
				for( int j = 0 ; j < result.length ; j++ ) {
					result[j] = (String) lines.elementAt( j ) ;
				}

				return result ;
			}
		}
	}

	public static final String[] buildHiscoreLines() {
		String[] result = new String[33] ;
		int index = 0 ;

		result[index++] = "" ;
		result[index++] = readText( null , 1 ) ;
		result[index++] = "-" ;
	
		for( int i = 0 ; i < 10 ;) {
			i++ ;
			short currentRank = hiScores.ranks[i-1] ;
			result[index] = "" + currentRank + "." ;
			result[index++] += " " + hiScores.names[i-1] ;
			result[index++] = "" + hiScores.scores[i-1] ;
			// "..." marks a gap when the next rank isn't this rank plus one. For entry 10 there is
			// no next entry, so the check is skipped.
			result[index++] = (i == 10 || currentRank + 1 == hiScores.ranks[i]) ? "" : "..." ;
		}

		return result ;
	}

	/**
	 * Frame i of the font sheet draws the i-th character of the glyph string, so 'A' maps to 0 and
	 * '.' to 26.
	 */
	public static final void initFont() {
		charCodes = new byte[256] ;
		char[] charGlyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.<>%-, () 0123456789:!".toCharArray() ;
		
		font = Sprite.getSheet( "/font.bin" , 0 ) ;

		for( int i = 0 ; i < charGlyphs.length ; i++ ) {
			charCodes[charGlyphs[i]] = (byte) i ;
		}

		// Lowercase letters reuse the uppercase codes.
		System.arraycopy( charCodes , 'A' , charCodes , 'a' , 26 ) ;
	}

	public static final void quit() {
		instance.destroyApp( true ) ;
	}

	public static final void gcAndSleep() {
		try {
			System.gc() ;
			Thread.sleep( 50 ) ;
		} catch( Exception ex ) {}
	}

	/**
	 * The last slot holds the lowest score kept, the bar a new score must beat.
	 */
	public static final int lastScore() {
		return hiScores.scores[hiScores.scores.length - 1] ;
	}

	/**
	 * Returns a value in 0..value-1 for positive value; zero returns 0 and avoids the modulo by
	 * zero.
	 */
	public static final int randomInt( int value ) {
		if( value == 0 )  {
			return 0 ;
		}

		return Math.abs( random.nextInt() ) % value ;
	}

	public static final void addScore( String name , int score ) {
		hiScores.insert( name , score ) ;
	}

	/**
	 * Starts run() on a new thread; callers poll progress until 100 and then check loadFailed.
	 */
	public static final void startLoading( String[] paths , int[] styles , int total ) {
		loadPaths = paths ;
		loadStyles = styles ;
		loadCount = total ;
		progress = 0 ;
		loadFailed = false ;
		instance.loadThread = new Thread( instance ) ;
		instance.loadThread.start() ;
	}

	/**
	 * The default table is built only if none exists yet, and a saved record replaces it.
	 * readRecord returns an empty array when nothing is stored.
	 */
	public static final void loadHiscores() {
		String[] names = new String[] {
			"FEAR" , "FACTOR" , "FEAR" , "FACTOR" , "FEAR" ,
			"FACTOR" , "FEAR" , "FACTOR" , "FEAR" , "FACTOR"
		} ;

		int[] scores = new int[] { 10000 , 8000 , 6000 , 4000 , 2000 , 1000 ,
			800 , 600 , 400 , 100
		} ;
		
		if( hiScores == null ) {
			hiScores = new HiScores( names , scores ) ;
		}

		byte[] data = readRecord( "HISCORES" ) ;

		if( data.length > 0 ) {
			hiScores = new HiScores( data ) ;
		}
	}

	/**
	 * Returns null when sound is disabled or the Sound can't be built. The first sound created
	 * becomes lastSound.
	 */
	public static final Object loadSound(int resourceIndex) {
		Sound sound = null ;
		
		if( !GameScreen2.soundEnabled ) {
			return null ;
		}

		byte[] bytes = readResource( "/sound.bin" , resourceIndex ) ;

		try {
			sound = new Sound( bytes , 1 ) ;
		} catch( Exception exception ) {
			sound = null ;
		}
		
		if( sound == null ) {
			return null ;
		}

		try {
			sound.init( bytes , 1 ) ;
		} catch( Exception exception ) {}
		
		if( lastSound == null ) {
			lastSound = sound ;
		}
		
		return sound ;
	}

	/**
	 * memUsed held the free memory at resetMemory, so subtracting the current free memory gives
	 * bytes consumed since then. For example, 500000 then 420000 logs SIZE 80000. Ends by starting
	 * a new measurement.
	 */
	public static final void logMemory( String message ) {
		System.gc() ;
		memUsed -= Runtime.getRuntime().freeMemory() ;
		memLog = padToEight( memLog + " AFTER " + Runtime.getRuntime().freeMemory() ) ;
		memLog = padToEight( memLog + " TOTAL FREE " + Runtime.getRuntime().freeMemory() * 100 / memTotal + "% " ) ;
		memLog = padToEight( memLog + " SIZE " + memUsed ) ;
		memLog = padToEight( memLog + (memUsed * 100 / memTotal) + "% " ) ;
		System.out.println( "" + memLog + message ) ;
		resetMemory() ;
	}

	public static final void resetMemory() {
		memLog = "" ;
		System.gc() ;
		memUsed = Runtime.getRuntime().freeMemory() ;
		memLog = padToEight( memLog + "BEFORE " + memUsed ) ;
	}

	// Draws the string with the bitmap font (if g is not null) and returns its width
	public static final int drawString(Graphics g, String s, int x, int y) {
		// -1024 asks for horizontal centering; the string is measured first with null Graphics,
		// which draws nothing.
		if( x == -1024 ) {
			x = ( screen.getWidth() - drawString( null , s , 0 , 0 )) / 2 ;
		}

		int startX = x ;
		
		char[] chars = s.toCharArray() ;
		
		for( int i = 0 ; i < chars.length ; i++ ) {
			char c = chars[i] ;

			boolean kern = false ;
			if( c == ' ' )  {
				x += spaceWidth ;
			} else if( c != '<' && c != '>' )  {
				byte glyph = charCodes[c & 255] ;
				if( g != null ) {
					font.drawFrame( g , glyph , x , y ) ;
				}
				x += font.frames[glyph].getWidth() + font.frameX[glyph] ;
			}
		}

		return x - startX;
	}

	/**
	 * Stops the tracked sound first so only one plays. The state becomes playing only if play
	 * returns without an exception.
	 */
	public static final void playSound( Object object , int repeat ) {

		if( !GameScreen2.soundEnabled ) {
			return ;
		}

		Sound sound = (Sound)object ;

		if( soundState == 0 ) {
			stopSound( lastSound ) ;
		}

		try	{
			if( sound != null )	{
				sound.play( repeat ) ;
				soundState = 0 ;
				lastSound = sound ;
			}
		} catch( Exception exception ) {}
	}

	// The resource holds entries each prefixed by a 16-bit big-endian length
	public static final byte[] readResource( String path , int index ) {
		try {
			InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream( path ) ;
			int size ;
			
			do {
				size = ((stream.read() & 255) << 8) | (stream.read() & 255) ;
				
				if( index > 0 )	{
					stream.skip( size ) ;
				}
	
				index-- ;
			} while( index >= 0 ) ;
		
			byte[] bytes = new byte[size] ;
			Sprite.readFully( stream , bytes ) ;
			stream.close() ;
			return bytes ;
		} catch( Exception ex ) {}
		
		return null ;
	}

	/**
	 * Only the first enumerated record is read.
	 */
	public static final byte[] readRecord( String name ) {
		byte[] bytes = null ;

		try {
			RecordStore recordStore = RecordStore.openRecordStore( name , false ) ;
			RecordEnumeration e = recordStore.enumerateRecords( null , null , false ) ;
			
			if( e.hasNextElement() ) {
				bytes = recordStore.getRecord( e.nextRecordId() ) ;
			}

			recordStore.closeRecordStore() ;
		}
		catch( Exception ex ) {}
		
		if( bytes == null ) {
			bytes = new byte[0] ;
		}

		return bytes ;
	}

	// Returns the given line of the text file, or the whole file if the line index is negative
	public static final String readText(String fileName, int lineIndex ) {
		try {
			String result = "" ;

			if( fileName == null ) {
				fileName = "/text.txt" ;
			}

			InputStream resStream = Runtime.getRuntime().getClass().getResourceAsStream( fileName ) ;
			
			for( int read = resStream.read() ; read >= 0 ; read = resStream.read() ) {
				char c = (char)read ;
	
				if( lineIndex < 0 ) {
					result = result + c ;
				} else if( c == '\n' ) {
					lineIndex-- ;
					
					if( lineIndex < 0 ) {
						break ;
					}
				} else if( lineIndex == 0 && c != '\r' ) {
					result = result + c ;
				}
			}

			resStream.close() ;
			gcAndSleep() ;
			return result ;
		} catch( Exception e ) {}
		
		return null ;
	}
	
	/**
	 * Stops the sound first if it is the tracked one and still playing.
	 */
	public static final void releaseSound( Object object )	{
		if( !GameScreen2.soundEnabled ) {
			return ;
		}

		Sound sound = (Sound)object ;

		try {
			if( sound == lastSound ) {
				if( soundState == 0 ) {
					stopSound( object ) ;
				}
			}
			sound.release() ;
		} catch( Exception ex ) {}
	}

	/**
	 * Stores the level as one byte offset by 65, so level 3 is saved as 68.
	 */
	public static final void saveCounter( int i ) {
		GameWorld.maxLevel = i ;
		byte[] data = new byte[1] ;
		data[0] = (byte)(i + 65) ;
		writeRecord( "CNT" , data ) ;
	}

	/**
	 * lastSound is cleared whatever was passed, even when sound is disabled.
	 */
	public static final void stopSound( Object object ) {

		if( GameScreen2.soundEnabled ) {
			Sound sound = (Sound)object ;

			try {
				if( sound != null && sound == lastSound ) {
					if( soundState == 0 ) {
						soundState = 1 ;
						sound.stop() ;
					}
				}
			} catch( Exception exception ) {}
		}

		lastSound = null ;
	}

	public static final void writeRecord(String name, byte[] data) {
		try	{
			// Deleting first leaves the store holding just this one record, which is the one
			// readRecord returns.
			RecordStore.deleteRecordStore( name ) ;
		} catch( Exception ex ) {}

		try	{
			RecordStore recordStore = RecordStore.openRecordStore( name , true ) ;
			recordStore.addRecord( data , 0 , data.length ) ;
			recordStore.closeRecordStore() ;
		} catch( Exception ex ) {}
	}

	public static final void saveHiscores() {
		writeRecord( "HISCORES" , hiScores.toBytes() ) ;
	}

	protected final void destroyApp( boolean flag ) {
		screen = null ;
		Display.getDisplay( this ).setCurrent( screen ) ;
		notifyDestroyed() ;
	}

	protected final void pauseApp() {
		paused = true ;
	}

	/**
	 * Only the load thread does work. progress reaches (n-1)*100/n inside the loop, then 100 even
	 * after a failure, so callers must check loadFailed.
	 */
	public final void run() {
		try {
			Thread thread = Thread.currentThread() ;
	
			if( thread == loadThread ) {
				for( int i = 0 ; i < loadCount ; i++ ) {
					resetMemory() ;
					Sprite.getSheet(loadPaths[i], loadStyles[i]);
					logMemory(loadPaths[i]);
					progress = (i * 100) / loadCount ;
		            Thread.yield() ;
				}
	
				loadPaths = null ;
				loadStyles = null ;
			}
		} catch( Exception exception ) {
			loadFailed = true ;
		}

		progress = 100 ;
	}

	protected final void startApp() {
		// The guard keeps a resume after pauseApp from creating a second screen.
		if( !started ) {
			started = true ;
			screen = new GameScreen( 1 ) ;
			Display.getDisplay( this ).setCurrent( screen ) ;
		}
	}
}
