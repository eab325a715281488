/*
 * STAND-IN for Aspose.BarCode's licence (com.aspose.barcode.License), a paid product that no
 * package registry serves. The licence check stays in force: this stand-in has no licence to
 * accept, so setLicense always refuses, as the real product does without a valid licence file.
 */
package com.aspose.barcode;

public class License {

	public void setLicense(String licenseFile) {
		throw new IllegalStateException("Aspose.BarCode stand-in: licence refused (" + licenseFile + ")");
	}
}
