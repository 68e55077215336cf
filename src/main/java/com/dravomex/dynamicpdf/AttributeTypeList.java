package com.dravomex.dynamicpdf;

/** 
 * An class of attribute list.
 * @see AttributeType
 */
public class AttributeTypeList
{
	private AttributeType[] types = null;
	private int count = 0;

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AttributeTypeList class.
	 */
	public AttributeTypeList()
	{
		types = new AttributeType[3];
	}

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AttributeTypeList class
	 * with the specified initial capacity.
	 */
	public AttributeTypeList(int i)
	{
		types = new AttributeType[i];
	}

	/**
	 * Returns a copy of the AttributeTypeList.
	 * @exclude
	 */
	public AttributeTypeList copy()
	{

		AttributeTypeList l = new AttributeTypeList(types.length);
		System.arraycopy(types, 0, l.types, 0, types.length);
		l.count = count;
		return l;
	}

	/**
	 * Sets the item at a specified index in the AttributeTypeList.
	 * @param index The zero-based index of the item to get or set.
	 * @param attributeType The item to place into the AttributeTypeList.
	 */
	public void set(int index, AttributeType attributeType)
	{
		types[index] = attributeType;
	}

	/**
	 * Adds an item to the end of the AttributeTypeList.
	 * @param attributeType The item to add to the AttributeTypeList.
	 */
	public void add(AttributeType attributeType)
	{
		if (count == types.length)
		{
			AttributeType[] cs = new AttributeType[types.length * 2];
			System.arraycopy(types, 0, cs, 0, types.length);
			types = cs;
		}
		types[count++] = attributeType;
	}

	/**
	 * Resolves references to other attributes.
	 * @exclude
	 */
	public void resolveAll()
	{
		int i = 0, flag = Enums.flag;
		if (flag != 0 || i < count)
		{
			do
			{
				if (types[i].getOwner().getValue() == AttributeOwner.VAR_USERPROPERTIES)
				{
					types[i] = (types[i]);
					if (flag != 0)
					{

						types[i] = ((AttributeObject)types[i]).copy();
					}
				}
				else
					types[i] = ((AttributeObject)types[i]).copy();
				i++;

			} while (i < count);
		}
	}

	/**
	 * @exclude
	 */
	public AttributeType getAttributeType(int i)
	{
		return types[i];
	}

	/**
	 * A value indicating the number of AttributeType objects in the AttributeTypeList.
	 */
	public int size()
	{
		return count;
	}

}
