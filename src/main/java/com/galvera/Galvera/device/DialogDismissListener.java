/*
 * Clears DeviceInfo.openDialog when the warning dialog is dismissed, so a later check can show it
 * again.
 */
package com.galvera.Galvera.device;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener {

	@Override
	public final void onDismiss(DialogInterface dialog) {
		DeviceInfo.openDialog = null;
	}
}
