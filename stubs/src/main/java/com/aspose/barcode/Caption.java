/*
 * STAND-IN for Aspose.BarCode's caption (com.aspose.barcode.Caption): only the text the
 * BarCodeBuilder stand-in draws above the bars.
 */
package com.aspose.barcode;

public class Caption {
	String text;

	public Caption(String text) {
		this.text = text;
	}
}
