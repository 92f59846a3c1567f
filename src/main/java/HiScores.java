/*
 * Keeps a fixed-size, ranked high-score table as three parallel arrays indexed by slot, built from
 * default names and scores or from bytes made by toBytes. insert places a score above the first
 * lower one, shifts later slots down and drops the last one. The byte form is one count byte, then
 * for each slot a short rank, a UTF name and an int score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HiScores {
	private final boolean ready = false ;
	public String[] names ;
	public short[] ranks ;
	public int[] scores ;
	
	/**
	 * Read errors are swallowed, so the fields may stay null or be only partly filled.
	 */
	public HiScores( byte[] data )  {
		try	{
			DataInputStream dataInputStream = new DataInputStream( new ByteArrayInputStream( data ) ) ;
			readEntries( dataInputStream , false ) ;
			dataInputStream.close() ;
		} catch( Exception ex ) {}
	}

	/**
	 * The caller's arrays are kept, and slots are ranked 1..n in order, so scores should be sorted
	 * highest first.
	 */
	public HiScores( String[] names , int[] scores ) {
		int length = names.length ;
		this.names = names ;
		this.scores = scores ;
		ranks = new short[length] ;
		
		for( int i = 0 ; i < length ; i++ ) {
			ranks[i] = (short)(i + 1) ;
		}
	}
	
	public final void readEntries( DataInputStream in , boolean flag ) {
		try	{
			// The count is read as a signed byte, so this format holds at most 127 entries.
			int count = in.readByte() ;
	
			ranks = new short[count] ;
			names = new String[count] ;
			scores = new int[count] ;
			
			for( int i = 0 ; i < count ; i++ ) {
				ranks[i] = in.readShort() ;
				names[i] = in.readUTF() ;
				scores[i] = in.readInt() ;
			}
		} catch( Exception ex )  {}
	}

	public final int insert( String name , int score ) {
		return insertEntry( name , score ) ;
	}

	private void shiftEntries( int source, int target ) {
		// For a shift of one slot down this equals length minus target, so the last slot's
		// contents fall off the end.
		int count = Math.min( ranks.length - source, ranks.length - target ) ;
		
		System.arraycopy( ranks , source , ranks , target , count ) ;
		System.arraycopy( names , source , names , target , count ) ;
		System.arraycopy( scores , source , scores , target , count ) ;
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream() ;
		DataOutputStream out = new DataOutputStream( buffer ) ;
		
		try {
			out.writeByte( names.length ) ;
			
			for( int i = 0 ; i < names.length ; i++ ) {
				out.writeShort( ranks[i] ) ;
				out.writeUTF( names[i] ) ;
				out.writeInt( scores[i] ) ;
			}
			out.close() ;
		} catch( Exception ex ) {}
		
		return buffer.toByteArray() ;
	}

	private int insertEntry( String name , int score ) {
		// With scores 10000, 8000, 6000 and ranks 1, 2, 3, inserting 9000 stops at slot 1 and
		// bumps the ranks to 1, 3, 4. It then moves slot 1 to slot 2, dropping the old slot 2, and
		// gives slot 1 rank 2. Equal scores don't displace an entry.
		for( int insertPoint = 0 ; insertPoint < names.length ; insertPoint++ ) {
			if( score > scores[insertPoint] ) {
				int rank = ranks[insertPoint] ;
				
				for( int i = insertPoint ; i < names.length ; i++ )	{
					ranks[i] = (short)(ranks[i] + 1) ;
				}

				shiftEntries( insertPoint , insertPoint + 1 ) ;
				ranks[insertPoint] = (short)rank ;
				names[insertPoint] = name ;
				scores[insertPoint] = score ;
				return insertPoint ;
			}
		}

		return names.length ;
	}

}
