package com.dravomex.dynamicpdf;

/** 
 * An enumeration of attribute owner.
 * @see Attribute
 */
public class AttributeOwner extends Enums
{
	public static final int VAR_LAYOUT = 0;
	public static final int VAR_LIST = 1;
	public static final int VAR_PRINTFIELD = 2;
	public static final int VAR_TABLE = 3;
	public static final int VAR_XML_1_00 = 4;
	public static final int VAR_HTML_3_20 = 5;
	public static final int VAR_HTML_4_01 = 6;
	public static final int VAR_OEB_1_00 = 7;
	public static final int VAR_RTF_1_05 = 8;
	public static final int VAR_CSS_1_00 = 9;
	public static final int VAR_CSS_2_00 = 10;
	public static final int VAR_USERPROPERTIES = 11;
	private static String[] strings =
		{
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
		};
	/** A new attribute owner instance with a value of 0. */
	public static final AttributeOwner LAYOUT = new AttributeOwner(VAR_LAYOUT);
	/** A new attribute owner instance with a value of 1. */
	public static final AttributeOwner LIST = new AttributeOwner(VAR_LIST);
	/** A new attribute owner instance with a value of 2. */
	public static final AttributeOwner PRINTFIELD = new AttributeOwner(VAR_PRINTFIELD);
	/** A new attribute owner instance with a value of 3. */
	public static final AttributeOwner TABLE = new AttributeOwner(VAR_TABLE);
	/** A new attribute owner instance with a value of 4. */
	public static final AttributeOwner XML_1_00 = new AttributeOwner(VAR_XML_1_00);
	/** A new attribute owner instance with a value of 5. */
	public static final AttributeOwner HTML_3_20 = new AttributeOwner(VAR_HTML_3_20);
	/** A new attribute owner instance with a value of 6. */
	public static final AttributeOwner HTML_4_01 = new AttributeOwner(VAR_HTML_4_01);
	/** A new attribute owner instance with a value of 7. */
	public static final AttributeOwner OEB_1_00 = new AttributeOwner(VAR_OEB_1_00);
	/** A new attribute owner instance with a value of 8. */
	public static final AttributeOwner RTF_1_05 = new AttributeOwner(VAR_RTF_1_05);
	/** A new attribute owner instance with a value of 9. */
	public static final AttributeOwner CSS_1_00 = new AttributeOwner(VAR_CSS_1_00);
	/** A new attribute owner instance with a value of 10. */
	public static final AttributeOwner CSS_2_00 = new AttributeOwner(VAR_CSS_2_00);
	/** A new attribute owner instance with a value of 11. */
	public static final AttributeOwner USERPROPERTIES = new AttributeOwner(VAR_USERPROPERTIES);

	// private constructor
	private AttributeOwner(int value)
	{
		super(value);
	}

	/**
	 * Gets the name of the attribute owner.
	 * @return String A string representing the object.
	 */
	@Override
	public String getName()
	{
		switch (this.getValue())
		{
			case VAR_LAYOUT :
				return strings[7];
			case VAR_LIST :
				return strings[1];
			case VAR_PRINTFIELD :
				return strings[2];
			case VAR_TABLE :
				return strings[0];
			case VAR_XML_1_00 :
				return strings[8];
			case VAR_HTML_3_20 :
				return strings[11];
			case VAR_HTML_4_01 :
				return strings[5];
			case VAR_OEB_1_00 :
				return strings[3];
			case VAR_RTF_1_05 :
				return strings[6];
			case VAR_CSS_1_00 :
				return strings[10];
			case VAR_CSS_2_00 :
				return strings[9];
			case VAR_USERPROPERTIES :
				return strings[4];
			default :
				return String.valueOf(this.getValue());
		}
	}

	/**
	 * Returns a String that represents the current Object.
	 * @return A String that represents the current Object.
	 */
	@Override
	public String toString()
	{
		return getName();
	}
	private static String decrypt(char[] chrArr)
	{
		for (int i = 0, len = chrArr.length; i < len; i++)
		{
			switch (i % 5)
			{
				case 0 :
					chrArr[i] ^= 'w';
					break;
				case 1 :
					chrArr[i] ^= ':';
					break;
				case 2 :
					chrArr[i] ^= 13;
					break;
				case 3 :
					chrArr[i] ^= 56;
					break;
				default :
					chrArr[i] ^= 12;
					break;
			}
		}
		return new String(chrArr).intern();
	}

	private static char[] toChars(String s)
	{
		char[] chrArr = s.toCharArray();
		if (chrArr.length < 2)
			chrArr[0] ^= 0xc;
		return chrArr;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (!(obj instanceof AttributeOwner)) ? false : ((AttributeOwner)obj).getValue() == getValue();
	}
}
