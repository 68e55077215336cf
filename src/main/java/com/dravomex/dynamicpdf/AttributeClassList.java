package com.dravomex.dynamicpdf;

/** 
 * An class of attribute list.
 * @see AttributeClass
 */
public class AttributeClassList
{
	private AttributeClass[] classes = null;
	private int count = 0;

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AttributeClassList class.
	 */
	public AttributeClassList()
	{
		classes = new AttributeClass[1];
	}

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AttributeClassList class
	 * with the specified initial capacity.
	 */
	public AttributeClassList(int i)
	{
		classes = new AttributeClass[i];
	}

	/**
	 * Returns a copy of the AttributeClassList.
	 * @exclude
	 */
	public AttributeClassList copy()
	{
		AttributeClassList l = new AttributeClassList(this.classes.length);
		System.arraycopy(this.classes, 0, l.classes, 0, this.classes.length);
		l.count = this.count;
		return l;
	}

	/**
	 * Sets the AttributeClass at the specified index.
	 * @param index The zero-based index of the item to get or set.
	 * @param cls An AttributeClass object.
	 */
	public void set(int index, AttributeClass cls)
	{
		classes[index] = cls;
	}

	/**
	 * Adds an AttributeClass object to the end of the AttributeClassList.
	 * @param cls An AttributeClass object.
	 */
	public void add(AttributeClass cls)
	{
		if (count == classes.length)
		{
			AttributeClass[] cs = new AttributeClass[classes.length * 2];
			System.arraycopy(classes, 0, cs, 0, classes.length);
			classes = cs;
		}
		classes[count++] = cls;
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
				(classes[i]).getAttributeObjects().resolveAll();
				i++;
			} while (i < count);
		}
	}

	/**
	 * @exclude
	 */
	public AttributeClass getAttributeClass(int i)
	{
		return classes[i];
	}

	/**
	 * A value indicating the number of AttributeClass objects in the AttributeClassList.
	 */
	public int size()
	{
		return count;
	}

}
