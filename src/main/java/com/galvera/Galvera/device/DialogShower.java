/*
 * Creates and shows the warning dialog from its builder and records it in DeviceInfo.openDialog.
 * DeviceInfo posts it through runOnUiThread, so this work happens on the UI thread.
 */
package com.galvera.Galvera.device;

import android.app.AlertDialog;

final class DialogShower implements Runnable {

	private final AlertDialog.Builder builder;

	DialogShower(AlertDialog.Builder builder) {
		this.builder = builder;
	}

	@Override
	public final void run() {
		DeviceInfo.openDialog = this.builder.create();
		DeviceInfo.openDialog.show();
	}
}
