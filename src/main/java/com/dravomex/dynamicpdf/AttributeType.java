package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/** 
 * An abstract class for attribute.
 */
public abstract class AttributeType
{
	private static String message = decrypt(toChars(""));

	/** @exclude */
	public void write(DocumentWriter writer)
	{
		throw new GeneratorException(message);
	}

	/** Returns the enumerated value of the owner of AttributeType. */
	public abstract AttributeOwner getOwner();

	/** Gets the value of the AttributeType. */
	public abstract int getValue();
	private static String decrypt(char[] chrArr)
	{
		for (int i = 0, len = chrArr.length; i < len; i++)
		{
			switch (i % 5)
			{
				case 0 :
					chrArr[i] ^= 'Q';
					break;
				case 1 :
					chrArr[i] ^= 2;
					break;
				case 2 :
					chrArr[i] ^= 'j';
					break;
				case 3 :
					chrArr[i] ^= ':';
					break;
				default :
					chrArr[i] ^= 't';
					break;
			}
		}
		return new String(chrArr).intern();
	}

	private static char[] toChars(String s)
	{
		char[] chrArr = s.toCharArray();
		if (chrArr.length < 2)
			chrArr[0] ^= 0x74;
		return chrArr;
	}

}
