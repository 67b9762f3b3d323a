/*
 * Covers the recipe list's startup paths and the recipe screen. A first launch registers the
 * device, fetches and stores the recipes, and records the data version. Later launches list the
 * stored recipes and fetch again only when DatabaseVersion changes. An offline launch uses the
 * store or asks for a connection, and failures either show toasts or just hide the spinner. Each
 * test starts a local service and reads the requests it records.
 */
package com.brabetia.saladrecipes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brabetia.saladrecipes.util.CustomTypefaceSpan;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;

import unnamed.Database;
import unnamed.RecipeItem;
import unnamed.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipe list and the recipe screen. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest {

    WebServiceStub service;

    @Before
    public void startService() throws Exception {
        service = AppRun.startService();
    }

    @After
    public void stopService() {
        service.stop();
    }

    long calls(String method) {
        return service.requests.stream().filter(r -> r.get("method").equals(method)).count();
    }

    /**
     * Counts the RecipeItem rows in the default database, which the app fills from
     * getItembyCategory.
     */
    int stored() {
        return Database.getDefaultInstance().where(RecipeItem.class).findAll().size();
    }

    @Test
    public void firstLaunchRegistersFetchesStoresAndListsRecipes() throws Exception {
        Activity activity = AppRun.launch().get();

        assertEquals(Arrays.asList("Greek Salad", "Caesar Salad", "Fruit Salad"), AppRun.shownNames(activity));
        // Registration is the very first request; it sends the Firebase token as DeviceID, with
        // the device type and the app's ID 26.
        Map<String, String> registration = service.requests.get(0);
        assertEquals("InsertDeviceID", registration.get("method"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("DeviceID"));
        assertEquals("Android", registration.get("DeviceType"));
        assertEquals("26", registration.get("AppID"));
        assertEquals(1, calls("getItembyCategory"));
        assertEquals(3, stored());
        // This saved version 1 is what later launches compare with the service's DatabaseVersion.
        assertEquals("1", activity.getSharedPreferences("sp_name", Context.MODE_PRIVATE).getString("version", null));

        View cell = ((RecyclerView) activity.findViewById(R.id.recyclerview_productsList)).getChildAt(0);
        Spanned name = (Spanned) ((TextView) cell.findViewById(R.id.grid_text)).getText();
        // The name is set as styled text that carries three CustomTypefaceSpan ranges.
        assertEquals(3, name.getSpans(0, name.length(), CustomTypefaceSpan.class).length);
        AppRun.waitForImage((ImageView) cell.findViewById(R.id.grid_image));
    }

    @Test
    public void laterLaunchListsStoredRecipesAndFetchesOnlyForANewVersion() throws Exception {
        AppRun.shownNames(AppRun.launch().get());
        // Clearing here leaves only the second launch's requests to count.
        service.requests.clear();

        assertEquals(3, AppRun.shownNames(AppRun.launch().get()).size());
        assertEquals(0, calls("getItembyCategory"));

        // Version 2 renames recipe 0 and adds a copy of recipe 1 as ItemID 104 named Bean Salad.
        // The copy goes through toString, so editing it leaves recipe 1 as it was.
        service.data.put("DatabaseVersion", "2");
        JSONArray recipes = service.data.getJSONArray("recipes");
        recipes.getJSONObject(0).put("ItemName", "Renamed Salad");
        recipes.put(new JSONObject(recipes.getJSONObject(1).toString()).put("ItemID", "104").put("ItemName", "Bean Salad"));
        Activity activity = AppRun.launch().get();

        // The list keeps the stored name Greek Salad and gains Bean Salad at the end, so a new
        // version adds the new ItemID while the existing row keeps its stored name.
        assertEquals(Arrays.asList("Greek Salad", "Caesar Salad", "Fruit Salad", "Bean Salad"), AppRun.shownNames(activity));
        assertEquals(1, calls("getItembyCategory"));
        assertEquals("2", activity.getSharedPreferences("sp_name", Context.MODE_PRIVATE).getString("version", null));
    }

    @Test
    public void offlineListsStoredRecipesWithoutCallingTheService() throws Exception {
        AppRun.shownNames(AppRun.launch().get());
        // One online launch stores the recipes; the next runs with no network and must list them
        // without sending any request.
        service.requests.clear();
        AppRun.setNetwork(null);

        assertEquals(3, AppRun.shownNames(AppRun.launch().get()).size());
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void offlineWithNothingStoredAsksForAConnectionAndOkRetries() throws Exception {
        NetworkInfo online = AppRun.setNetwork(null);
        Activity activity = AppRun.launch().get();

        // With no network and nothing stored, the launch shows a dialog that back cannot dismiss.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Internet connection required!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // Still offline, Ok opens the dialog again; once online, it fetches the recipes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Ok while still offline opens a new dialog, so the wait is for the latest dialog to
        // change.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());

        AppRun.setNetwork(online);
        // Back online, Ok starts the fetch and the list fills with the three recipes.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(3, AppRun.shownNames(activity).size());
    }

    @Test
    public void serviceGoneAfterRegistrationShowsTheConnectionToast() throws Exception {
        Queue<Runnable> background = new ArrayDeque<>();
        // Queuing the AsyncTask work instead of running it lets the test set the order. The first
        // task, which sends the registration, runs while the service is up, and the next runs only
        // after the service stops.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AppRun.launch();
        background.remove().run();
        service.stop();
        // Idling the main looper delivers the first task's result, which queues the second task.
        shadowOf(Looper.getMainLooper()).idle();
        background.remove().run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Internet connection not available. Please try again later.", ShadowToast.getTextOfLatestToast());
        // Only the registration was recorded, so the fetch failed before reaching the service, and
        // that failure shows the connection toast.
        assertEquals(1, service.requests.size());
    }

    @Test
    public void serviceErrorsShowTheirToasts() throws Exception {
        // Without recipes in its data, the service fails the fetch: the connection toast shows,
        // nothing is stored and the spinner is hidden.
        service.data.remove("recipes");
        Activity failed = AppRun.launch().get();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Internet connection not available. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored());
        assertEquals(View.GONE, failed.findViewById(R.id.progress_container).getVisibility());

        // The reset lets the wait below see only the next launch's toast, where an empty recipe
        // array gives No data found!.
        ShadowToast.reset();
        service.data.put("recipes", new JSONArray());
        AppRun.launch();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No data found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRegistrationOnlyHidesTheSpinner() throws Exception {
        // With the service down before launch, registration itself fails; the app then only hides
        // the spinner, sets no adapter and shows no toast or dialog.
        service.stop();
        Activity activity = AppRun.launch().get();
        final View spinner = activity.findViewById(R.id.progress_container);

        AppRun.waitFor(() -> spinner.getVisibility() == View.GONE);
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerview_productsList)).getAdapter());
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recipeScreenShowsSharesAndCloses() throws Exception {
        Activity list = AppRun.launch().get();
        AppRun.shownNames(list);
        ((RecyclerView) list.findViewById(R.id.recyclerview_productsList)).getChildAt(0).findViewById(R.id.cardView).performClick();
        // Tapping the first card opens ItemActivity with that recipe's ItemID, 101.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("ItemID"));

        // The test starts the recorded intent itself; the content is rendered from HTML, so no b
        // tag is left in the text.
        ItemActivity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        assertEquals("Greek Salad", ((TextView) item.findViewById(R.id.titie)).getText().toString());
        String content = ((TextView) ((TextSwitcher) item.findViewById(R.id.textSwitcher)).getCurrentView()).getText().toString();
        assertTrue(content, content.startsWith("Ingredients\n2 tomatoes"));
        assertFalse(content.contains("<b>"));
        AppRun.waitForImage((ImageView) item.findViewById(R.id.imageView));

        item.findViewById(R.id.share).performClick();
        // Sharing starts a chooser whose wrapped ACTION_SEND text is the shown content followed by
        // a full stop.
        Intent share = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(content + ".", share.getStringExtra(Intent.EXTRA_TEXT));

        item.findViewById(R.id.back).performClick();
        assertTrue(item.isFinishing());
        ItemActivity other = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void menuSharesTheApp() throws Exception {
        Activity activity = AppRun.launch().get();
        // The menu's share action wraps an ACTION_SEND carrying the app's invitation text in a
        // chooser.
        shadowOf(activity).clickMenuItem(R.id.action);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey, Use this wonderful app"));
    }
}
