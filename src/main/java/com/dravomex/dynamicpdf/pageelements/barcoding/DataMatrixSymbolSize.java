/*
 * Enumerates Data Matrix symbol sizes as integer codes wrapped in instances of a base type. AUTO
 * is 0, the square sizes are 1 to 24 in ascending order, and the rectangular sizes are 25 to 30.
 * Each VAR_ constant holds the same integer as the instance with the matching name, so either form
 * can be used when comparing codes. getName, and toString through it, turns a code into one of 31
 * strings in names by way of a fixed code-to-slot table. names is filled once at class load by
 * passing each literal through toXorChars and then decrypt.
 */
package com.dravomex.dynamicpdf.pageelements.barcoding;

import com.dravomex.dynamicpdf.Enums;

/**
 * Defines the different symbol sizes of a Data Matrix barcode.
 */
public final class DataMatrixSymbolSize extends Enums
{
	/**
	 * Raw integer codes. Each one equals the value given to the like-named instance below; for
	 * example, VAR_R96XC96 is 20 and R96xC96 is built with 0x14, which is also 20.
	 */
	public static final int VAR_AUTO = 0;
	public static final int VAR_R104XC104 = 21;
	public static final int VAR_R10XC10 = 1;
	public static final int VAR_R120XC120 = 22;
	public static final int VAR_R12XC12 = 2;
	public static final int VAR_R12XC26 = 27;
	public static final int VAR_R12XC36 = 28;
	public static final int VAR_R132XC132 = 23;
	public static final int VAR_R144XC144 = 24;
	public static final int VAR_R14XC14 = 3;
	public static final int VAR_R16XC16 = 4;
	public static final int VAR_R16XC36 = 29;
	public static final int VAR_R16XC48 = 30;
	public static final int VAR_R18XC18 = 5;
	public static final int VAR_R20XC20 = 6;
	public static final int VAR_R22XC22 = 7;
	public static final int VAR_R24XC24 = 8;
	public static final int VAR_R26XC26 = 9;
	public static final int VAR_R32XC32 = 10;
	public static final int VAR_R36XC36 = 11;
	public static final int VAR_R40XC40 = 12;
	public static final int VAR_R44XC44 = 13;
	public static final int VAR_R48XC48 = 14;
	public static final int VAR_R52XC52 = 15;
	public static final int VAR_R64XC64 = 16;
	public static final int VAR_R72XC72 = 17;
	public static final int VAR_R80XC80 = 18;
	public static final int VAR_R88XC88 = 19;
	public static final int VAR_R8XC18 = 25;
	public static final int VAR_R8XC32 = 26;
	public static final int VAR_R96XC96 = 20;

	/**
	 * There is one entry for each code from 0 to 30, but the order here is not code order, so
	 * getName maps codes to slots. For example, code 0 reads slot 26 and code 16 reads slot 0.
	 */
	private static String[] names = new String[]{
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
		decrypt(toXorChars(""))
	};

	/// <summary>
	/// Automatic symbol size.
	/// </summary>
	public static final DataMatrixSymbolSize AUTO = new DataMatrixSymbolSize(0);
	/**
	 * Instances are created only here, one per code, and the value passed in is stored by the base
	 * type and read back with getValue.
	 */
	public static final DataMatrixSymbolSize R10xC10 = new DataMatrixSymbolSize(1);
	/// <summary>
	/// 12 x 12.
	/// </summary>
	public static final DataMatrixSymbolSize R12xC12 = new DataMatrixSymbolSize(2);
	public static final DataMatrixSymbolSize R14xC14 = new DataMatrixSymbolSize(3);
	public static final DataMatrixSymbolSize R16xC16 = new DataMatrixSymbolSize(4);
	public static final DataMatrixSymbolSize R18xC18 = new DataMatrixSymbolSize(5);
	public static final DataMatrixSymbolSize R20xC20 = new DataMatrixSymbolSize(6);
	public static final DataMatrixSymbolSize R22xC22 = new DataMatrixSymbolSize(7);
	public static final DataMatrixSymbolSize R24xC24 = new DataMatrixSymbolSize(8);
	public static final DataMatrixSymbolSize R26xC26 = new DataMatrixSymbolSize(9);
	public static final DataMatrixSymbolSize R32xC32 = new DataMatrixSymbolSize(10);
	/// <summary>
	/// 36 x 36.
	/// </summary>
	public static final DataMatrixSymbolSize R36xC36 = new DataMatrixSymbolSize(11);
	public static final DataMatrixSymbolSize R40xC40 = new DataMatrixSymbolSize(12);
	/// <summary>
	/// 44 x 44.
	/// </summary>
	public static final DataMatrixSymbolSize R44xC44 = new DataMatrixSymbolSize(13);
	public static final DataMatrixSymbolSize R48xC48 = new DataMatrixSymbolSize(14);
	public static final DataMatrixSymbolSize R52xC52 = new DataMatrixSymbolSize(15);
	public static final DataMatrixSymbolSize R64xC64 = new DataMatrixSymbolSize(16);
	public static final DataMatrixSymbolSize R72xC72 = new DataMatrixSymbolSize(17);
	public static final DataMatrixSymbolSize R80xC80 = new DataMatrixSymbolSize(18);
	public static final DataMatrixSymbolSize R88xC88 = new DataMatrixSymbolSize(19);
	/**
	 * From here the codes are written in hexadecimal: 0x14 to 0x1E are 20 to 30, matching the VAR_
	 * constants, and codes 25 onward are the non-square sizes.
	 */
	public static final DataMatrixSymbolSize R96xC96 = new DataMatrixSymbolSize(0x00000014);
	public static final DataMatrixSymbolSize R104xC104 = new DataMatrixSymbolSize(0x00000015);
	public static final DataMatrixSymbolSize R120xC120 = new DataMatrixSymbolSize(0x00000016);
	public static final DataMatrixSymbolSize R132xC132 = new DataMatrixSymbolSize(0x00000017);
	public static final DataMatrixSymbolSize R144xC144 = new DataMatrixSymbolSize(0x00000018);
	public static final DataMatrixSymbolSize R8xC18 = new DataMatrixSymbolSize(0x00000019);
	/// <summary>
	/// 8 x 32.
	/// </summary>
	public static final DataMatrixSymbolSize R8xC32 = new DataMatrixSymbolSize(0x0000001A);
	/// <summary>
	/// 12 x 26.
	/// </summary>
	public static final DataMatrixSymbolSize R12xC26 = new DataMatrixSymbolSize(0x0000001B);
	/// <summary>
	/// 12 x 36.
	/// </summary>
	public static final DataMatrixSymbolSize R12xC36 = new DataMatrixSymbolSize(0x0000001C);
	/// <summary>
	/// 16 x 36.
	/// </summary>
	public static final DataMatrixSymbolSize R16xC36 = new DataMatrixSymbolSize(0x0000001D);
	/// <summary>
	/// 16 x 48.
	/// </summary>
	public static final DataMatrixSymbolSize R16xC48 = new DataMatrixSymbolSize(0x0000001E);

