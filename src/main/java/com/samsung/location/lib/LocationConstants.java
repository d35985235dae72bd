/*
 * Gathers shared numeric constants for the location library: counts, limits, buffer sizes, delays,
 * timeouts and intervals as int or long, thresholds as float, and one negative error code. All are
 * compile-time constants, so the Java compiler copies their values into each caller, and callers
 * must be rebuilt after a value here changes.
 */
package com.samsung.location.lib;

public class LocationConstants {
	
	/**
	 * Several names below share a value, so look up callers by name, not by number, before
	 * changing one.
	 */
	public static final int UNIT_HUNDRED = 100;
	public static final int UNIT_THOUSAND = 1000;
	public static final int LIMIT_TEN = 10;
	public static final int LIMIT_SIXTY = 60;
	public static final int LIMIT_THIRTY = 30;
	public static final int LIMIT_HUNDRED = 100;
	public static final int LIMIT_THOUSAND = 1000;
	
	/**
	 * The first timeouts are int while later ones are long; an int product overflows past
	 * 2,147,483,647, for example 3000 × 1,000,000, so widen to long before multiplying.
	 */
	public static final int TIMEOUT_SHORT_MS = 3000;
	public static final int TIMEOUT_MEDIUM_MS = 20000;
	
	public static final long TIMEOUT_LONG_MS = 30000;
	public static final long INTERVAL_MINUTE_MS = 60000;
	public static final long INTERVAL_TEN_MINUTES_MS = 600000;
	
	public static final int BUFFER_SIZE_SMALL = 200;
	public static final int BUFFER_SIZE_LARGE = 100000;
	
	public static final int DELAY_MINUTE_SECONDS = 60;
	public static final int DELAY_SHORT = 600;
	
	/**
	 * The _B and _C variants repeat their base values, COUNT_THREE_B and COUNT_THREE_C are both 3,
	 * so each can be changed without touching the others.
	 */
	public static final int COUNT_ONE = 1;
	public static final int COUNT_TWO = 2;
	public static final int COUNT_THREE = 3;
	public static final int COUNT_THREE_B = 3;
	public static final int COUNT_THREE_C = 3;
	public static final int COUNT_FIVE = 5;
	public static final int COUNT_FIVE_B = 5;
	public static final int COUNT_TEN = 10;
	public static final int COUNT_ONE_B = 1;
	
	public static final int LIMIT_HUNDRED_B = 100;
	public static final int LIMIT_HUNDRED_C = 100;
	public static final int LIMIT_THOUSAND_B = 1000;
	public static final int LIMIT_THOUSAND_C = 1000;
	public static final int LIMIT_FIFTY_THOUSAND = 50000;
	public static final int LIMIT_THREE_HUNDRED_THOUSAND = 300000;
	public static final int LIMIT_FIVE_HUNDRED = 500;
	public static final int LIMIT_FIFTY_B = 50;
	public static final int LIMIT_THIRTY_B = 30;
	public static final int LIMIT_FIFTY_C = 50;
	public static final int LIMIT_SIXTY_B = 60;
	public static final int LIMIT_FIFTY_D = 50;
	public static final int LIMIT_TWO_HUNDRED_THOUSAND = 200000;
	
	public static final int DELAY_THOUSAND_A = 1000;
	public static final int DELAY_THOUSAND_B= 1000;
	public static final int DELAY_THOUSAND_C = 1000;
	public static final int DELAY_THOUSAND_D = 1000;
	
	public static final int TIMEOUT_THREE_SECONDS_B = 3000;
	public static final long TIMEOUT_TWO_SECONDS_MS = 2000;
	public static final long TIMEOUT_FIFTEEN_SECONDS_MS = 15000;
	
	public static final int TIMEOUT_TEN_THOUSAND = 10000;
	public static final long INTERVAL_FIVE_SECONDS_MS = 5000;
	public static final long INTERVAL_FIVE_SECONDS_B_MS = 5000;
	public static final long INTERVAL_TWO_MINUTES_MS = 120000;
	
	public static final long INTERVAL_FIVE_MINUTES_MS = 300000;
	public static final long INTERVAL_FIVE_MINUTES_B_MS = 300000;
	public static final long INTERVAL_FIVE_MINUTES_C_MS = 300000;
	public static final long INTERVAL_FIVE_MINUTES_D_MS = 300000;
	
	public static final long INTERVAL_MINUTE_B_MS = 60000;
	public static final long INTERVAL_MINUTE_C_MS = 60000;
	public static final long INTERVAL_MINUTE_MS_B = 60000; 
	public static final long INTERVAL_TEN_MINUTES_B_MS = 600000;
	public static final long INTERVAL_TWENTY_MINUTES_MS = 1200000;
	public static final long INTERVAL_THIRTY_MINUTES_MS = 1800000;
	
	public static final long INTERVAL_HOUR_B_MS = 3600000;
	public static final long INTERVAL_HOUR_MS = 3600000;
	
	public static final long TIMEOUT_THIRTY_SECONDS_MS = 30000;
	public static final long TIMEOUT_EIGHT_SECONDS_MS = 8000;
	public static final long TIMEOUT_TEN_SECONDS_MS = 10000;
	
	/**
	 * Needs the L suffix: 60,000,000,000 is 60 × INTERVAL_SECOND_NS and lies beyond the int range.
	 */
	public static final long INTERVAL_MINUTE_NS = 60000000000L;
	public static final long INTERVAL_SECOND_NS = 1000000000L;
	
	public static final long TIMEOUT_THREE_SECONDS_MS = 3000;
	public static final long TIMEOUT_FIVE_SECONDS_MS = 5000;
	
	/**
	 * THRESHOLD_THREE is written as an int literal and widened to 3.0f.
	 */
	public static final float THRESHOLD_ZERO = 0.0f;
	public static final float THRESHOLD_THREE = 3;
	public static final float THRESHOLD_ONE_POINT_FIVE = 1.5f;
	public static final float THRESHOLD_TEN = 10.0f;
	public static final float THRESHOLD_THIRTY = 30.0f;
	
	/**
	 * The only negative value among these constants.
	 */
	public static final int ERROR_CODE_NEGATIVE = -83;
}
