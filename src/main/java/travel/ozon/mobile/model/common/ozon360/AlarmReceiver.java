/*
 * Shows a notification when a card alarm fires. The card id from the intent extra is looked up in
 * the database and the stored card markup is parsed. The parse listener then builds and posts the
 * notification, marks the entity as alarmed and saves it. Check-in cards get a fixed title and a
 * route description built from the cached orders model, while other cards use their stored title
 * and body. Tapping the notification opens NotificationActivity with the card guid.
 */
package travel.ozon.mobile.model.common.ozon360;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.Orders;
import travel.ozon.mobile.model.buy.dto.ClientOrderSegmentType;
import travel.ozon.mobile.model.common.CardEntity;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.view.common.NotificationActivity;

/**
 * Broadcast receiver for card alerts
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String CARD_ID_CODE = "card_id";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing extra gives 0, which is passed to the lookup unchanged.
        final long cardId = intent.getLongExtra(CARD_ID_CODE, 0);
        final CardEntity entity = DbUtils.getCard(context, cardId);

        // When no stored card is found, nothing is posted and nothing is saved.
        if (entity != null) {
            Parser p = new Parser();

            p.parse(entity.xml, new Parser.OnParsingCompleteListener() {
                @Override
                public void onParsingComplete(Card card) {
                    final NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context);

                    mBuilder.setSmallIcon(R.drawable.ic_notification);


                    String text = null;
                    // Only the exact type "Ozon360ChkIn" takes the check-in path; its text can be
                    // null when the orders model or the segment is unavailable.
                    if (entity.typeSysname.equals("Ozon360ChkIn")) {
                        mBuilder.setContentTitle(context.getString(R.string.notification_checkin));
                        text = getNotificationDescription(context, entity.clientOrderPositionId, entity.segmentStartId);
                    } else {
                        mBuilder.setContentTitle(entity.title);
                        text = entity.body;
                    }
                    // Null text leaves the notification with a title only.
                    if (text!=null)
                        mBuilder.setContentText(text);

                    // close view after click on notification icon
                    mBuilder.setAutoCancel(true);

                    // Creates an explicit intent for an Activity in your app
                    Intent resultIntent = new Intent(context, NotificationActivity.class);

                    // The extra carries the database entity's guid as stored; the parsed Card's
                    // upper-cased guid is not used here.
                    if (null != entity.guid) {
                        resultIntent.putExtra("notificationCardId", entity.guid);
                    }
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    resultIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // The id comes from the card type, so two cards of the same type share one
                    // notification slot and the later one replaces the earlier. The same value
                    // serves as the PendingIntent request code, and with FLAG_UPDATE_CURRENT a
                    // matching pending intent takes the new extras.
                    int notificationId = card.type.hashCode();
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                    // Adds the Intent to the top of the stack
                    stackBuilder.addNextIntentWithParentStack(resultIntent);
                    // Gets a PendingIntent containing the entire back stack
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    notificationId,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManagerCompat mNotificationManager =
                            NotificationManagerCompat.from(context);

                    mNotificationManager.notify(notificationId, mBuilder.build());

                    // The entity is marked only after the notification is posted, so the database
                    // records which cards have already alerted.
                    entity.alarmed = true;
                    DbUtils.updateCard(context, entity);
                }
            });
        }
    }

    /**
     * Returns null when the orders model is absent or has no segment for the position and start
     * id; otherwise it formats the check-in description from the origin and destination. Each end
     * prefers the segment's location value, falls back to the airport name, and is empty if both
     * are missing. For example, no from location and a fromAirportName of "Domodedovo" gives
     * "Domodedovo" as the origin.
     */
    private String getNotificationDescription(Context context, long clientOrderPositionId, long segmentStartId) {
        String notification = null;

        Orders orders = App.getInstance().model.orders;

        if (null == orders)
            return null;

        ClientOrderSegmentType segment
                = orders.getSegmentByPositionId(clientOrderPositionId, segmentStartId);

        if (segment != null) {
            String locationFrom = "";
            if (segment.getFromLocation().isPresent())
                locationFrom = segment.getFromLocation().get();
            else if (segment.fromAirportName != null)
                locationFrom = segment.fromAirportName;

            String locationTo = "";
            if (segment.getToLocation().isPresent())
                locationTo = segment.getToLocation().get();
            else if (segment.toAirportName != null)
                locationTo = segment.toAirportName;

            notification = context.getString(R.string.notification_checkin_description
                    , locationFrom
                    , locationTo);
        }

        return notification;
    }
}
