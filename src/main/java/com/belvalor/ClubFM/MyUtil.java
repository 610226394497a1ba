/*
 * Holds the station catalogue in static vectors that every screen reads. The load methods fill
 * those vectors from parallel arrays indexed by station position, and the genre filters keep a
 * station by looking its RS_Index up in genreOf. The loaders only append, so calling one twice in
 * a process lists each station twice. The favorite and search vectors start empty here. showAlert
 * builds a one-button message dialog.
 */
package com.belvalor.ClubFM;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Vector;

/**
 * The station lists and the alert that ClubFM shares. A station keeps one RS_Index in its low and
 * its high form, which picks its logo in imgIDs and its now-playing address in lines_1clubfm_url.
 */
public class MyUtil {
	public static Vector<Radio> genresCategory = new Vector<Radio>();
	public static Vector<Radio> low1ClubFM = new Vector<Radio>();
	public static Vector<Radio> high1ClubFM = new Vector<Radio>();
	public static Vector<Radio> myFavoriteRadioVec = new Vector<Radio>();
	public static Vector<Radio> searchedRadioStationVec = new Vector<Radio>();

	private static String[] genres = { "Dance", "Jazz", "Rock" };

	// By RS_Index: the name, the genre (a position in genresCategory) and the host name part.
	private static String[] names = { "Club Beats", "Deep House", "Euro Dance", "Smooth Jazz", "Swing Time",
			"Hard Rock", "Rock Legends" };
	/**
	 * Every array indexed by RS_Index must keep the same length and order as names, because
	 * position k in each one describes the same station.
	 */
	private static int[] genreOf = { 0, 0, 0, 1, 1, 2, 2 };
	private static String[] hosts = { "clubbeats", "deephouse", "eurodance", "smoothjazz", "swingtime",
			"hardrock", "rocklegends" };

	public static int[] imgIDs = { R.drawable.c_0, R.drawable.c_1, R.drawable.c_2, R.drawable.c_3,
			R.drawable.c_4, R.drawable.c_5, R.drawable.c_6 };

	public static String[] lines_1clubfm_url = { "www.clubbeats.example", "www.deephouse.example",
			"www.eurodance.example", "www.smoothjazz.example", "www.swingtime.example", "www.hardrock.example",
			"www.rocklegends.example" };

	public static void loadGenresCategory() {
		for (int k = 0; k < genres.length; k++) {
			genresCategory.add(new Radio(genres[k]));
		}
	}

	// Rates end in "kbps", which fillRadioData cuts off to read the number.
	public static void loadLow1ClubFMRadioStation() {
		for (int k = 0; k < names.length; k++) {
			// k becomes the station's RS_Index; for example, k = 1 gives Deep House with host part
			// deephouse, port 8000, path /low and rate 32kbps.
			low1ClubFM.add(new Radio(k, names[k], "low." + hosts[k] + ".example:8000", "/low", "32kbps"));
		}
	}

	public static void loadHigh1ClubFMRadioStation() {
		for (int k = 0; k < names.length; k++) {
			// These are the same stations and indexes as the low list, differing only in host
			// prefix, port, path and rate. A low and a high station with equal RS_Index therefore
			// share one logo and one now-playing entry.
			high1ClubFM.add(new Radio(k, names[k], "high." + hosts[k] + ".example:8010", "/high", "128kbps"));
		}
	}

	public static Vector<Radio> loadGenresLowRadioStation(int genres) {
		return stationsOfGenre(low1ClubFM, genres);
	}

	public static Vector<Radio> loadGenresHighRadioStation(int genres) {
		return stationsOfGenre(high1ClubFM, genres);
	}

	private static Vector<Radio> stationsOfGenre(Vector<Radio> stations, int genres) {
		Vector<Radio> ret = new Vector<Radio>();
		for (int k = 0; k < stations.size(); k++) {
			Radio temp = stations.get(k);
			// The match is on the genre's position, not its name: genre 1 keeps indexes 3 and 4.
			// The input order is kept.
			if (genreOf[temp.RS_Index] == genres) {
				ret.add(temp);
			}
		}
		return ret;
	}

	/**
	 * icon 0 shows none. Every caller passes false for the last argument, which asks for nothing
	 * beyond the plain alert.
	 */
	public static void showAlert(Context context, String title, int icon, String message, String button,
			boolean flag) {
		// The button has no listener, so pressing it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, null);
		if (icon != 0) builder.setIcon(icon);
		builder.show();
	}
}
