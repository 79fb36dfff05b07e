/*
 * Receives callbacks from the device messaging library and passes them into the SDK. Incoming
 * messages and new registration IDs go to a fresh DeliveryChannel. Registration errors and
 * unregistration are broadcast as SDK feedback, and unregistration also reports failure to the
 * registration queue manager. Every callback works on the application context.
 */
package com.ralnevan.sdk.adm;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.ralnevan.sdk.Constants;
import com.ralnevan.sdk.DeliveryChannel;
import com.ralnevan.sdk.queue.RegistrationQueueManger;
import com.ralnevan.sdk.util.Logger;

public class ADMMessageHandler extends ADMMessageHandlerBase {

	private static final String TAG = ADMMessageHandler.class.getName();

	public static class MessageAlertReceiver extends ADMMessageReceiver {
		public MessageAlertReceiver() {
			// Naming this handler class tells the library's receiver which service should process
			// the messaging intents it receives.
			super(ADMMessageHandler.class);
		}
	}

	public ADMMessageHandler() {
		super(ADMMessageHandler.class.getName());
	}

	@Override
	protected void onMessage(Intent intent) {
		new DeliveryChannel().handleReceivedMessages(this.getApplicationContext(), intent);

	}

	@Override
	protected void onRegistered(String newRegistrationId) {
		new DeliveryChannel().handleOnRegistrationEvent(this.getApplicationContext(),
				newRegistrationId);

	}

	@Override
	protected void onRegistrationError(String error) {
		Context context = this.getApplicationContext();

		// The library's error text travels as the last feedback argument, with no extra data.
		DeliveryChannel.broadcastFeedback(context,
				Constants.Feedback.SDK_ERROR, null, error);
	}

	@Override
	protected void onUnregistered(String registrationId) {
		Logger.i(TAG, "---- Unregistered successfully with C2DM. ----");
		DeliveryChannel.broadcastFeedback(this.getApplicationContext(),
				Constants.Feedback.SDK_UNREGISTERD, null, null);
		new RegistrationQueueManger(this.getApplicationContext()).failed();
	}

}
