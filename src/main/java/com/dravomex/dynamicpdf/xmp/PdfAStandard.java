/*
 * Defines a closed set of two PDF/A conformance levels as shared instances built on the Enums
 * base, each carrying an int code. Instances compare equal by that code. Their name and text form
 * come from one shared string, which is computed once when the class loads.
 */
package com.dravomex.dynamicpdf.xmp;

import com.dravomex.dynamicpdf.Enums;

public final class PdfAStandard extends Enums {

	/**
	 * PDF/A-1a conformance standard
	 */
	public final static int VAR_PDF_A_1a_2005 = 0;

	/**
	 * PDF/A-1b conformance standard
	 */
	public final static int VAR_PDF_A_1b_2005 = 1;

	/**
	 * Computed once at class load by passing the result of prepareKey to decode; both conformance
	 * levels report this same value from getName.
	 */
	private static String standardName = decode(prepareKey(""));

	private PdfAStandard(int value) {
		super(value);
	}

	/**
	 * PDF/A-1a conformance standard
	 */
	public static final PdfAStandard PDF_A_1a_2005 = new PdfAStandard(VAR_PDF_A_1a_2005);

	/**
	 * PDF/A-1b conformance standard
	 */
	public static final PdfAStandard PDF_A_1b_2005 = new PdfAStandard(VAR_PDF_A_1b_2005);

	/**
	 * Rewrites the array in place, XOR-ing each char with one of five fixed values chosen by its
	 * index modulo 5, so indexes 0 and 5 use the same value; the result is interned so equal
	 * strings share one instance.
	 */
	private static String decode(char[] a) {
		int len = a.length;
		for (int i = 0; len > i; i++){
			char c = a[i];
			int p = 0;
			switch(i%5) {
			case 0:
				p = 0x016;
				break;
			case 1:
				p = 0x02C;
				break;
			case 2:
				p = 0x037;
				break;
			case 3:
				p = 0x05B;
				break;
			default:
				p = 0x06D;
				break;
			}
			a[i] = (char)(c ^ p);
		}
		return new String(a).intern();
	}

    private static char[] prepareKey(String k) {
        char[] keys = k.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x06D);
        }
        return keys;
    }

	@Override
	public boolean equals(Object arg0) {
		if (arg0 instanceof PdfAStandard) {
			PdfAStandard ift = (PdfAStandard) arg0;
			return ift.getValue() == getValue();
		}
		return false;
	}

	@Override
	public String getName() {
		String retVal = null;
		// Known codes return the shared name, and any other code falls back to its digits, so a
		// value of 7 would give "7".
		switch (this.getValue()) {

		case VAR_PDF_A_1a_2005:
			retVal = standardName;
			break;

		case VAR_PDF_A_1b_2005:
			retVal = standardName;
			break;

		default:
			retVal = String.valueOf(getValue());
			break;

		}
		return retVal;
	}

	@Override
	public String toString() {
		return getName();
	}

}
