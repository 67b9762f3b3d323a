/*
 * Checks the push path from end to end. A data message sent to the service that the manifest names
 * for MESSAGING_EVENT posts a notification, and tapping it opens CategoryActivity with the
 * payload. That activity opens the payload's URL and starts a click report, and a token refresh
 * reaches the open activity. The checks read the shadow notification manager and the requests that
 * the local service records.
 */
package com.brabetia.saladrecipes;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brabetia.saladrecipes.util.MyAndroidFirebaseMsgService;
import com.brabetia.saladrecipes.util.MyService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import unnamed.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push notification, notification tap and token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    WebServiceStub service;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * This is built for each test instance from that test's application, so the notification count
     * starts at zero in every test.
     */
    ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void startService() throws Exception {
        service = AppRun.startService();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * ImageURL points at the local service, so the notification picture is fetched from it.
     * NotificationID 7 becomes both the notification's ID and the reported ClickedAppID.
     */
    JSONObject payload(String appUrl) throws Exception {
        return new JSONObject().put("Title", "New salads").put("Description", "Three fresh recipes")
                .put("ImageURL", service.url() + "/images/greek_salad.png").put("NotificationID", "7").put("AppURL", appUrl);
    }

    @Test
    public void dataMessagePostsTheNotification() throws Exception {
        JSONObject payload = payload("https://play.google.com/store/apps/details?id=com.example.souprecipes");
        AppRun.deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", payload.toString()));
        // The notification can appear only after background work, so the test waits for ID 7, the
        // payload's NotificationID.
        AppRun.waitFor(() -> notifications.getNotification(7) != null);

        Notification notification = notifications.getNotification(7);
        assertEquals("New salads", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Three fresh recipes", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_notification_menu, notification.getSmallIcon().getResId());
        assertEquals(app.getResources().getColor(R.color.colorPrimary), notification.color);
        assertEquals(Uri.parse("android.resource://com.brabetia.saladrecipes/" + R.raw.notification_sound), notification.sound);
        // The big picture is the bitmap loaded from ImageURL, which arrives 64 pixels wide.
        assertEquals(64, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        // The tap target is the last intent saved in the pending intent; it carries the unchanged
        // payload and the From value spelled NotiticationPage.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent tap = opened[opened.length - 1];
        assertEquals(CategoryActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("NotiticationPage", tap.getStringExtra("From"));
        assertEquals(payload.toString(), tap.getStringExtra("NotificationJSONObject"));
    }

    @Test
    public void messageThatIsNotJsonPostsNothing() {
        MyAndroidFirebaseMsgService push = Robolectric.buildService(MyAndroidFirebaseMsgService.class).create().get();
        // The service is called directly with a message that is not JSON, and it must post
        // nothing.
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "New salads!")));
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationTapOpensItsUrlAndReportsTheNotification() throws Exception {
        String[][] cases = {
                {"https://play.google.com/store/apps/details?id=com.example.souprecipes&hl=en", "market://details?id=com.example.souprecipes"},
                {"https://example.com/salads", "https://example.com/salads"}};
        for (String[] c : cases) {
            Intent tap = new Intent(app, CategoryActivity.class).putExtra("From", "NotiticationPage")
                    .putExtra("NotificationJSONObject", payload(c[0]).toString());
            CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, tap).setup().get();

            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(c[1], view.getDataString());

            Intent report = shadowOf(activity).getNextStartedService();
            assertEquals(MyService.class.getName(), report.getComponent().getClassName());
            // Clearing the requests first means the wait below can only match this case's report:
            // ClickedAppID is the NotificationID 7, type is Notification and AppID is 26.
            service.requests.clear();
            Robolectric.buildService(MyService.class, report).create().startCommand(0, 1);
            AppRun.waitFor(() -> service.requests.stream().anyMatch(r -> r.get("method").equals("InsertAppClick")
                    && r.get("ClickedAppID").equals("7") && r.get("type").equals("Notification") && r.get("AppID").equals("26")));
        }
    }

    @Test
    public void refreshedTokenReachesTheOpenList() throws Exception {
        CategoryActivity activity = AppRun.<CategoryActivity>launch().get();
        // Blanking regId lets the wait see the refreshed token reach the running activity, rather
        // than a value set at launch.
        activity.regId = "";

        // This intent starts the manifest's token service, which must pass the current token to
        // the open activity.
        AppRun.deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        AppRun.waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(activity.regId));
    }
}
