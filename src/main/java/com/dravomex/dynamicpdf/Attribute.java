package com.dravomex.dynamicpdf;

/** 
 * An enumeration of attribute.
 * @see AttributeOwner
 */
public class Attribute extends Enums
{
	public static final int VAR_O = 0;
	public static final int VAR_WRITINGMODE = 101;
	public static final int VAR_BORDERCOLOR = 102;
	public static final int VAR_BORDERTHICKNESS = 103;
	public static final int VAR_COLOR = 104;
	public static final int VAR_STARTINDENT = 105;
	public static final int VAR_ENDINDENT = 106;
	public static final int VAR_TEXTINDENT = 107;
	public static final int VAR_TEXTALIGN = 108;
	public static final int VAR_BLOCKALIGN = 109;
	public static final int VAR_INLINEALIGN = 110;
	public static final int VAR_TBORDERSTYLE = 111;
	public static final int VAR_TPADDING = 112;
	public static final int VAR_LINEHEIGHT = 113;
	public static final int VAR_TEXTDECORATIONCOLOR = 114;
	public static final int VAR_TEXTDECORATIONTHICKNESS = 115;
	public static final int VAR_GLYPHORIENTATIONVERTICAL = 116;
	public static final int VAR_RUBYALIGN = 117;
	public static final int VAR_RUBYPOSITION = 118;
	public static final int VAR_ROLE = 119;
	public static final int VAR_CHECKED = 120;
	public static final int VAR_DESC = 121;
	public static final int VAR_LISTNUMBERING = 122;
	public static final int VAR_ROWSPAN = 123;
	public static final int VAR_COLSPAN = 124;
	public static final int VAR_HEADERS = 125;
	public static final int VAR_SCOPE = 126;
	public static final int VAR_SUMMARY = 127;
	public static final int VAR_PLACEMENT = 201;
	public static final int VAR_BACKGROUNDCOLOR = 202;
	public static final int VAR_BORDERSTYLE = 203;
	public static final int VAR_PADDING = 204;
	public static final int VAR_SPACEBEFORE = 205;
	public static final int VAR_SPACEAFTER = 206;
	public static final int VAR_BBOX = 207;
	public static final int VAR_WIDTH = 208;
	public static final int VAR_HEIGHT = 209;
	public static final int VAR_BASELINESHIFT = 210;
	public static final int VAR_TEXTDECORATIONTYPE = 211;
	public static final int VAR_COLUMNCOUNT = 212;
	public static final int VAR_COLUMNWIDTHS = 213;
	public static final int VAR_COLUMNGAP = 214;
	/** @exclude
	 */
	public static final int VAR_VARIABLE_BBOX = 300;
	private static String[] strings =
		{
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
			decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
		};
	/** A new attribute instance with a value of 0. */
	public static final Attribute O = new Attribute(0);
	/** A new attribute instance with a value of 101. */
	public static final Attribute WRITINGMODE = new Attribute(101);
	/** A new attribute instance with a value of 102. */
	public static final Attribute BORDERCOLOR = new Attribute(102);
	/** A new attribute instance with a value of 103. */
	public static final Attribute BORDERTHICKNESS = new Attribute(103);
	/** A new attribute instance with a value of 104. */
	public static final Attribute COLOR = new Attribute(104);
	/** A new attribute instance with a value of 105. */
	public static final Attribute STARTINDENT = new Attribute(105);
	/** A new attribute instance with a value of 106. */
	public static final Attribute ENDINDENT = new Attribute(106);
	/** A new attribute instance with a value of 107. */
	public static final Attribute TEXTINDENT = new Attribute(107);
	/** A new attribute instance with a value of 108. */
	public static final Attribute TEXTALIGN = new Attribute(108);
	/** A new attribute instance with a value of 109. */
	public static final Attribute BLOCKALIGN = new Attribute(109);
	/** A new attribute instance with a value of 110. */
	public static final Attribute INLINEALIGN = new Attribute(110);
	/** A new attribute instance with a value of 111. */
	public static final Attribute TBORDERSTYLE = new Attribute(111);
	/** A new attribute instance with a value of 112. */
	public static final Attribute TPADDING = new Attribute(112);
	/** A new attribute instance with a value of 113. */
	public static final Attribute LINEHEIGHT = new Attribute(113);
	/** A new attribute instance with a value of 114. */
	public static final Attribute TEXTDECORATIONCOLOR = new Attribute(114);
	/** A new attribute instance with a value of 115. */
	public static final Attribute TEXTDECORATIONTHICKNESS = new Attribute(115);
	/** A new attribute instance with a value of 116. */
	public static final Attribute GLYPHORIENTATIONVERTICAL = new Attribute(116);
	/** A new attribute instance with a value of 117. */
	public static final Attribute RUBYALIGN = new Attribute(117);
	/** A new attribute instance with a value of 118. */
	public static final Attribute RUBYPOSITION = new Attribute(118);
	/** A new attribute instance with a value of 119. */
	public static final Attribute ROLE = new Attribute(119);
	/** A new attribute instance with a value of 120. */
	public static final Attribute CHECKED = new Attribute(120);
	/** A new attribute instance with a value of 121. */
	public static final Attribute DESC = new Attribute(121);
	/** A new attribute instance with a value of 122. */
	public static final Attribute LISTNUMBERING = new Attribute(122);
	/** A new attribute instance with a value of 123. */
	public static final Attribute ROWSPAN = new Attribute(123);
	/** A new attribute instance with a value of 124. */
	public static final Attribute COLSPAN = new Attribute(124);
	/** A new attribute instance with a value of 125. */
	public static final Attribute HEADERS = new Attribute(125);
	/** A new attribute instance with a value of 126. */
	public static final Attribute SCOPE = new Attribute(126);
	/** A new attribute instance with a value of 127. */
	public static final Attribute SUMMARY = new Attribute(127);
	/** A new attribute instance with a value of 201. */
	public static final Attribute PLACEMENT = new Attribute(201);
	/** A new attribute instance with a value of 202. */
	public static final Attribute BACKGROUNDCOLOR = new Attribute(202);
	/** A new attribute instance with a value of 203. */
	public static final Attribute BORDERSTYLE = new Attribute(203);
	/** A new attribute instance with a value of 204. */
	public static final Attribute PADDING = new Attribute(204);
	/** A new attribute instance with a value of 205. */
	public static final Attribute SPACEBEFORE = new Attribute(205);
	/** A new attribute instance with a value of 206. */
	public static final Attribute SPACEAFTER = new Attribute(206);
	/** A new attribute instance with a value of 207. */
	public static final Attribute BBOX = new Attribute(207);
	/** A new attribute instance with a value of 208. */
	public static final Attribute WIDTH = new Attribute(208);
	/** A new attribute instance with a value of 209. */
	public static final Attribute HEIGHT = new Attribute(209);
	/** A new attribute instance with a value of 210. */
	public static final Attribute BASELINESHIFT = new Attribute(210);
	/** A new attribute instance with a value of 211. */
	public static final Attribute TEXTDECORATIONTYPE = new Attribute(211);
	/** A new attribute instance with a value of 212. */
	public static final Attribute COLUMNCOUNT = new Attribute(212);
	/** A new attribute instance with a value of 213. */
	public static final Attribute COLUMNWIDTHS = new Attribute(213);
	/** A new attribute instance with a value of 214. */
	public static final Attribute COLUMNGAP = new Attribute(214);
	/** @exclude
	 */
	public static final Attribute VARIABLE_BBOX = new Attribute(300);

