package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.AutoGradientList;
import com.dravomex.dynamicpdf.io.PageWriter;

/** 
 * An AutoGradient automatically draw a gradient fill or stroke.
 */
public class AutoGradient extends Gradient
{
	private float angle;

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AutoGradient class.
	 * @param angle The angle of direction of the gradient.
	 * @param startColor The begining color of the gradient.
	 * @param endColor The ending color of the gradient.
	 */
	public AutoGradient(float angle, CmykColor startColor, CmykColor endColor)
	{
		super(0, 0, 0, 0, startColor, endColor);
		this.angle = angle;
	}

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AutoGradient class.
	 * @param angle The angle of direction of the gradient.
	 * @param startColor The begining color of the gradient.
	 * @param endColor The ending color of the gradient.
	 */
	public AutoGradient(int angle, CmykColor startColor, CmykColor endColor)
	{
		super(0, 0, 0, 0, startColor, endColor);
		this.angle = angle;
	}

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AutoGradient class.
	 * @param angle The angle of direction of the gradient.
	 * @param startColor The begining color of the gradient.
	 * @param endColor The ending color of the gradient.
	 */
	public AutoGradient(float angle, Grayscale startColor, Grayscale endColor)
	{
		super(0, 0, 0, 0, startColor, endColor);
		this.angle = angle;
	}

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AutoGradient class.
	 * @param angle The angle of direction of the gradient.
	 * @param startColor The begining color of the gradient.
	 * @param endColor The ending color of the gradient.
	 */
	public AutoGradient(int angle, Grayscale startColor, Grayscale endColor)
	{
		super(0, 0, 0, 0, startColor, endColor);
		this.angle = angle;
	}

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AutoGradient class.
	 * @param angle The angle of direction of the gradient.
	 * @param startColor The begining color of the gradient.
	 * @param endColor The ending color of the gradient.
	 */
	public AutoGradient(float angle, RgbColor startColor, RgbColor endColor)
	{
		super(0, 0, 0, 0, startColor, endColor);
		this.angle = angle;
	}

	/**
	 * Initializes a new instance of the com.dravomex.dynamicpdf.AutoGradient class.
	 * @param angle The angle of direction of the gradient.
	 * @param startColor The begining color of the gradient.
	 * @param endColor The ending color of the gradient.
	 */
	public AutoGradient(int angle, RgbColor startColor, RgbColor endColor)
	{
		super(0, 0, 0, 0, startColor, endColor);
		this.angle = angle;
	}

	/** Gets the average color of the gradient. */
	@Override
	public RgbColor averageColor()
	{
		RgbColor start = getColor1().averageColor();
		RgbColor end = getColor2().averageColor();
		float r = start.getR() + end.getR(), g = start.getG() + end.getG(), b = start.getB() + end.getB();
		return new RgbColor(r / 2f, g / 2f, b / 2f);
	}

	/** @exclude */
	@Override
	public void drawFill(PageWriter writer)
	{
		if (writer.getAutoGradientList() == null)
		{
			writer.setAutoGradientList(new AutoGradientList(this, null));
			if (Enums.flag != 0)
				writer.getAutoGradientList().addFill(this);
		}

		else
			writer.getAutoGradientList().addFill(this);
		super.drawFill(writer);
	}

	/** @exclude */
	@Override
	public void drawStroke(PageWriter writer)
	{
		if (writer.getAutoGradientList() == null)
		{
			writer.setAutoGradientList(new AutoGradientList(null, this));
			if (Enums.flag != 0)
				writer.getAutoGradientList().addStroke(this);
		}
		else
			writer.getAutoGradientList().addStroke(this);
		super.drawStroke(writer);
	}

	/** Gets the angle of direction of the gradient. */
	public float getAngle()
	{
		return angle;
	}

	/**
	 * Sets the angle of direction of the gradient.
	 * @param angle The angle of direction of the gradient.
	 */
	public void setAngle(int angle)
	{
		this.angle = angle;
	}

	/**
	 * Sets the angle of direction of the gradient.
	 * @param angle The angle of direction of the gradient.
	 */
	public void setAngle(float angle)
	{
		this.angle = angle;
	}
}
