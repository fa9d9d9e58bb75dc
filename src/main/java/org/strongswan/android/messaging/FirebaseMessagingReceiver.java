package org.strongswan.android.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import push.PushTokenRegistry;

import org.strongswan.android.puresight.BlockingPageMommyTimeActivity;
import org.strongswan.android.puresight.PushMessageTypes;
import org.strongswan.android.puresight.AppLog;
import org.strongswan.android.puresight.PreferenceStore;

public class FirebaseMessagingReceiver extends FirebaseMessagingService
{
    //Incoming Messages
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        AppLog.info("FirebaseMessagingReceiver", "New message received:\nFROM: " + message.getFrom() + "\nTYPE: " + message.getMessageType() + "\nSIZE: " + message.getData().size() + "\nDATA: " + message.getData());
        // Only messages with a data payload are acted on. Messages with an empty payload are only
        // logged.
        if (message.getData().size() > 0)
        {
            int messageType;
            try
            {
                // A missing or non-numeric "message" value throws here. The message is then logged
                // and dropped.
                messageType = Integer.parseInt(message.getData().get("message"));
            }
            catch (Exception e)
            {
                AppLog.error("FirebaseMessagingReceiver", "Bad message received from FireBase messaging:", e);
                return;
            }

            switch (PushMessageTypes.MessageType.fromValue(messageType))
            {
                case MOMMY_TIME_TURN_ON:
                    BlockingPageMommyTimeActivity.setMommyTimeActive(true);
                    break;

                case MOMMY_TIME_TURN_OFF:
                    BlockingPageMommyTimeActivity.setMommyTimeActive(false);
                    break;

                case IG_SERVER_NOTIFICATION_FB_PROTECTION_REMOVED:
                    // Zeroes the stored FB request date and the installed flag.
                    PreferenceStore.getInstance(getApplicationContext()).putLong("FBLastReqDate", 0L).putInt("FBApplicationInstalled", 0);
                    break;

                // Type values that map to no handled case are logged and otherwise ignored.
                default:
                    AppLog.warn("FirebaseMessagingReceiver", "Bad message received from FireBase messaging: " + messageType);
                    break;
            }
        }
    }

    //Notification of a new registration token availability.
    @Override
    public void onNewToken(String s)
    {
        AppLog.info("FirebaseMessagingReceiver", "FIRE-BASE NEW TOKEN:\n" + s);
        // A new token is passed on as soon as it is issued. Push delivery depends on the registry
        // holding the latest token.
        PushTokenRegistry.updateToken(s);
    }
}
