package com.rentavo.m1.fax;

/**
 * Paper size in points (1/72 inch).
 */
public class PageSize
{
	/** ISO B5, 176 x 250 mm */
	public static final PageSize B5 = new PageSize(499, 709);

	private double width;
	private double height;

	public PageSize(double width, double height)
	{
		this.width = width;
		this.height = height;
	}

	public double getWidth()
	{
		return width;
	}

	public double getHeight()
	{
		return height;
	}
}
