/*
 * Draws an EAN-13 bar code using helpers from UpcBase. drawBarCode accepts 12 or 13 characters and
 * appends a computed check digit when only 12 are given. It then moves one shared FloatRef cursor
 * through the start guard, six left digits, the centre guard, six right digits and the end guard.
 * The first digit gets no bars of its own and instead sets the odd/even mix of digits 2 to 6.
 * After the bars, drawDigits writes all 13 characters as text.
 */
package com.dravomex.dynamicpdf.pageelements.barcoding;

import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.FloatRef;
import com.dravomex.dynamicpdf.Tag;
import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * Defines attributes for the European article numbering system.
 */
public class Ean13 extends UpcBase
{
	/**
	 * Message for the exception drawBarCode throws on a bad length; it is built once at class
	 * load.
	 */
	private static String invalidValueMessage=decrypt(toXorChars(""));

    private static String decrypt(char[] str)
    {
      int strLength = str.length;
      for (int i = 0; i < strLength; i++)
      {
        switch (i % 5)
        {
          case 0:
            str[i] = (char)(str[i] ^ 0x45);
            break;
          case 1:
            str[i] = (char)(str[i] ^ 0x6B);
            break;
          case 2:
            str[i] = (char)(str[i] ^ 0x64);
            break;
          case 3:
            str[i] = (char)(str[i] ^ 0x63);
            break;
          default:
            str[i] = (char)(str[i] ^ 0x11);
        }
      }
      return new String(str).intern();
    }
    private static char[] toXorChars(String s)
    {
      char[] result = s.toCharArray();
      if (result.length < 2)
      {
        result[0] = (char)(result[0] ^ 0x11);
      }
      return result;
    }

	/**
	 * Constructs an Ean13 instance.
	 * @param value The bar code value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 */
	public Ean13(String value, float x, float y)
	{
		// No check is made here: the length is tested only in drawBarCode, so a bad value fails
		// when it is drawn.
		super(value, x, y);
	}


	/**
	 * Constructs an Ean13 instance.
	 * @param value The bar code value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 * @param xDimension Width of the narrowest bar defined in points.
	 */
	public Ean13(String value, float x, float y, float xDimension)
	{
		super(value, x, y, xDimension);
	}


