/*
 * STAND-IN for the MarkAny ePageSafe client library (com.markany.fps.maprestreambase64), a
 * proprietary product that no package registry serves. It does not call an ePageSafe server and
 * adds no watermark or 2D barcode: it returns the document it was given, after the success code
 * "00000".
 */
package com.markany.fps;

public class maprestreambase64 {
	public String strMaPrestreamWmByte(String ip, int port, String functionGubun, String scope,
			String widthHeight, String printCount, String folder, byte[] data, int size,
			String errorFilePath, String wmImagePath, String wmPosStartX, String wmPosStartY,
			String wmPosEndX, String wmPosEndY, String wmKey, String posLajerX, String posLajerY,
			String posInkX, String posInkY) {
		return "00000" + new String(data, 0, size);
	}
}
