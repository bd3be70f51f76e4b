package com.mideno.atpass.util;

import com.mideno.atpass.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * This utility is used to provide the most common used method across the
 * atPass application
 */
public class CommonUtil {
	/**
	 * convert a byte array to long ( bigendian)
	 *
	 * @param b
	 * @return
	 */
	public static long bytes2Long( byte[] b ) {
		long val = 0;
		for ( int i = 0; i < 8 && i < b.length; i++ ) {
			val *= 256;
			if ( ( b[ i ] & 0x80 ) == 0x80 ) {
				val += 128;
			}
			val += b[ i ] & 0x7f;
		}
		return val;

	}

	/**
	 * convert byte array to integer
	 *
	 * @param bytes
	 * @return
	 */
	public static int bytes2int( byte[] bytes ) {
		int val = 0;
		for ( int i = 0; i < 4; i++ ) {

			val *= 256;
			if ( ( bytes[ i ] & 0x80 ) == 0x80 ) {
				val += 128;
			}
			val += bytes[ i ] & 0x7f;
		}
		return val;

	}

	/**
	 * convert a long to byte array ( signed, bigendian )
	 *
	 * @param val
	 * @return
	 */
	public static byte[] long2Bytes( long val ) {
		byte[] results = new byte[ 8 ];
		for ( int idx = results.length - 1; idx >= 0; idx-- ) {
			results[ idx ] = ( byte ) ( 0xff & val );
			val >>= 8;
		}
		return results;
	}

	/**
	 * Flaten an input stream to string
	 *
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String readToString( InputStream is ) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStreamReader ir = new InputStreamReader( is );
		char[] buffer = new char[ 20 ];
		int len;
		while ( ( len = ir.read( buffer ) ) != -1 ) {
			sb.append( new String( buffer, 0, len ) );
		}
		return sb.toString();
	}

	/**
	 * Flatten an input stream to byte
	 *
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static byte[] readTobyte( InputStream is ) throws IOException {
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 64 ];
		int len;
		while ( ( len = is.read( buffer ) ) != -1 ) {
			sb.write( buffer, 0, len );
		}
		return sb.toByteArray();
	}

	/**
	 * generate delay:
	 *
	 * <pre>
	 * 1. there is no delay if retry count is 3 or less.
	 * 2. from 4th attemp onwards there is an exponential increase in delay by factor of 2, starting at 15 minutes.
	 * 3. From the 24th attempt onwards, the delay stays constant.
	 * </pre>
	 *
	 * @param retryCount
	 *           starts from 1
	 * @return
	 */
	public static long calculatePenalty( int retryCount ) {
		// no delay if retrycount is less than 4.
		if ( retryCount <= Constant.MAX_RETRY_COUNT_B4_CHALLENGE ) {
			return 0;
		}
		return Constant.RETRY_PENALTY * MathUtil.pow( 2L, Math.min( retryCount - 4, Constant.MAX_PENALTY_COUNT ) );
	}

	/**
	 * Generate a random UUID string.
	 *
	 * @return
	 */
	public static String getRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Copy all bytes from the source stream to the destination stream.
	 *
	 * @param source
	 * @param dest
	 * @throws IOException
	 */
	public static void streamCopy( InputStream source, OutputStream dest ) throws IOException {
		byte buffer[] = new byte[ 128 ];
		int read;
		while ( ( read = source.read( buffer ) ) != -1 ) {
			dest.write( buffer, 0, read );
		}
	}

	/**
	 * Format a date as text, optionally followed by the time.
	 *
	 * @param date
	 * @param hasTime
	 * @return
	 */
	public static String formatDate( Date date, boolean hasTime ) {
		SimpleDateFormat dateFormat = new SimpleDateFormat( "MMMM, dd yyyy" );

		Locale currentLocale = Locale.getDefault();

		if ( Locale.CHINA.equals( currentLocale ) || Locale.CHINESE.equals( currentLocale ) || Locale.TAIWAN.equals( currentLocale )
				|| Locale.JAPANESE.equals( currentLocale ) || Locale.JAPANESE.equals( currentLocale ) ) {
			dateFormat = new SimpleDateFormat( "MMMM, dd yyyy" );
		}
		SimpleDateFormat timeFormat = new SimpleDateFormat( "hh:mm a" );
		return hasTime ? dateFormat.format( date ) + " " + timeFormat.format( date ) : dateFormat.format( date );

	}

	/**
	 * This method converts the string to a java Locale object. The string is formatted as per
	 * Locale.toString() format: <language>_<country>_<variant> or <language>_<country>
	 *
	 * @param localeString
	 * @return Locale object depending on string. Null if String is null or contains no "_"
	 */
	public static Locale getLocaleFromString( final String localeString ) {
		Locale locale = null;
		if ( localeString != null ) {
			if ( localeString.toLowerCase().equals( "default" ) ) {
				locale = Locale.getDefault();
			}
			else {
				// Extract language
				int languageIndex = localeString.indexOf( '_' );
				if ( languageIndex != -1 ) {
					int countryIndex = localeString.indexOf( '_', languageIndex + 1 );
					String country = null;
					String variant = null;
					if ( countryIndex == -1 ) {
						// No further "_" so is {language}_{country}
						if ( localeString.length() <= languageIndex ) {
							return locale;
						}
						country = localeString.substring( languageIndex + 1, localeString.length() );
					}
					else {
						// Assume all 3 parts
						country = localeString.substring( languageIndex + 1, countryIndex );
						variant = localeString.substring( countryIndex + 1 );
					}
					String language = localeString.substring( 0, languageIndex );
					locale = variant != null ? new Locale( language, country, variant ) : new Locale( language, country );
				}
			}
		}
		return locale;
	}

	public static void byteXor( byte[] source, byte[] param ) {
		for ( int i = 0; i < source.length; i++ ) {
			source[ i ] ^= param[ i % param.length ];
		}
	}
}