	/**
	 * Writes the check digit into the last slot, which is never read. The other digits are
	 * weighted 1, 3, 1, 3 and so on from the left, and the result is 58 minus (sum mod 10). For
	 * 590123412345 the sum is 83, and 58 - 3 = 55, which is '7'. A sum ending in 0 gives 58, which
	 * is reset to '0'.
	 */
	private void computeCheckDigit(char[] chars)
	{
		int sum = 0;
		for(int i=0; i<chars.length - 1; i++)
		{
			if(i % 2 == 0)
			{
				sum += chars[i] - 48;
			}
			else
			{
				sum += (chars[i] - 48) * 3;
			}
		}
		chars[chars.length-1] = (char)(58 - (sum % 10));
		if(chars[chars.length - 1] == 58)
		{
			chars[chars.length - 1] = 48;
		}
	}
	/**
	 * Writes the text in three runs. The first digit goes at getX() at three quarters of the font
	 * size, to the left of the bars. Digits 1 to 6 start 11 modules in, and digits 7 to 12 start a
	 * further 46 modules on.
	 */
	private void drawDigits(PageWriter pageWriter, char[] chars, float fontSize)
	{
		pageWriter.setTextMode();
		float textY = computeTextY();
		float textX=getX();
		pageWriter.setFont(Font.getCourierBold(), fontSize * .75f);
		pageWriter.write_Tm(textX, textY);
		pageWriter.write_Tj_(chars, 0, 1, false);
		textX += (float)11 * getXDimension();
		pageWriter.setFont(Font.getCourierBold(), fontSize);
		pageWriter.write_Tm(textX, textY);
		pageWriter.write_Tj_(chars, 1, 6, false);
		textX += (float)46 * getXDimension();
		pageWriter.write_Tm(textX, textY);
		pageWriter.write_Tj_(chars, 7, 6, false);
	}
	// Parities of the digits 2 to 6, selected by the first digit.
	private Parity[] getBarPatterns()
	{
		Parity[] barPatterns = null;
		// The first character mod 16 maps '0' to '9' (48 to 57) onto 0 to 9. For example, '4' is
		// 52, and 52 % 16 = 4, which gives EVEN, ODD, ODD, EVEN, EVEN. Any other character falls
		// to the default, all ODD, the same as '0'.
		char firstChar = (char)(getValue().charAt(0) % 16);
		switch(firstChar)
		{
			case 0:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.ODD;
				barPatterns[1] = Parity.ODD;
				barPatterns[2] = Parity.ODD;
				barPatterns[3] = Parity.ODD;
				barPatterns[4] = Parity.ODD;
				break;
			case 1:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.ODD;
				barPatterns[1] = Parity.EVEN;
				barPatterns[2] = Parity.ODD;
				barPatterns[3] = Parity.EVEN;
				barPatterns[4] = Parity.EVEN;
				break;
			case 2:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.ODD;
				barPatterns[1] = Parity.EVEN;
				barPatterns[2] = Parity.EVEN;
				barPatterns[3] = Parity.ODD;
				barPatterns[4] = Parity.EVEN;
				break;
			case 3:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.ODD;
				barPatterns[1] = Parity.EVEN;
				barPatterns[2] = Parity.EVEN;
				barPatterns[3] = Parity.EVEN;
				barPatterns[4] = Parity.ODD;
				break;
			case 4:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.EVEN;
				barPatterns[1] = Parity.ODD;
				barPatterns[2] = Parity.ODD;
				barPatterns[3] = Parity.EVEN;
				barPatterns[4] = Parity.EVEN;
				break;
			case 5:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.EVEN;
				barPatterns[1] = Parity.EVEN;
				barPatterns[2] = Parity.ODD;
				barPatterns[3] = Parity.ODD;
				barPatterns[4] = Parity.EVEN;
				break;
			case 6:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.EVEN;
				barPatterns[1] = Parity.EVEN;
				barPatterns[2] = Parity.EVEN;
				barPatterns[3] = Parity.ODD;
				barPatterns[4] = Parity.ODD;
				break;
			case 7:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.EVEN;
				barPatterns[1] = Parity.ODD;
				barPatterns[2] = Parity.EVEN;
				barPatterns[3] = Parity.ODD;
				barPatterns[4] = Parity.EVEN;
				break;
			case 8:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.EVEN;
				barPatterns[1] = Parity.ODD;
				barPatterns[2] = Parity.EVEN;
				barPatterns[3] = Parity.EVEN;
				barPatterns[4] = Parity.ODD;
				break;
			case 9:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.EVEN;
				barPatterns[1] = Parity.EVEN;
				barPatterns[2] = Parity.ODD;
				barPatterns[3] = Parity.EVEN;
				barPatterns[4] = Parity.ODD;
				break;
			default:
				barPatterns = new Parity[5];
				barPatterns[0] = Parity.ODD;
				barPatterns[1] = Parity.ODD;
				barPatterns[2] = Parity.ODD;
				barPatterns[3] = Parity.ODD;
				barPatterns[4] = Parity.ODD;
				break;
		}
		return barPatterns;
	}
	protected void drawBarCode(PageWriter pageWriter)
	{
		if(getValue().length() < 12 || getValue().length() > 13)
		{
			throw new InvalidValueBarCodeException(invalidValueMessage);
		}
		pageWriter.setGraphicsMode();
		// The tag is opened before the colour and text defaults are set, and it is flushed at the
		// end after the writer returns to graphics mode.
		if(pageWriter.getDocument().getTag()!= null)
		{
			super.openTag(pageWriter);
		}
		pageWriter.setFillColor(getColor());
		pageWriter.setTextDefaults();
		char[] chars = null;
		// A 12-character value is copied into a 13-slot array whose last slot receives the
		// computed check digit. A 13-character value is drawn with its last digit as given.
		if(getValue().length() == 12)
		{
			chars = new char[getValue().length() + 1];
			System.arraycopy(getValue().toCharArray(), 0, chars, 0, getValue().toCharArray().length);
			computeCheckDigit(chars);
		}
		else
		{
			chars = getValue().toCharArray();
		}
		// The bars start 8 modules right of getX(), which leaves room for the first digit's text;
		// each draw and skip call advances this cursor.
		FloatRef textPosition = new FloatRef(getX() + ((float)8 * getXDimension()));
		float fontSize = computeFontSize();
		float barHeight = computeBarHeight();
		float extendedBarHeight = computeGuardBarHeight();
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		// chars[0] is never drawn as bars. Digit 1 is always odd parity, and digits 2 to 6 follow
		// getBarPatterns.
		drawOddParityDigit(pageWriter, chars[1], textPosition, barHeight);
		int ndx;
		Parity[] barPatterns = getBarPatterns();
		for(ndx = 2; ndx < 7; ndx++)
		{
			// A parity whose value is 0 selects the even pattern; ndx - 2 maps digits 2 to 6 onto
			// slots 0 to 4.
			if(barPatterns[ndx - 2].getValue() == 0)
			{
				drawEvenParityDigit(pageWriter, chars[ndx], textPosition, barHeight);
			}
			else
			{
				drawOddParityDigit(pageWriter, chars[ndx], textPosition, barHeight);
			}
		}
		// Centre guard: gap, bar, gap, bar, gap.
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		for(ndx = 7; ndx < 13; ndx++)
		{
			drawRightDigit(pageWriter, chars[ndx], textPosition, barHeight);
		}
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		// Issued once, after the last bar and before drawDigits switches to text mode.
		pageWriter.write_f();
		drawDigits(pageWriter, chars, fontSize);
		if(pageWriter.getDocument().getTag() != null)
		{
			pageWriter.setGraphicsMode();
			Tag.flush(pageWriter);
		}
	}
	/**
	 * Retrieves the symbol width of the bar code symbol.
	 */
	public float getSymbolWidth()
	{
		// 103 modules: the 8 modules before the bars plus the 95 of an EAN-13 symbol.
		return getXDimension() * 103f;
	}
}
