/**
 * Per-glyph width tables, 51 entries each, indexed in the same order across all seven tables; a
 * new glyph must be added to every table at the same index.
 */
class Define {
	/**
	 * Fonts 7, 6, 5 and 10 hold identical values, so changing one alone makes those tables differ.
	 */
	static final byte[] font7Widths = {
		7,7,7,7,6,6,7,7,3,
		4,7,6,9,7,7,7,7,7,
		7,7,7,7,7,9,7,7,7,
		5,5,4,4,3,3,3,7,7,
		7,7,7,7,7,7,7,5,6,
		6,3,3,3,6,4,4
	};

	static final byte[] font6Widths = {
		7,7,7,7,6,6,7,7,3,
		4,7,6,9,7,7,7,7,7,
		7,7,7,7,7,9,7,7,7,
		5,5,4,4,3,3,3,7,7,
		7,7,7,7,7,7,7,5,6,
		6,3,3,3,6,4,4
	};

	static final byte[] font5Widths = {
		7,7,7,7,6,6,7,7,3,
		4,7,6,9,7,7,7,7,7,
		7,7,7,7,7,9,7,7,7,
		5,5,4,4,3,3,3,7,7,
		7,7,7,7,7,7,7,5,6,
		6,3,3,3,6,4,4
	};

	/**
	 * Fonts 4 and 8 hold identical values and are wider than font 7, with 11 at the two widest
	 * slots instead of 9.
	 */
	static final byte[] font4Widths = {
		7,7,7,7,7,7,7,7,3,
		7,7,7,11,7,7,7,7,7,
		7,7,7,7,7,11,7,7,7,
		7,7,5,5,3,3,3,7,7,
		7,7,7,7,7,7,7,7,7,
		7,3,3,3,6,5,5
	};

	static final byte[] font10Widths = {
		7,7,7,7,6,6,7,7,3,
		4,7,6,9,7,7,7,7,7,
		7,7,7,7,7,9,7,7,7,
		5,5,4,4,3,3,3,7,7,
		7,7,7,7,7,7,7,5,6,
		6,3,3,3,6,4,4
	};

	/**
	 * Font 9 has the largest widths, running up to 13.
	 */
	static final byte[] font9Widths = {
		11,9,9,10,9,8,10,10,5,
		6,11,9,12,10,10,10,8,10,
		10,8,9,11,10,13,11,10,9,
		8,8,4,4,3,3,5,7,7,
		7,7,7,7,7,7,7,5,6,
		6,4,3,4,8,5,5
	};

	static final byte[] font8Widths = {
		7,7,7,7,7,7,7,7,3,
		7,7,7,11,7,7,7,7,7,
		7,7,7,7,7,11,7,7,7,
		7,7,5,5,3,3,3,7,7,
		7,7,7,7,7,7,7,7,7,
		7,3,3,3,6,5,5
	};

	public static boolean TEXT_OUTLINE = true;
}
