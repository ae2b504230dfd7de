/*
 * Scans a reply from byte 2 and reads the bytes between consecutive FS separators, then calls
 * StringUtils.wipe on it; afterwards fs_found holds the last separator's index and fs_index is 0.
 */
package app.payment2;

import com.briberel.win4pos.device.TerminalPacket;

import app.payment.core.StringUtils;

public final class FieldSplitter {

	public int fs_found;
	public int fs_index;

	public FieldSplitter(byte[] barr) {

		fs_found = 0;
		fs_index = 0;

		int i = 2;
		while (i < barr.length) {
			if (barr[i] == TerminalPacket.FS) {
				if (fs_found == 0) {
					fs_found = i;
				} else if (fs_index == 0) {
					fs_index = i;
					StringUtils.readString(barr, fs_found, fs_index - fs_found);
					fs_found = fs_index;
					fs_index = 0;
				}
			}
			i++;
		}

		StringUtils.wipe(barr);
	}
}