	private Attribute(int value)
	{
		super(value);
	}

	/**
	 * Gets the name of the attribute.
	 * @return String A string representing the object.
	 */
	@Override
	public String getName()
	{
		switch (this.getValue())
		{
			case VAR_O :
				return "";
			case VAR_COLOR :
				return strings[18];
			case VAR_STARTINDENT :
				return strings[8];
			case VAR_ENDINDENT :
				return strings[36];
			case VAR_TEXTINDENT :
				return strings[15];
			case VAR_TEXTALIGN :
				return strings[6];
			case VAR_BLOCKALIGN :
				return strings[38];
			case VAR_INLINEALIGN :
				return strings[22];
			case VAR_TBORDERSTYLE :
				return strings[24];
			case VAR_TPADDING :
				return strings[34];
			case VAR_LINEHEIGHT :
				return strings[37];
			case VAR_TEXTDECORATIONCOLOR :
				return strings[19];
			case VAR_TEXTDECORATIONTHICKNESS :
				return strings[5];
			case VAR_GLYPHORIENTATIONVERTICAL :
				return strings[30];
			case VAR_RUBYALIGN :
				return strings[31];
			case VAR_RUBYPOSITION :
				return strings[16];
			case VAR_ROLE :
				return strings[11];
			case VAR_CHECKED :
				return strings[23];
			case VAR_DESC :
				return strings[28];
			case VAR_LISTNUMBERING :
				return strings[3];
			case VAR_BORDERCOLOR :
				return strings[33];
			case VAR_BORDERSTYLE :
				return strings[10];
			case VAR_PADDING :
				return strings[35];
			case VAR_SPACEBEFORE :
				return strings[32];
			case VAR_SPACEAFTER :
				return strings[1];
			case VAR_BASELINESHIFT :
				return strings[4];
			case VAR_TEXTDECORATIONTYPE :
				return strings[9];
			case VAR_WIDTH :
				return strings[2];
			case VAR_HEIGHT :
				return strings[25];
			case VAR_COLSPAN :
				return strings[14];
			case VAR_ROWSPAN :
				return strings[39];
			case VAR_WRITINGMODE :
				return strings[12];
			case VAR_BACKGROUNDCOLOR :
				return strings[17];
			case VAR_HEADERS :
				return strings[27];
			case VAR_PLACEMENT :
				return strings[26];
			case VAR_SCOPE :
				return strings[13];
			case VAR_SUMMARY :
				return strings[21];
			case VAR_COLUMNWIDTHS :
				return strings[0];
			case VAR_COLUMNCOUNT :
				return strings[29];
			case VAR_BORDERTHICKNESS :
				return strings[7];
			case VAR_COLUMNGAP :
				return strings[20];
			case VAR_BBOX :
				return strings[40];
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
					chrArr[i] ^= 17;
					break;
				case 1 :
					chrArr[i] ^= 53;
					break;
				case 2 :
					chrArr[i] ^= 96;
					break;
				case 3 :
					chrArr[i] ^= 26;
					break;
				default :
					chrArr[i] ^= 71;
					break;
			}
		}
		return new String(chrArr).intern();
	}

	private static char[] toChars(String s)
	{
		char[] chrArr = s.toCharArray();
		if (chrArr.length < 2)
			chrArr[0] ^= 0x47;
		return chrArr;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (!(obj instanceof Attribute)) ? false : ((Attribute)obj).getValue() == getValue();
	}
}
