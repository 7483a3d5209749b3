/*
 * Handles push messages from Google Cloud Messaging. It reads the "message" string from the data
 * bundle and parses it as JSON into a NotificationPushMessage using the shared App Gson. It then
 * builds a notification whose tap opens NotificationActivity, passing the local card's guid when
 * the card id is found in the database. A notification is posted only for the
 * "Ozon360ChangedSchedule" type. For that type, when the card is not stored locally, a refresh of
 * the info cards is requested on the main thread.
 */
package travel.ozon.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonSyntaxException;

import travel.ozon.mobile.model.buy.OrdersUpdateManager;
import travel.ozon.mobile.model.common.CardEntity;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.dto.NotificationPushMessage;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.view.common.NotificationActivity;

public class OZTRGcmListenerService extends GcmListenerService {

    private static final String TAG = "OZTRGcmListenerService";

    private static final int NOTIFICATION_ID = 2;

    private PendingIntent contentIntent;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundles that are empty or have no "message" entry are ignored.
        if (!data.isEmpty()) {
            String message = data.getString("message");
            if (message != null)
                sendNotification(message);
        }
    }

    private void sendNotification(String message) {
        if (message == null)
            return;

        NotificationPushMessage pushMessage = parseMessage(message);

        // A message that fails to parse yields null, and nothing is shown.
        if (pushMessage != null) {

            Context context = getBaseContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notification);

            // Falls back to the avia_title string when the message has no title, and to empty text
            // when it has no body.
            final CharSequence contentTitle = (pushMessage.title != null) ? pushMessage.title : getString(R.string.avia_title);
            final CharSequence contentText = (pushMessage.body != null) ? pushMessage.body : "";

            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);

            builder.setAutoCancel(true);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(defaultSoundUri);

            // Создаём intent для открытия NotificationActivity
            Intent resultIntent = new Intent(context, NotificationActivity.class);
            // setFlags replaces all existing flags, so CLEAR_TOP has to be added after it rather
            // than before.
            resultIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            CardEntity card = DbUtils.getCardByCardId(getApplicationContext(), pushMessage.cardId);
            // The extra is set only when the card exists locally and has a guid; otherwise the
            // activity opens without it.
            if (card != null && card.guid != null) {
                resultIntent.putExtra("notificationCardId", card.guid);
            }
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Builds the back stack from the activity's declared parent chain, so Back leads
            // through the parents rather than out of the app.
            stackBuilder.addNextIntentWithParentStack(resultIntent);
            // The message's hashCode serves as the request code here and as the notification id
            // below. FLAG_CANCEL_CURRENT replaces any pending intent already registered under that
            // code.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(pushMessage.hashCode(), PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            NotificationManagerCompat notificationManager =  NotificationManagerCompat.from(context);

            // The case-insensitive comparison is also false for a null type, so only this type is
            // posted; every other message is parsed and built but never shown.
            if ("Ozon360ChangedSchedule".equalsIgnoreCase(pushMessage.type)) {
                notificationManager.notify(pushMessage.hashCode(), builder.build());

                // обновим данные о заказах, если их нет в БД
                if (pushMessage.cardId != null) {
                    CardEntity storedCard = DbUtils.getCardByCardId(getApplicationContext(), pushMessage.cardId);
                    if (storedCard == null) {
                        // GcmListenerService delivers messages off the main thread, so the orders
                        // request is posted to the main thread.
                        CommonUtils.postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                OrdersUpdateManager.getInstance().requestInfoCards();
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Any exception thrown while parsing is logged and turned into a null result, so callers only
     * need to check for null.
     */
    private NotificationPushMessage parseMessage(final String message) {
        NotificationPushMessage result = null;
        try {
            result = App.getGson().fromJson(message, NotificationPushMessage.class);
        } catch (JsonSyntaxException e) {
            CommonUtils.logE(TAG, "JsonSyntaxException during json convert " + e.getMessage());
        } catch (IllegalStateException e) {
            CommonUtils.logE(TAG, "IllegalStateException  during json convert " + e.getMessage());
        } catch (Exception e) {
            CommonUtils.logE(TAG, "Exception during json convert " + e);
        }

        return result;
    }
}
