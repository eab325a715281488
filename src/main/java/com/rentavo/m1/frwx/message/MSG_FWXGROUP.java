/*
 * Treats an ordered array of fixed-text messages as one contiguous record. The size is the sum of
 * the part sizes, and each part is written or read at the running offset, so a 100-byte header
 * followed by a 330-byte body puts the body at idxStart+100. The constructor copies the array but
 * not the messages in it.
 */
package com.rentavo.m1.frwx.message;

public class MSG_FWXGROUP extends MSG_FIXEDTEXT{
	MSG_FIXEDTEXT[]	msgs = null;
	public MSG_FWXGROUP (MSG_FIXEDTEXT[] msgs) {
		if (msgs == null)
			return;
		this.msgs = new MSG_FIXEDTEXT[msgs.length];
		System.arraycopy (msgs, 0, this.msgs, 0, msgs.length);
	}
	@Override
	public int getSize() {
		int sum = 0;
		for (MSG_FIXEDTEXT msg : msgs)
			sum += msg.getSize();
		return sum;
	}

	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		int sum = 0;
		for (MSG_FIXEDTEXT msg : msgs) {
			msg.toMessage(data, idxStart + sum);
			sum += msg.getSize();
		}
		// Part results are not combined; true is returned whatever the parts report.
		return true;
	}

	@Override
	public void fromMessage(byte[] data, int idxStart) {
		int sum = 0;
		for (MSG_FIXEDTEXT msg : msgs) {
			msg.fromMessage(data, idxStart + sum);
			sum += msg.getSize();
		}
	}
	public String getSummary() {
		String sum = "";
		for (MSG_FIXEDTEXT msg : msgs)
			sum += msg.getSummary() + "\n";
		return sum;
	}

}
