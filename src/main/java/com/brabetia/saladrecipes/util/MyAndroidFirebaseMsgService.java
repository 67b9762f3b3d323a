/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived passes the
 * data payload's message entry to parseMessage. That method parses it as a JSON object and stores
 * it as the single element of notificationArray. showNotification then reads the title,
 * description, image URL and numeric ID from that element and downloads the image if one is given.
 * It posts a notification whose tap opens CategoryActivity with the JSON attached, and a broadcast
 * then announces the message. Parse errors or missing fields are printed and no notification is
 * posted.
 */
package com.brabetia.saladrecipes.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brabetia.saladrecipes.CategoryActivity;
import com.brabetia.saladrecipes.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService {

    /**
     * Shared state: parseMessage must fill this first, because showNotification reads element 0.
     */
    JSONArray notificationArray = null;
    private NotificationManager notificationManager;
    String rawMessage;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Only the message entry of the data payload is used. If it is absent the value is null,
        // and the isEmpty call in parseMessage throws into its catch.
        Log.e("Firbase", "Message" + message.getData().get("message"));
        parseMessage(message.getData().get("message"));
    }

    private void parseMessage(String message) {
        try {
            if (!message.isEmpty()) {
                rawMessage = message;
                if (rawMessage != null && rawMessage.length() > 0) {
                    // The payload must be a JSON object; otherwise the constructor throws and
                    // nothing is shown.
                    final JSONObject jObj = new JSONObject(rawMessage);
                    notificationArray = new JSONArray();
                    notificationArray.put(jObj);
                }
                showNotification(rawMessage, true);
                // Sent after the notification, with an action built from the package name, so a
                // receiver registered for it can react.
                sendBroadcast(new Intent(getPackageName() + ".CategoryActivity"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(String message, boolean isNotification) {
        try {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = message, description = "", notificationImageURL = "", notificationID = "", appURL = "";
            Intent notificationIntent = new Intent(this, CategoryActivity.class);
            if (isNotification) {
                // Each of these keys must be present, because getString throws on a missing key
                // and the outer catch then drops the notification.
                title = notificationArray.getJSONObject(0).getString("Title");
                description = notificationArray.getJSONObject(0).getString("Description");
                notificationImageURL = notificationArray.getJSONObject(0).getString("ImageURL");
                notificationID = notificationArray.getJSONObject(0).getString("NotificationID");
                appURL = notificationArray.getJSONObject(0).getString("AppURL");
            } else {
                if (!isNotification) {
                    description = "";
                    notificationImageURL = "";
                    notificationID = "1";
                } else {
                    title = "";
                    notificationID = "";
                    notificationImageURL = "";
                }
            }

            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            pictureStyle.setBigContentTitle(title);
            pictureStyle.setSummaryText(description);

            Bitmap picture = null;
            try {
                // An empty URL leaves picture null. The download runs synchronously; an
                // IOException is printed and the notification is still posted, without a picture.
                if (!notificationImageURL.equals("")) {
                    URL url = new URL(notificationImageURL);
                    InputStream imageStream = (InputStream) url.getContent();
                    picture = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // CategoryActivity receives the origin marker and the raw JSON.
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance by clearing the activities above
            // it.
            Intent intent = new Intent(this, CategoryActivity.class);
            intent.putExtra("From", "NotiticationPage");
            if (notificationArray.length() > 0) {
                intent.putExtra("NotificationJSONObject", notificationArray.getJSONObject(0).toString());
            } else {
                intent.putExtra("NotificationJSONObject", "");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pictureStyle.bigPicture(picture);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Builds the back stack from CategoryActivity's declared parents, so pressing Back
            // after tapping the notification leads into the app.
            stackBuilder.addParentStack(CategoryActivity.class);
            stackBuilder.addNextIntent(intent);

            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification's extras replace
            // those of the previous pending intent.
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // The sound URI is built from the package name and the raw resource ID.
            final Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
            int iconSmall = R.mipmap.ic_notification_menu;
            int notificationColor = getResources().getColor(R.color.colorPrimary);

            NotificationCompat.Builder builder =
                    new android.support.v7.app.NotificationCompat.Builder(this)
                            .setSmallIcon(iconSmall)
                            .setContentTitle(title)
                            .setContentText(description)
                            .setSound(alarmSound)
                            .setColor(notificationColor);
            if (!title.equals(""))
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));

            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            // A builder holds only one style, so this picture style replaces the big-text style
            // set above.
            builder.setStyle(pictureStyle);
            // NotificationID must be an integer string. For example, "5" posts under ID 5, and a
            // later message with the same ID replaces it. A non-numeric value throws and nothing
            // is posted.
            notificationManager.notify(Integer.parseInt(notificationID), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
