/*
 * Exercises the bottom sheet that the floating button opens. It checks that the app list is
 * fetched once through getAPPList, that the sheet closes when offline or when there are no apps,
 * and that an error shows a toast. A tap on an app opens its store page and starts a report
 * service, which the test then runs itself. The local service records every request, so the tests
 * count and inspect them.
 */
package com.brabetia.saladrecipes;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabetia.saladrecipes.util.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import unnamed.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sheet of more apps and the app-click report. */
@RunWith(RobolectricTestRunner.class)
public class AppSheetTest {

    WebServiceStub service;
    Activity activity;

    /**
     * Waiting for the recipe list here lets the startup requests finish before any test counts
     * getAPPList calls.
     */
    @Before
    public void launch() throws Exception {
        service = AppRun.startService();
        activity = AppRun.launch().get();
        AppRun.shownNames(activity);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * The sheet is taken as the latest dialog right after the click, so it must be shown during
     * performClick.
     */
    BottomSheetDialog openSheet() {
        activity.findViewById(R.id.fab).performClick();
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    RecyclerView shownApps(BottomSheetDialog sheet) throws Exception {
        final RecyclerView apps = (RecyclerView) sheet.findViewById(R.id.rvAppNavigations);
        // Two rows match the two apps in the service's data, which the first test names.
        AppRun.waitFor(() -> apps.getVisibility() == View.VISIBLE && apps.getChildCount() == 2);
        return apps;
    }

    long appListCalls() {
        return service.requests.stream().filter(r -> r.get("method").equals("getAPPList")).count();
    }

    @Test
    public void sheetListsTheAppsAndIsReusedAfterCancel() throws Exception {
        BottomSheetDialog sheet = openSheet();
        RecyclerView apps = shownApps(sheet);

        assertEquals("Soup Recipes", ((TextView) apps.getChildAt(0).findViewById(R.id.grid_text)).getText().toString());
        assertEquals("Juice Recipes", ((TextView) apps.getChildAt(1).findViewById(R.id.grid_text)).getText().toString());
        AppRun.waitForImage((ImageView) apps.getChildAt(0).findViewById(R.id.imgView));
        // Only one getAPPList request is made so far, and the last recorded request still carries
        // the app's AppID 26.
        assertEquals(1, appListCalls());
        assertEquals("26", service.requests.get(service.requests.size() - 1).get("AppID"));

        sheet.findViewById(R.id.txtCancel).performClick();
        assertFalse(sheet.isShowing());

        BottomSheetDialog again = openSheet();
        // The reopened sheet already holds both apps in its adapter while the call count stays at
        // one, so the list from the first opening is reused.
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.rvAppNavigations)).getAdapter().getItemCount());
        assertEquals(1, appListCalls());
    }

    @Test
    public void sheetClosesOfflineOrWithNoAppsAndStaysOpenOnAnError() throws Exception {
        // With no network, the sheet closes at once and no request goes out; the old network is
        // put back afterwards.
        NetworkInfo online = AppRun.setNetwork(null);
        assertFalse(openSheet().isShowing());
        assertEquals(0, appListCalls());
        AppRun.setNetwork(online);

        // Removing key 26 from the service's apps leaves no apps for this app, and the sheet
        // closes by itself. Removing apps entirely makes the call fail, which shows the toast,
        // keeps the sheet open and hides its spinner.
        service.data.getJSONObject("apps").remove("26");
        final BottomSheetDialog empty = openSheet();
        AppRun.waitFor(() -> !empty.isShowing());

        service.data.remove("apps");
        final BottomSheetDialog failed = openSheet();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Internet connection not available. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isShowing());
        assertEquals(View.GONE, failed.findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void tappingAnAppOpensItsStorePageAndReportsTheClick() throws Exception {
        RecyclerView apps = shownApps(openSheet());

        String[][] expected = {{"com.example.souprecipes", "31"}, {"com.example.juicerecipes", "32"}};
        for (int i = 0; i < 2; i++) {
            // The image of the first app, the card of the second.
            apps.getChildAt(i).findViewById(i == 0 ? R.id.imgView : R.id.cardView).performClick();
            String[] app = expected[i];
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + app[0], store.getDataString());

            // A started service is only recorded here, so the test builds and starts the report
            // itself. It then waits for InsertAppClick with that app's ClickedAppID, 31 and then
            // 32.
            Intent report = shadowOf(activity).getNextStartedService();
            assertEquals(MyService.class.getName(), report.getComponent().getClassName());
            Robolectric.buildService(MyService.class, report).create().startCommand(0, 1);
            AppRun.waitFor(() -> service.requests.stream().anyMatch(r -> r.get("method").equals("InsertAppClick") && r.get("ClickedAppID").equals(app[1])));
        }
        // The last request is the second click's report; it keeps AppID 26 and an empty type,
        // unlike a notification's report.
        Map<String, String> click = service.requests.get(service.requests.size() - 1);
        assertEquals("26", click.get("AppID"));
        assertEquals("", click.get("type"));
    }
}
