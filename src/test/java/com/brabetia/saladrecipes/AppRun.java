package com.brabetia.saladrecipes;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.WebServiceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android starts it here: the web service stand-in on this machine, the launcher
 * activity found through the manifest's MAIN/LAUNCHER intent.
 */
class AppRun {

    /**
     * WebService reads this property on every call, so this must run before the app first calls
     * the service.
     */
    static WebServiceStub startService() throws Exception {
        WebServiceStub service = new WebServiceStub();
        System.setProperty("webservice.url", service.url());
        return service;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the lookup to this app's own launcher activity. If there is none,
        // resolveActivity gives null and the next line throws.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(app, name);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
    }

    /** Starts the app's service that the manifest names for the action, as the push service does. */
    @SuppressWarnings("unchecked")
    static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // The service is started with flags 0 and start id 1.
        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
    }

    /** Sets the network that ConnectivityManager reports (null: none) and gives back the one before. */
    static NetworkInfo setNetwork(NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // After this, WebService.isConnected answers false for null.
        shadowOf(connectivity).setActiveNetworkInfo(info);
        return before;
    }

    /** Lets the main thread run until done holds, for ten seconds at most. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets background threads do their real HTTP work, and idleFor then runs the
            // results they posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until Glide has put a picture from the service into the view, faded in over the placeholder or not. */
    static void waitForImage(final ImageView view) throws Exception {
        // The && binds tighter than ||. Layer 1 of the TransitionDrawable is the picture that
        // fades in over the placeholder in layer 0.
        waitFor(() -> view.getDrawable() instanceof GlideDrawable || view.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) view.getDrawable()).getDrawable(1) instanceof GlideDrawable);
    }

    /** The names that the recipe list shows, once it shows any. */
    static List<String> shownNames(Activity activity) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_productsList);
        // This reads only the rows laid out as children, not every adapter item.
        waitFor(() -> list.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.grid_text)).getText().toString());
        }
        return names;
    }
}
