package com.jalreza.android.schedule;

/**
 * Values shared by the views, the database code and the exports.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * Colour of the built-in "Calendars" category (Google events), also the fallback for an
	 * unknown category and the first colour of the colour dialogs. Full alpha, 0xFFrrggbb.
	 */
	public static int CALENDARS_CATEGORY_COLOR = 0xFF4A86E8;

	/**
	 * Colours of the default categories, paired by index with R.array.categories_names, so this
	 * must hold at least as many entries as that array.
	 */
	public static int[] CATEGORIES_COLORS = new int[] {
		0xFFE53935, // red
		0xFF43A047, // green
		0xFFFB8C00, // orange
		0xFF8E24AA, // purple
		0xFF00ACC1, // cyan
		0xFFFDD835, // yellow
		0xFF6D4C41, // brown
		0xFFD81B60, // pink
		0xFF3949AB, // indigo
		0xFF7CB342, // light green
		0xFF757575, // grey
		0xFF00897B  // teal
	};

	/**
	 * Latin month names for the PDF export, indexed by Calendar.MONTH; used where the PDF font
	 * lacks the locale's letters.
	 */
	public static String[] EXPORT_DATA_MONTHS = new String[] {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
	};

	/**
	 * Placeholders in assets/help/help-N.html, replaced in this order by R.string.spa_help_0..17.
	 */
	public static String[] HELP_STRING_SOURCES = helpTokens("%HELP_", 18);

	/**
	 * Placeholders in assets/help/tablet_help-N.html, replaced in this order by
	 * R.string.spa_tablet_help_0..30.
	 */
	public static String[] TABLET_HELP_STRING_SOURCES = helpTokens("%TABLET_HELP_", 31);

	/**
	 * The closing '%' keeps a token such as %HELP_1% from matching inside %HELP_10%.
	 */
	private static String[] helpTokens(String prefix, int count) {
		String[] tokens = new String[count];
		for (int i = 0; i < count; i++) {
			tokens[i] = prefix + i + "%";
		}
		return tokens;
	}
}
