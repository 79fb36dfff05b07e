package com.galvera.Galvera.device;

/**
 * The OpenUDID of this device once DeviceIds has resolved or generated it.
 */
final class OpenUdidStore {

	static String udid = null;

	/**
	 * Lower-case hex of the text's bytes.
	 */
	static String encode(String text) {
		StringBuilder sb = new StringBuilder();
		// getBytes uses the platform charset; each byte gives two digits, e.g. "A" becomes "41".
		for (byte b : text.getBytes()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
