package com.dravomex.dynamicpdf.pageelements.barcoding;

import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * Defines attributes for the European article numbering system supplemental 2.
 */
public class Ean13Sup2 extends Ean13
{
	private static String invalidValueMessage = decrypt(toXorChars(""));

    private static String decrypt(char[] str)
    {
      int strLength = str.length;
      for (int i = 0; i < strLength; i++)
      {
        switch (i % 5)
        {
          case 0:
            str[i] = (char)(str[i] ^ 0xF);
            break;
          case 1:
            str[i] = (char)(str[i] ^ 0x5D);
            break;
          case 2:
            str[i] = (char)(str[i] ^ 0x1A);
            break;
          case 3:
            str[i] = (char)(str[i] ^ 0x10);
            break;
          default:
            str[i] = (char)(str[i] ^ 0x7A);
        }
      }
      return new String(str).intern();
    }

    private static char[] toXorChars(String s)
    {
      char[] result = s.toCharArray();
      if (result.length < 2)
      {
        result[0] = (char)(result[0] ^ 0x7A);
      }
      return result;
    }
	
	private String supplementalValue;

	/**
	 * Constructs an Ean13Sup2 instance.
	 * @param value The bar code value.  The value should contain the EAN13 value concatenated with the SUPP2 value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 */
	public Ean13Sup2(String value, float x, float y)
	{
		this(value, x, y, 1.0f);
	}


	/**
	 * Constructs an Ean13Sup2 instance.
	 * @param value The bar code value.  The value should contain the EAN13 value concatenated with the SUPP2 value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 * @param xDimension Width of the narrowest bar defined in points.  The default is 1.0.
	 */
	public Ean13Sup2(String value, float x, float y, float xDimension)
	{
		this(value.substring(0, value.length() - 2), value.substring(value.length() - 2), x, y, xDimension);
	}


	/**
	 * Constructs an Ean13Sup2 instance.
	 * @param value The bar code value.
	 * @param supplementalValue The SUPP2 value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 */
	public Ean13Sup2(String value, String supplementalValue, float x, float y)
	{
		this(value, supplementalValue, x, y, 1.0f);
	}


	/**
	 * Constructs an Ean13Sup2 instance.
	 * @param value The bar code value.
	 * @param supplementalValue The SUPP2 value.
	 * @param x The x-coordinate of the left border of the bar code. (in points)
	 * @param y The y-coordinate of the upper border of the bar code. (in points)
	 * @param xDimension Width of the narrowest bar defined in points.  The default is 1.0.
	 */
	public Ean13Sup2(String value, String supplementalValue, float x, float y, float xDimension)
	{
		super(value, x, y, xDimension);
		this.supplementalValue = supplementalValue;
	}
	protected void drawBarCode(PageWriter pageWriter)
	{
		if(supplementalValue.length() != 2)
		{
			throw new InvalidValueBarCodeException(invalidValueMessage);
		}
		char[] chars = supplementalValue.toCharArray();
		super.drawBarCode(pageWriter);
		super.drawTwoDigitSupplement(pageWriter, chars, getX() + ((float)113 * getXDimension()));
		super.drawTwoDigitSupplementText(pageWriter, chars, getX() + ((float)120 * getXDimension()));
	}
	/**
	 * Retrieves the supplemental value.
	 */
	public String getSupplementalValue()
	{
		return supplementalValue;
	}
	/**
	 * Retrieves the symbol width of the bar code symbol.
	 */
	public float getSymbolWidth()
	{
		return getXDimension() * 133f;
	}
	/**
	 * Sets the supplemental value.
	 */
	public void setSupplementalValue(String supplementalValue)
	{
		this.supplementalValue = supplementalValue;
	}
}
