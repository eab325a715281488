package com.rentavo.m1.fax;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Makes the Paper and PageFormat that Html2Tiff prints HTML pages on. Sizes are in points.
 */
public class PageFormatFactory
{
	private static final PageFormatFactory instance = new PageFormatFactory();

	public static PageFormatFactory getInstance()
	{
		return instance;
	}

	/** paper of that size, printable to its edges */
	public Paper createPaper(PageSize size)
	{
		Paper paper = new Paper();
		paper.setSize(size.getWidth(), size.getHeight());
		paper.setImageableArea(0, 0, size.getWidth(), size.getHeight());
		return paper;
	}

	/** the printable area keeps these margins from the edges */
	public void setBorders(Paper paper, double top, double left, double bottom, double right)
	{
		paper.setImageableArea(left, top, paper.getWidth() - left - right, paper.getHeight() - top - bottom);
	}

	public PageFormat createPageFormat(Paper paper, int orientation)
	{
		PageFormat pf = new PageFormat();
		pf.setPaper(paper);
		pf.setOrientation(orientation);
		return pf;
	}
}