	/**
	 * Private, so only this class can create sizes; the value goes unchanged to the base type.
	 */
	private DataMatrixSymbolSize(int value)
	{
		super(value);
	}

    /**
     * Unmasks the chars in place. Each char is XORed with one of five fixed keys picked by its
     * index mod 5, so index 7 uses the key for position 2. The result is interned, so equal
     * strings share one instance.
     */
    private static String decrypt(char[] str)
    {
      int strLength = str.length;
      for (int i = 0; i < strLength; i++)
      {
        switch (i % 5)
        {
          case 0:
            str[i] = (char)(str[i] ^ 0x22);
            break;
          case 1:
            str[i] = (char)(str[i] ^ 0xF);
            break;
          case 2:
            str[i] = (char)(str[i] ^ 0x30);
            break;
          case 3:
            str[i] = (char)(str[i] ^ 0x13);
            break;
          default:
            str[i] = (char)(str[i] ^ 0x1B);
        }
      }
      return new String(str).intern();
    }

    /**
     * Copies the literal into a new array so decrypt can change it in place. A one-character
     * string also has its first char XORed with 0x1B before decrypt applies its own key.
     */
    private static char[] toXorChars(String s)
    {
      char[] result = s.toCharArray();
      if (result.length < 2)
      {
        result[0] = (char)(result[0] ^ 0x1B);
      }
      return result;
    }

	/**
	 * Two sizes are equal when their integer codes match, whichever instances they are. Any other
	 * type, or null, fails the instanceof test and gives false.
	 */
	public boolean equals(Object obj)
	{
		return obj instanceof DataMatrixSymbolSize && ((DataMatrixSymbolSize)obj).getValue()==getValue();
	}

	public String getName()
	{
		String name = null;
		// Each case reads a different slot, so the 31 codes and the 31 slots pair one to one. For
		// example, R64xC64 (16) reads names[0] and R16xC48 (30) reads names[30].
		switch (getValue())
		{
			case 0:
				name = names[26];
				break;
			case 1:
				name = names[4];
				break;
			case 2:
				name = names[21];
				break;
			case 3:
				name = names[15];
				break;
			case 4:
				name = names[16];
				break;
			case 5:
				name = names[20];
				break;
			case 6:
				name = names[7];
				break;
			case 7:
				name = names[5];
				break;
			case 8:
				name = names[3];
				break;
			case 9:
				name = names[23];
				break;
			case 10:
				name = names[14];
				break;
			case 11:
				name = names[1];
				break;
			case 12:
				name = names[11];
				break;
			case 13:
				name = names[9];
				break;
			case 14:
				name = names[13];
				break;
			case 15:
				name = names[27];
				break;
			case 16:
				name = names[0];
				break;
			case 17:
				name = names[25];
				break;
			case 18:
				name = names[10];
				break;
			case 19:
				name = names[8];
				break;
			case 20:
				name = names[29];
				break;
			case 21:
				name = names[17];
				break;
			case 22:
				name = names[19];
				break;
			case 23:
				name = names[24];
				break;
			case 24:
				name = names[28];
				break;
			case 25:
				name = names[2];
				break;
			case 26:
				name = names[18];
				break;
			case 27:
				name = names[22];
				break;
			case 28:
				name = names[6];
				break;
			case 29:
				name = names[12];
				break;
			case 30:
				name = names[30];
				break;
			// A code outside 0 to 30 is returned as its decimal string, e.g. 31 gives "31", never
			// null.
			default:
				name = String.valueOf(getValue());
				break;
		}
		return name;
	}

	public String toString()
	{
		// String conversion, as in concatenation, shows the same text getName picks.
		return getName();
	}
}
