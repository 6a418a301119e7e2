/*
 * Turns a decimal-degree value into a hemisphere letter plus truncated degrees, minutes and
 * seconds. For example, -33.5 passed to getDMSLat gives "S 33° 30' 0''".
 */
package com.velratra.android.misc;

public class GeoFormatting {

	public static String getDMSLat(double latitude) {
		// Zero and negative values take the S side; the number itself is printed without sign.
		return latitude > 0 ? "N " + getCoordinateAsString(latitude) : "S " + getCoordinateAsString(latitude);
	}

	public static String getDMSLon(double latitude) {
		return latitude > 0 ? "E " + getCoordinateAsString(latitude) : "W " + getCoordinateAsString(latitude);
	}

	static String getCoordinateAsString(double coordinate) {
		// The 0.00001° nudge (0.036 seconds) lifts values stored just under a whole minute or
		// second back over it before flooring.
		double absCoord = Math.abs(coordinate) + .00001; // shift a little in order to get a 'round' seconds

		int degree = (int) Math.floor(absCoord);
		double fractionMinute = (absCoord - Math.floor(absCoord)) * 60;
		int minute = (int) Math.floor(fractionMinute);
		int second = (int) Math.floor((fractionMinute - Math.floor(fractionMinute)) * 60);
		return degree + "\u00b0 " + minute + "' " + second + "''";
	}

}
