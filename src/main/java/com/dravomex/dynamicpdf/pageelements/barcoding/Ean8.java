package com.dravomex.dynamicpdf.pageelements.barcoding;

import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.FloatRef;
import com.dravomex.dynamicpdf.Tag;
import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * Defines attributes for the European article number 8.
 */
public class Ean8 extends UpcBase
{
	private static String invalidValueMessage=decrypt(toXorChars(""));

    private static String decrypt(char[] str)
    {
      int strLength = str.length;
      for (int i = 0; i < strLength; i++)
      {
        switch (i % 5)
        {
          case 0:
            str[i] = (char)(str[i] ^ 0x43);
            break;
          case 1:
            str[i] = (char)(str[i] ^ 0xC);
            break;
          case 2:
            str[i] = (char)(str[i] ^ 0x2F);
            break;
          case 3:
            str[i] = (char)(str[i] ^ 0x54);
            break;
          default:
            str[i] = (char)(str[i] ^ 0x2F);
        }
      }
      return new String(str).intern();
    }

    private static char[] toXorChars(String s)
    {
      char[] result = s.toCharArray();
      if (result.length < 2)
      {
        result[0] = (char)(result[0] ^ 0x2F);
      }
      return result;
    }


	/**
	 * Constructs an Ean8 instance.
	 * @param value The bar code value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 */
	public Ean8(String value, float x, float y)
	{
		super(value, x, y);
	}


	/**
	 * Constructs an Ean8 instance.
	 * @param value The bar code value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 * @param xDimension Width of the narrowest bar defined in points.
	 */
	public Ean8(String value, float x, float y, float xDimension)
	{
		super(value, x, y, xDimension);
	}


	private void computeCheckDigit(char[] chars)
	{
		int sum = 0;
		for(int i=0; i<chars.length - 1; i++)
		{
			if(i % 2 == 0)
			{
				sum += (chars[i] - 48) * 3;
			}
			else
			{
				sum += chars[i] - 48;
			}
		}
		chars[chars.length-1] = (char)(58 - (sum % 10));
		if(chars[chars.length - 1] == 58)
		{
			chars[chars.length - 1] = 48;
		}
	}
	private void drawDigits(PageWriter pageWriter, char[] chars, float fontSize)
	{
		pageWriter.setTextMode();
		float textY = computeTextY();
		float textX = getX() + (3 * getXDimension());
		pageWriter.setFont(Font.getCourierBold(), fontSize);
		pageWriter.write_Tm(textX, textY);
		pageWriter.write_Tj_(chars, 0, 4, false);
		textX += (float)32 * getXDimension();
		pageWriter.write_Tm(textX, textY);
		pageWriter.write_Tj_(chars, 4, 4, false);
	}
	protected void drawBarCode(PageWriter pageWriter)
	{
		if(getValue().length() < 7 || getValue().length() > 8)
		{
			throw new InvalidValueBarCodeException(invalidValueMessage);
		}
		pageWriter.setGraphicsMode();
		if(pageWriter.getDocument().getTag()!= null)
		{
			super.openTag(pageWriter);
		}
		pageWriter.setFillColor(getColor());
		pageWriter.setTextDefaults();
		char[] chars = null;
		if(getValue().length() == 7)
		{
			chars = new char[getValue().length() + 1];
			System.arraycopy(getValue().toCharArray(), 0, chars, 0, getValue().toCharArray().length);
			computeCheckDigit(chars);
		}
		else
		{
			chars = getValue().toCharArray();
		}
		FloatRef textPosition = new FloatRef(getX());
		float fontSize = computeFontSize();
		float barHeight = computeBarHeight();
		float extendedBarHeight = computeGuardBarHeight();
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		for(int i=0; i<4; i++)
		{
			drawOddParityDigit(pageWriter, chars[i], textPosition, barHeight);
		}
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		for(int i=4; i<8; i++)
		{
			drawRightDigit(pageWriter, chars[i], textPosition, barHeight);
		}
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
		skipModules(1, textPosition);
		drawGuardBar(pageWriter, 1, textPosition, extendedBarHeight);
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
		return getXDimension() * 67f;
	}
}
