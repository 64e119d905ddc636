/*
 * Static helpers for browser settings. Each flag (night mode, history clearing, remaining,
 * incognito) and the night-mode transparency level lives in its own SharedPreferences file under
 * one key. Getters read with a default of false, or 50 for transparency, and setters write
 * synchronously with commit. The boolean setters store their preferences handle and editor in the
 * shared static fields, while the transparency setter and all getters use locals. The class also
 * converts dp to pixels, formats memory sizes, checks URLs and loads a bundled typeface.
 */
package com.example.browser.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Patterns;

import java.text.DecimalFormat;

public class SettingsHelper {
	// Preferences handle and editor reused by the setters
	static SharedPreferences  prefs;
	static Editor editor;

	public static int screenWidth = 0 ;
	public static int screenHeight = 0 ;
	/**
	 * The pattern gives two decimals and at least one integer digit, so 524288 bytes renders as
	 * 0.50.
	 */
	private static final DecimalFormat sizeFormat = new DecimalFormat("0.00");


	public static float dpToPx(float dp, Context context){
		Resources r = context.getResources();
		// densityDpi divided by 160 is the scale relative to Android's baseline density. For
		// example, 10dp on a 480 dpi screen gives 10 * 3 = 30 px.
		float px = (dp) * (r.getDisplayMetrics().densityDpi / 160f);
		return px;
	}

	public static Boolean isNightMode(Context context){
		// Mode 0 is MODE_PRIVATE. A file or key that was never written yields false.
		SharedPreferences prefs = context.getSharedPreferences("Night_Mode", 0);
		Boolean nightMode = prefs.getBoolean("Key", false);
		return nightMode;
	}

	public static String formatMemoryUsage(int used,int total) {
		// Dividing by the float 1048576 (2^20) avoids integer truncation and gives mebibytes. For
		// example, used 3145728 and total 8388608 give "3.00M/8.00M".
		return sizeFormat.format(used / 1048576.0f) + "M" + "/" + sizeFormat.format(total / 1048576.0f) + "M";
	}


	public static void setNightModeTransparency(Context context,int data) {
		SharedPreferences nightModeTransparency = context.getSharedPreferences("Night_Mode_Transparency", 0);
		Editor editor = nightModeTransparency.edit();
		editor.putInt("Transparency_Key", data);
		// commit writes before returning, and its boolean success result is discarded here.
		editor.commit();
	}

	public static void setNightMode(Context context, Boolean data) {
		// This assigns the static fields, not locals, so after the call they still refer to this
		// file and its editor.
		prefs = context.getSharedPreferences("Night_Mode", 0);
		editor = prefs.edit();    
		editor.putBoolean("Key", data);
		editor.commit();
	}

	// Method to check for a valid URL
	public static boolean isValidUrl(String url) {
		// matches() requires the whole string to fit Patterns.WEB_URL, not just a substring.
		return Patterns.WEB_URL.matcher(url).matches();
	}

	public static Boolean isHistoryClearEnabled(Context context){
		SharedPreferences prefs =
				context.getSharedPreferences("History_Clear_Name", 0);
		Boolean data = prefs.getBoolean("History_Clear_Key", false);
		return data;
	}

	public static void setHistoryClearEnabled(Context context, Boolean data) {
		prefs = context.getSharedPreferences("History_Clear_Name", 0);
		editor = prefs.edit();    
		editor.putBoolean("History_Clear_Key", data);
		editor.commit();
	}

	public static Boolean isRemainingEnabled(Context context){
		SharedPreferences prefs =
				context.getSharedPreferences("Remaining_Name", 0);
		// The key is spelled "Ramaining_Key" here and in the setter. Both must keep the same
		// spelling, or stored values stop being found.
		Boolean data = prefs.getBoolean("Ramaining_Key", false);
		return data;
	}

	public static void setRemainingEnabled(Context context, Boolean data) {
		prefs = context.getSharedPreferences("Remaining_Name", 0);
		editor = prefs.edit();    
		editor.putBoolean("Ramaining_Key", data);
		editor.commit();
	}

	public static Boolean isIncognitoEnabled(Context context){
		SharedPreferences prefs =
				context.getSharedPreferences("Incognito_Mode", 0);
		Boolean data = prefs.getBoolean("IncognitoKey", false);
		return data;
	}

	public static void setIncognitoEnabled(Context context, Boolean data) {
		prefs = context.getSharedPreferences("Incognito_Mode", 0);
		editor = prefs.edit();    
		editor.putBoolean("IncognitoKey", data);
		editor.commit();
	}

	public static int getNightModeTransparency(Context context){
		SharedPreferences prefs =
				context.getSharedPreferences("Night_Mode_Transparency", 0);
		int defaultTransparency = 50;
		int nightModeTransparency = prefs.getInt("Transparency_Key", defaultTransparency);
		return nightModeTransparency;
	}

	/**
	 * The table holds 101 ARGB strings, indices 0 to 100, all black with a non-decreasing alpha.
	 * Entries from index 51 to 90 appear in pairs, so neighbouring indices there share a colour.
	 */
	public static String[] transparencyColors =
		{
			"#00000000","#03000000","#05000000","#08000000","#0A000000","#0D000000","#0F000000","#12000000","#14000000",
			"#17000000","#1A000000","#1C000000","#1F000000","#21000000","#24000000","#26000000","#29000000","#2B000000",
			"#2E000000","#30000000","#33000000","#36000000","#38000000","#3B000000","#3D000000","#40000000","#42000000",
			"#45000000","#47000000","#4A000000","#4D000000","#4F000000","#52000000","#54000000","#57000000","#59000000",
			"#5C000000","#5E000000","#61000000","#63000000","#66000000","#69000000","#6B000000","#6E000000","#70000000",
			"#73000000","#75000000","#78000000","#7A000000","#7D000000","#80000000",
			"#82000000", "#82000000",
			"#85000000", "#85000000",
			"#87000000", "#87000000",
			"#8A000000", "#8A000000",
			"#8C000000", "#8C000000",
			"#8F000000", "#8F000000",
			"#91000000", "#91000000",
			"#94000000", "#94000000",
			"#96000000", "#96000000",
			"#99000000", "#99000000",
			"#9C000000", "#9C000000",
			"#9E000000", "#9E000000",
			"#A1000000", "#A1000000",
			"#A3000000", "#A3000000",
			"#A6000000", "#A6000000",
			"#A8000000", "#A8000000",
			"#AB000000", "#AB000000",
			"#AD000000", "#AD000000",
			"#B0000000", "#B0000000",
			"#B3000000", "#B3000000",
			"#B5000000","#B8000000","#BA000000","#BD000000","#BF000000","#C2000000",
			"#C4000000","#C7000000","#C9000000","#CC000000"  
		};

	// Get Typeface
	public static Typeface loadAppTypeface(Context context) {
		// A new Typeface is built from the asset on every call, and nothing is cached.
		return Typeface.createFromAsset(context.getAssets(), "tf.ttf");
	}

}
