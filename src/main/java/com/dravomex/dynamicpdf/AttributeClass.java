package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

import java.util.HashMap;

/** 
 * An class of attribute.
 * @see AttributeOwner
 * @see Attribute
 */
public class AttributeClass
{
	private String name = null;
	private AttributeTypeList attributeObjects = new AttributeTypeList(1);

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AttributeClass class.
	 * @param name The name of the AttributeClass.
	 */
	public AttributeClass(String name)
	{
		this.name = name;
	}

	/**
	 * Retrieves a subset of the attribute types.
	 * @param resolvedReferences A map of resolved references.
	 * @return An AttributeClass with a subset of the attribute types.
	 */
	public AttributeClass filter(HashMap resolvedReferences)
	{
		AttributeClass c = new AttributeClass(name + "");
		AttributeObject attr;
		int i = 0, flag = Enums.flag;
		if (flag != 0 || i < attributeObjects.size())
		{
			do
			{
				if ((attributeObjects.getAttributeType(i)).getOwner().getValue() != AttributeOwner.VAR_USERPROPERTIES)
				{
					attr = ((AttributeObject)attributeObjects.getAttributeType(i)).filter(resolvedReferences);
					if (attr != null)
						c.attributeObjects.add(attr);
				}
				i++;
			} while (i < attributeObjects.size());
		}
		return c.attributeObjects.size() != 0 ? c : null;
	}

	/** Gets the name of the AttributeClass. */
	public String getName()
	{
		return name;
	}

	/**
	 * A list of the attribute types that are members of the AttributeClass.
	 * @exclude
	 */
	public AttributeTypeList getAttributeObjects()
	{
		return attributeObjects;
	}

	/**
	 * Sets the attribute types.
	 * @param listOfAttributeTypes A list of attribute types.
	 * @exclude
	 */
	public void setAttributeObjects(AttributeTypeList listOfAttributeTypes)
	{
		attributeObjects = listOfAttributeTypes;
	}

	/**
	 * Writes the AttributeClass to a DocumentWriter.
	 * @param writer A DocumentWriter.
	 * @exclude
	 */
	public void write(DocumentWriter writer)
	{
		int flag = Enums.flag, i = 0;

		writer.writeBeginObject();
		if (attributeObjects.size() == 1)
		{
			(attributeObjects.getAttributeType(0)).write(writer);
			if (flag == 0)
			{
				writer.writeEndObject();
				return;
			}
		}
		writer.writeArrayOpen();
		if (flag != 0 || i < attributeObjects.size())
		{
			do
			{
				(attributeObjects.getAttributeType(i)).write(writer);
				writer.writeByte((byte)'\n');
				i++;
			} while (i < attributeObjects.size());
		}

		writer.writeArrayClose();
		writer.writeEndObject();
	}

	/**
	 * Sets the name of the AttributeClass.
	 * @param name The name of the AttributeClass.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns a copy of the AttributeClass.
	 * @exclude
	 */
	public AttributeClass copy()
	{
		int flag = Enums.flag, i = 0;

		AttributeClass c = new AttributeClass(name);
		AttributeType et;
		if (flag != 0 || i < getAttributeObjects().size())
		{
			do
			{
				et = this.getAttributeObjects().getAttributeType(i);
				if (this.getAttributeObjects().getAttributeType(i).getOwner().getValue()
					!= AttributeOwner.VAR_USERPROPERTIES)
				{
					et = ((AttributeObject)et).copy();
				}
				c.getAttributeObjects().add(et);

				i++;
			} while (i < getAttributeObjects().size());
		}

		return c;
	}
}
