/*
 * Handles Firebase Cloud Messaging pushes for the device and hands each new registration token to
 * PushTokenRegistry. A message's "message" data field is parsed as an integer and mapped through
 * Constants.IG_ServerNotificationsEnum.fromInteger. Two codes turn the blocking activity's state
 * on or off, and only the "on" code also starts that activity. A third code zeroes two stored
 * preferences.
 */
package org.strongswan.android.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import push.PushTokenRegistry;

import org.strongswan.android.puresight.BlockingPageMommyTimeActivity;
import org.strongswan.android.puresight.Constants;
import org.strongswan.android.puresight.PSUtils;
import org.strongswan.android.puresight.PS_PreferenceHandler;

public class FirebaseMessagingReceiver extends FirebaseMessagingService
{
    //Incoming Messages
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        PSUtils.logMessage("FirebaseMessagingReceiver", "New message received:\nFROM: " + message.getFrom() + "\nTYPE: " + message.getMessageType() + "\nSIZE: " + message.getData().size() + "\nDATA: " + message.getData());
        // Messages with an empty data map are only logged above; nothing else is done with them.
        if (message.getData().size() > 0)
        {
            int messageType;
            try
            {
                // A missing "message" key yields null, and parseInt throws NumberFormatException
                // for null or non-numeric text; the catch below logs it and drops the message.
                messageType = Integer.parseInt(message.getData().get("message"));
            }
            catch (Exception e)
            {
                PSUtils.logException("FirebaseMessagingReceiver", "Bad message received from FireBase messaging:", e);
                return;
            }

            switch (Constants.IG_ServerNotificationsEnum.fromInteger(messageType))
            {
                case MOMMY_TIME_TURN_ON:
                    BlockingPageMommyTimeActivity.setBlokingState(true);
                    BlockingPageMommyTimeActivity.startBlockingActivity();
                    break;

                case MOMMY_TIME_TURN_OFF:
                    BlockingPageMommyTimeActivity.setBlokingState(false);
                    break;

                case IG_SERVER_NOTIFICATION_FB_PROTECTION_REMOVED:
                    // Both values are written to zero through the shared preference handler.
                    PS_PreferenceHandler.getInstance(getApplicationContext()).putLongToPreference(Constants.PS_PREF_FB_LAST_REQ_DATE, 0L);
                    PS_PreferenceHandler.getInstance(getApplicationContext()).putIntToPreference(Constants.PS_PREF_FB_ACCOUNT_INSTALLED, 0);
                    break;

                // Any other enum value is logged as an error and otherwise ignored.
                default:
                    PSUtils.logError("FirebaseMessagingReceiver", "Bad message received from FireBase messaging: " + messageType);
                    break;
            }
        }
    }

    //Notification of a new registration token availability.
    @Override
    public void onNewToken(String s)
    {
        PSUtils.logMessage("FirebaseMessagingReceiver", "FIRE-BASE NEW TOKEN:\n" + s);
        PushTokenRegistry.updateToken(s);
    }
}
