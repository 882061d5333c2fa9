/*
 * Static, stateless helpers for decoding CTF token text: they validate octal digits, unpack octal
 * digits into a bit vector, turn a day count into a UTC millisecond timestamp, and compare a
 * computed block MAC against an expected one. unpackBits relies on decodeOctalDigit, so any
 * character outside '0' to '7' aborts the whole unpack with InvalidCtfFormatException.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.crypto.BlockMac;
import com.rsa.securidlib.secret.BitVector;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class CtfCodec
{
	public static int decodeOctalDigit( byte p_input )
		throws InvalidCtfFormatException
	{
		if( ( p_input < '0' ) ||
		    ( p_input > '7' ) )
			throw new InvalidCtfFormatException();
			
		return( p_input - '0' );
	}

	public static long dayNumberToMillis( int p_input )
	{
		long value = 0;
		// Day 0 maps to 2000-01-01 because the count is shifted to one-based here: input 0 gives
		// days 1, which stays in year 2000 and month 1, day 1.
		long days = (long)p_input + 1;
		long year = 2000;
		int year_days;
		int month = 0;
		int month_days = 0;
		int dday= 0;
		int[] days_per_month = {31,28,31,30,31,30,31,31,30,31,30,31};
		String timestamp;
		DateFormat df = null;
		
		// find the current year
		while( true )
		{
			// The leap-year rule used is only divisibility by 4, so 2000 counts 366 days.
			if( 0 == ( year % 4 ) )
				year_days = 366;
			else
				year_days = 365;
				
			if( days > year_days )
			{
				days -= year_days;
				year ++;
			} 
			else 
			{
				// February is widened to 29 only for the year the loop stops in. Input 59 gives
				// days 60; January takes 31, leaving 29, which fits February and yields
				// 2000-02-29.
				if( 0 == ( year % 4 ) )
					days_per_month[1] = 29;

					break;
			}
		}
		
		for( int x = 0; x < 12; x++ )
		{
			if( days <= days_per_month[x] )
			{
				month = x + 1;
				dday = (int)days;
				break;
			}
			else
			{
				days -= days_per_month[x];
			}
		}
		
		try 
		{
			df = new SimpleDateFormat("yyyy-MM-dd");
			// Parsing in a zero-offset zone makes the result midnight UTC, whatever the device's
			// local zone is.
			df.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			DecimalFormat df_year = new DecimalFormat("#0000");
			DecimalFormat df_date = new DecimalFormat("#00");
			
			timestamp = df_year.format(year) + "-" + df_date.format(month) + "-" + df_date.format( dday );
			
			Date temptime = df.parse(timestamp);
			value = temptime.getTime();
		}
		catch (ParseException ex){
		}

		// A ParseException is swallowed above, so the caller gets 0 in that case.
		return value;
	}

	public static BitVector unpackBits( 
		byte[] p_input )
		throws InvalidCtfFormatException
	{
		// Each octal digit contributes exactly three bits, most significant first. For example,
		// '5' sets bits 0 and 2 of its group, giving 101.
		BitVector output = new BitVector( p_input.length * 3 );
		int bit_index = 0;
		
		for( int x = 0; x < p_input.length; x++ )
		{
			int value = CtfCodec.decodeOctalDigit( p_input[ x ] );
			// The y loop runs for 4, 2 and 1, then stops when y halves to 0.
			for( int y = 4; y > 0; y /= 2 )
			{
				if( value >= y )
				{
					output.set( bit_index );
					value -= y;
				}
				
				bit_index ++;
			}
		}
		
		return output;
	}

    /**
     * Both arrays must hold at least two bytes. The comparison ignores the lowest bit of the
     * second byte, and that bit is cleared in the caller's expected array as well.
     */
    public static boolean matchesTypoCheck( byte[] input, byte[] expected )
	{
	    BlockMac mac = new BlockMac();
	    byte[] calculated = mac.computeMac( input );

	    if (calculated[0] != expected[0])
	    {
	    	return false;
	    }

	    calculated[1] &= 0xfe;
	    expected[1] &= 0xfe;

	    if (calculated[1] != expected[1])
	    {
		return false;
	    }
	    return true;
    }
}
