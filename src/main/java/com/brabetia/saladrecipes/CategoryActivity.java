/*
 * Shows a grid of recipe items kept in a local database and refreshes that database from a web
 * service only when the server reports a new database version. onCreate calls registerDevice,
 * which runs DeviceRegistrationTask to send the push token. Its response carries a
 * DatabaseVersion; handleRegistration compares it with the version saved in shared preferences and
 * either shows the stored items or runs CategoryItemsTask, which inserts new items and then saves
 * the version. Offline, the activity falls back to whatever items are stored, or shows a blocking
 * retry dialog when there are none. A floating button opens a bottom sheet of other apps, fetched
 * by AppListTask into appList and reused on later openings; a tap opens the app's store page and
 * reports it to MyService.
 */
package com.brabetia.saladrecipes;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.brabetia.saladrecipes.util.CustomTypefaceSpan;
import com.brabetia.saladrecipes.util.MyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Database;
import unnamed.GridSpacingItemDecoration;
import unnamed.QueryResults;
import unnamed.RecipeItem;
import unnamed.WebService;

public class CategoryActivity extends AppCompatActivity {

    /**
     * Shared store for reading cached items and writing fetched ones; handleItems writes to it
     * inside a single transaction.
     */
    Database database;
    ItemAdapter itemAdapter;
    AppAdapter appAdapter;
    RelativeLayout progressContainer, sheetProgressContainer;
    RecyclerView itemRecyclerView, sheetRecyclerView;
    /**
     * Holds whichever layout manager was created last: the one-column manager for the item list in
     * onCreate, then a new three-column one each time the bottom sheet opens. The item list keeps
     * its own instance regardless.
     */
    GridLayoutManager gridLayoutManager;
    String placeholder = "";
    private AdView adView;
    FloatingActionButton addButton;
    /**
     * Push token sent by registerDevice. It starts as the instance-id token read in onCreate, and
     * tokenReceiver overwrites it on each broadcast, including with null.
     */
    String regId = "";

    BottomSheetDialog bottomSheetDialog;
    FirebaseAnalytics analytics;

    /**
     * DatabaseVersion from the last registration response. handleItems saves it only after an item
     * fetch succeeds, so the saved version moves forward only once items have been loaded.
     */
    String databaseVersion = "";
    /**
     * Apps shown in the bottom sheet. AppListTask replaces the whole array. While it is empty,
     * every opening of the sheet starts a new fetch.
     */
    JSONArray appList = new JSONArray();

    @SuppressLint("ShortAlarm")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        database = Database.getDefaultInstance();

        setContentView(R.layout.activity_type);

        addButton = findViewById(R.id.fab);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        analytics = FirebaseAnalytics.getInstance(this);

        // When a banner tap takes the user out of the app, an analytics event is logged with fixed
        // item fields that identify the banner.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

                Bundle bundle = new Bundle();
                bundle.putString("item_id", "Salad Banner");
                bundle.putString("item_name", "Salad Banner");
                bundle.putString("content_type", "Banner");
                analytics.logEvent("add_to_cart", bundle);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog and view are built on every tap. This keeps sheetRecyclerView,
                // sheetProgressContainer and bottomSheetDialog pointing at the sheet now on
                // screen, which AppListTask later fills or dismisses.
                bottomSheetDialog = new BottomSheetDialog(CategoryActivity.this);

                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
                sheetRecyclerView = bottomSheetView.findViewById(R.id.rvAppNavigations);
                TextView txtCancel = bottomSheetView.findViewById(R.id.txtCancel);

                txtCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.dismiss();
                    }
                });

                sheetProgressContainer = bottomSheetView.findViewById(R.id.progress_container);
                // The decoration arguments match those of the item list, except the second value,
                // which is 1 here and 2 there. The grid itself uses three columns.
                sheetRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 1, false));
                sheetRecyclerView.setHasFixedSize(true);

                gridLayoutManager = new GridLayoutManager(CategoryActivity.this, 3);
                sheetRecyclerView.setLayoutManager(gridLayoutManager);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();

                // If the cached list has entries, it is shown at once. Otherwise loadAppList
                // fetches it and handleApps fills the sheet, or the sheet is dismissed when there
                // is no network or no apps.
                if(appList.length() > 0) {
                    sheetRecyclerView.setVisibility(View.VISIBLE);
                    appAdapter = new AppAdapter(CategoryActivity.this, appList);
                    sheetRecyclerView.setAdapter(appAdapter);
                }
                else {
                    loadAppList();
                }
            }
        });

        // Seeds the version keys on first run so later reads find an entry. An empty saved version
        // differs from any non-empty DatabaseVersion, so on the first launch handleRegistration
        // goes on to fetch items.
        SharedPreferences myPrefs = getSharedPreferences("sp_name", MODE_PRIVATE);

        if (!myPrefs.contains("version"))
        {
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString("version", "");
            editor.putString("ItemVersion", "");
            // commit writes synchronously, so the keys exist before any later read in this
            // activity.
            editor.commit();
        }

        // Paired with the unregister call in onDestroy. Only local broadcasts whose action is
        // exactly tokenReceiver reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));

        // getToken can return null before a token has been generated. registerDevice sends
        // whatever value regId holds at that moment.
        regId = FirebaseInstanceId.getInstance().getToken();

        Log.e("regid ", "onCreate() " + regId);

        Intent intent = getIntent();

        if (null != intent)
        {

            // A launch from a notification carries the notification as a JSON string. Its AppURL
            // decides whether a store page, a browser or nothing is opened before the notification
            // is reported.
            if (intent.hasExtra("From"))
            {
                if(intent.getStringExtra("From").equals("NotiticationPage"))
                {
                    try
                    {
                        JSONObject obj = new JSONObject(intent.getStringExtra("NotificationJSONObject"));

                        if(!obj.getString("AppURL").equals(""))
                        {
                            if(obj.getString("AppURL").contains("play.google.com"))
                                openPlayStore(obj.getString("AppURL").split("=")[1].split("&")[0]);
                            else
                            {
                                // Any other non-empty URL goes to whichever app handles
                                // ACTION_VIEW for it, normally a browser.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(obj.getString("AppURL")));
                                startActivity(browserIntent);
                            }
                        }

                        // The NotificationID is reported with type Notification whether or not a
                        // URL was opened. A missing key throws JSONException, which skips the
                        // report.
                        Intent svc = new Intent(this, MyService.class);
                        svc.putExtra("KEY1", obj.getString("NotificationID"));
                        svc.putExtra("type", "Notification");
                        startService(svc);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        itemRecyclerView = findViewById(R.id.recyclerview_productsList);
        progressContainer = findViewById(R.id.progress_container);


        // The recipe list uses one column; each row is a card built from the subcategorylisting
        // layout.
        itemRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 2, false));
        itemRecyclerView.setHasFixedSize(true);

        gridLayoutManager = new GridLayoutManager(this, 1);
        itemRecyclerView.setLayoutManager(gridLayoutManager);

        // Starts the load chain. The registration response decides whether the list comes from the
        // database or from the server.
        registerDevice();
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters before super.onDestroy so no token broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    /**
     * Stores the token from the broadcast extra in regId. Both branches assign it, so a broadcast
     * without a token sets regId to null. Only the log text differs between them.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String token = intent.getStringExtra("token");

            if (token != null)
            {
                regId = token;
                Log.e("regid ", "regid " + regId);
            }
            else
            {
                regId = token;
                Log.e("regid ", "else " + regId);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the share menu. Returning true makes the menu visible.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean isItemSelected = false;

        int itemId = item.getItemId();
        // The share action sends a fixed text with a store link through the system chooser. It
        // returns true only for this item and false for every other item.
        if (itemId == R.id.action)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, Use this wonderful app with number of amazing collection of Salad Recipes in Hindi \n https://play.google.com/store/apps/details?id=com.example.saladrecipes");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Send Message Via... "));

            isItemSelected = true;
        }

        return isItemSelected;
    }

    public void openPlayStore(String packagename)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
    }

    /*
     * Recycler Adapter for Apps
     * */

    public class AppAdapter extends RecyclerView.Adapter
    {
        private Context context;
        JSONArray apps;

        /**
         * Keeps a reference to the array it is given. AppListTask assigns a new array to appList
         * instead of changing this one, so showing new data needs a new adapter, as handleApps
         * does.
         */
        AppAdapter(Context context, JSONArray apps)
        {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each cell is inflated from grid_single_app_list; AppViewHolder looks up its text,
            // card and image views once.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_single_app_list, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos)
        {
            try {

                AppViewHolder viewHolder = (AppViewHolder) holder;
                TextView text = viewHolder.title.findViewById(R.id.grid_text);
                // Each element must have AppName and ImagePath. A missing key throws, the outer
                // catch logs it, and the recycled cell keeps whatever it showed before.
                final String title = apps.getJSONObject(pos).getString("AppName");
                text.setText(title);
                final String imageUrl = apps.getJSONObject(pos).getString("ImagePath");

                loadImage(imageUrl, viewHolder.image);

                // The image and the card run the same action. Either tap opens the store page for
                // AppURL and reports AppID to MyService with an empty type.
                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // pos is captured when the cell is bound. The adapter's array never
                            // changes after construction, so the index stays valid for that
                            // element.
                            openPlayStore(apps.getJSONObject(pos).getString("AppURL").split("=")[1].split("&")[0]);

                            Intent svc = new Intent(CategoryActivity.this, MyService.class);
                            svc.putExtra("KEY1", apps.getJSONObject(pos).getString("AppID"));
                            svc.putExtra("type", "");
                            startService(svc);

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            openPlayStore(apps.getJSONObject(pos).getString("AppURL").split("=")[1].split("&")[0]);

                            Intent svc = new Intent(CategoryActivity.this, MyService.class);
                            svc.putExtra("KEY1", apps.getJSONObject(pos).getString("AppID"));
                            svc.putExtra("type", "");
                            startService(svc);

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });


            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Glide shows the launcher icon while loading and on error, loads a half-size thumbnail
         * first, and caches both source and transformed images on disk. A null URL clears any
         * pending request, so a recycled cell does not show the previous cell's image.
         */
        public void loadImage(String url, ImageView imgView)
        {
            try
            {
                if (url != null) {
                    Glide.with(context).load(url)
                            .placeholder(R.mipmap.ic_launcher)
                            .centerCrop()
                            .thumbnail(0.5f)
                            .error(R.mipmap.ic_launcher)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imgView);
                }
                else
                {
                    Glide.clear(imgView);
                    imgView.setImageDrawable(null);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        /**
         * Resolves the three views once per inflated cell so binding avoids repeated lookups.
         */
        class AppViewHolder extends RecyclerView.ViewHolder
        {
            TextView title;
            LinearLayout cardView;
            ImageView image;

            AppViewHolder(View itemView)
            {
                super(itemView);
                title = itemView.findViewById(R.id.grid_text);
                cardView = itemView.findViewById(R.id.cardView);
                image = itemView.findViewById(R.id.imgView);
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the array's length at call time. For the adapter's array, that
            // length does not change.
            return apps.length();
        }
    }

    /*
    * Recycler Adapter for Items
    * */

    public class ItemAdapter extends RecyclerView.Adapter
    {
        private Context context;
        QueryResults<RecipeItem> items;

        /**
         * Wraps database query results. Both click handling and binding index into them by adapter
         * position.
         */
        public ItemAdapter(Context context, QueryResults<RecipeItem> items)
        {
            this.context = context;
            this.items = items;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each row is inflated from subcategorylisting and wrapped in an ItemViewHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subcategorylisting, parent, false);
            return new ItemViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos)
        {

            try {
                // The three font files are loaded from assets on every bind. A missing asset
                // throws, and the catch below leaves the row unbound.
                Typeface nilkanthTypeface = Typeface.createFromAsset(getAssets(), "nilkanth.ttf");
                Typeface hariTypeface = Typeface.createFromAsset(getAssets(), "hari.ttf");
                Typeface verdanaTypeface = Typeface.createFromAsset(getAssets(), "verdana.ttf");

                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                TextView text = viewHolder.title.findViewById(R.id.grid_text);

                // Each span covers the whole name, from 0 to its length. SPAN_EXCLUSIVE_INCLUSIVE
                // makes a span also cover text appended at the end of the name.
                SpannableStringBuilder nameSpannable = new SpannableStringBuilder(items.get(pos).getItemName());
                nameSpannable.setSpan(new CustomTypefaceSpan("", nilkanthTypeface), 0, items.get(pos).getItemName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                nameSpannable.setSpan(new CustomTypefaceSpan("", hariTypeface), 0, items.get(pos).getItemName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                nameSpannable.setSpan(new CustomTypefaceSpan("", verdanaTypeface), 0, items.get(pos).getItemName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                text.setText(nameSpannable);
                String imageUrl = items.get(pos).getImagePath();

                loadImage(imageUrl, viewHolder.image);

                // Opens ItemActivity with the row's ItemName and ItemID extras; the receiving
                // screen reads them by those keys.
                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CategoryActivity.this, ItemActivity.class);
                        intent.putExtra("ItemName", items.get(pos).getItemName());
                        intent.putExtra("ItemID", items.get(pos).getItemId());
                        startActivity(intent);
                    }
                });


            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Same loading rules as the app grid: a launcher icon placeholder and error image, a
         * half-size thumbnail, full disk caching, and a clear on null to reset recycled rows.
         */
        public void loadImage(String url, ImageView imgView)
        {
            try
            {
                if (url != null) {
                    Glide.with(context).load(url)
                            .placeholder(R.mipmap.ic_launcher)
                            .centerCrop()
                            .thumbnail(0.5f)
                            .error(R.mipmap.ic_launcher)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imgView);
                }
                else
                {
                    Glide.clear(imgView);
                    imgView.setImageDrawable(null);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        /**
         * Holds the image, title and card views of one row, found once when the row is inflated.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView title;
            public LinearLayout cardView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.grid_image);
                title = itemView.findViewById(R.id.grid_text);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }

        @Override
        public int getItemCount()
        {
            // Returns the size of the query results passed at construction. It stays at the size
            // read when the adapter was created only if those results do not change.
            return items.size();
        }
    }

    /*
    * Async Task for Database
    * */

    public void loadItemsByCategory()
    {
        if (WebService.isConnected(this))
        {
            try {
                progressContainer.setVisibility(View.VISIBLE);
                // The argument array holds a service method name followed by key/value pairs,
                // passed as is to WebService.callItemService.
                new CategoryItemsTask().execute(new String[]{"getItembyCategory", "TokenID", "UN0E2qfkbuU="});
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // With no connection, every stored RecipeItem is shown, whatever its category.
            QueryResults<RecipeItem> itemList = database.where(RecipeItem.class).findAll();

            if (itemList.size() > 0)
            {
                itemAdapter = new ItemAdapter(this, itemList);
                itemRecyclerView.setAdapter(itemAdapter);
            } else
                showNoInternetDialog();
        }
    }

    /**
     * Online, sends the device token and starts the version check. Offline, behaves like the
     * offline branch of loadItemsByCategory. Called once, from onCreate.
     */
    public void registerDevice()
    {
        if (WebService.isConnected(this))
        {
            progressContainer.setVisibility(View.VISIBLE);

            Log.e("Token Id ", "1 " + regId);

            // The parameters are the method InsertDeviceID followed by the pairs DeviceID,
            // DeviceType and AppID. regId may still be null here if no token has been generated
            // yet.
            new DeviceRegistrationTask().execute(new String[]{"InsertDeviceID", "DeviceID", regId, "DeviceType", "Android", "AppID", "26"});
        }
        else
        {
            QueryResults<RecipeItem> itemList = database.where(RecipeItem.class).findAll();

            if (itemList.size() > 0) {
                itemAdapter = new ItemAdapter(this, itemList);
                itemRecyclerView.setAdapter(itemAdapter);
            }
            else
                showNoInternetDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so Ok is the only way to close it. Ok calls
     * loadItemsByCategory; while there is still no connection and nothing stored, the dialog is
     * shown again.
     */
    private void showNoInternetDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage("Internet connection required!");
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                loadItemsByCategory();
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Stores the version under the same key that handleRegistration compares against. It is called
     * only after a successful item fetch.
     */
    public void saveDatabaseVersion(String ver)
    {
        SharedPreferences myPrefs = getSharedPreferences("sp_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString("version", ver);
        editor.commit();
    }

    /**
     * A raw AsyncTask. doInBackground calls fetchItems off the main thread, and onPostExecute
     * calls handleItems on it. Both share hasError and items through the task's fields.
     */
    public class CategoryItemsTask extends AsyncTask
    {
        /**
         * Separates a service or network error, which shows a toast, from a parse failure, which
         * only hides the spinner.
         */
        boolean hasError = false;
        JSONObject response = new JSONObject();
        StringBuilder logBuilder = new StringBuilder();
        JSONArray items;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because execute receives a String[] as its varargs array, so objects
            // is that same String[] at runtime.
            return fetchItems((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleItems((Boolean) o);
        }

        protected Boolean fetchItems(String... param)
        {
            String result = "";

            try
            {
                // The service signals failure in two ways: the error marker anywhere in the text,
                // or the exact text NetworkException. Both set hasError and return false.
                result = WebService.callItemService(param);

                if (result.contains("[{'Error':'Error'}]"))
                {
                    hasError = true;
                    return false;
                } else
                {
                    if (result.equals("NetworkException"))
                    {
                        hasError = true;
                        return false;
                    }
                    else
                    {
                        hasError = false;

                        JSONObject obj = new JSONObject(result);

                        response = obj;

                        // An empty Message means Data holds the items. Any other Message leaves
                        // items empty, which still returns true, and handleItems then shows No
                        // data found.
                        if(response.getString("Message").equals(""))
                        {
                            // Copies Data by serializing it and parsing it back into a new array.
                            items = new JSONArray(obj.getJSONArray("Data").toString());
                        }
                        else
                        {
                            items = new JSONArray();
                        }

                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                // Parse failures and missing keys land here and return false with hasError already
                // false, so handleItems only hides the spinner.
                e.printStackTrace();
            }

            return false;
        }

        protected void handleItems(Boolean result)
        {
            // The result is null-free: fetchItems returns true or false on every path, so unboxing
            // here cannot fail.
            if (result)
            {
                if(items.length() > 0)
                {
                    // All inserts run in one transaction, committed after the loop. A
                    // JSONException inside the loop is caught per element, so it does not skip the
                    // commit.
                    database.beginTransaction();

                    for (int i = 0; i < items.length(); i++) {

                        try {
                            // Looks up each ItemID first and creates a record only when none
                            // exists. Items already stored are left unchanged, and running the
                            // same response twice adds nothing.
                            QueryResults<RecipeItem> cat = database.where(RecipeItem.class).equalTo("ItemID", items.getJSONObject(i).getString("ItemID")).findAll();

                            if (cat.size() <= 0) {
                                // Fields are set one by one. If a later key is missing, the catch
                                // below skips the rest, and the new record keeps the fields set
                                // before that key.
                                RecipeItem obj = database.createObject(RecipeItem.class);
                                obj.setItemId(items.getJSONObject(i).getString("ItemID"));
                                obj.setCategoryId(items.getJSONObject(i).getString("CategoryID"));
                                obj.setCategoryName(items.getJSONObject(i).getString("CategoryName"));
                                obj.setItemName(items.getJSONObject(i).getString("ItemName"));
                                obj.setItemContent(items.getJSONObject(i).getString("ItemContent"));
                                obj.setCreatedBy(items.getJSONObject(i).getString("CreatedBy"));
                                obj.setCreatedDate(items.getJSONObject(i).getString("CreatedDate"));
                                obj.setSubCategoryName(items.getJSONObject(i).getString("SubCategoryName"));
                                obj.setImagePath(items.getJSONObject(i).getString("ImagePath"));
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    database.commitTransaction();

                    // After the commit, the adapter is rebuilt with every stored item, new and
                    // old.
                    QueryResults<RecipeItem> itemList = database.where(RecipeItem.class).findAll();
                    itemAdapter = new ItemAdapter(CategoryActivity.this, itemList);
                    itemRecyclerView.setAdapter(itemAdapter);
                }
                else
                {
                    Toast.makeText(CategoryActivity.this, "No data found!", Toast.LENGTH_SHORT).show();
                }

                // Saved even when the server returned no items. The next launch with the same
                // server version then shows stored items without fetching.
                saveDatabaseVersion(databaseVersion);
            }
            else
            {
                // On a reported error the spinner is hidden and a toast shown. With false and no
                // error, it falls through and hides the spinner.
                if (hasError)
                {
                    progressContainer.setVisibility(View.GONE);
                    Toast.makeText(CategoryActivity.this, "Internet connection not available. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Reached after a successful result or after a failure without hasError.
            progressContainer.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled()
        {
            // If the task is cancelled, onPostExecute does not run, so the spinner is hidden here
            // instead.
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the device and reads the server's DatabaseVersion. Its result decides whether
     * items are loaded from the database or fetched again.
     */
    public class DeviceRegistrationTask extends AsyncTask
    {
        boolean hasError = false;
        String responseText = "";
        JSONObject response = new JSONObject();

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendDeviceId((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleRegistration((Boolean) o);
        }

        protected Boolean sendDeviceId(String... param)
        {
            try
            {
                // Uses callAppService, unlike CategoryItemsTask, and treats failures with the same
                // error marker and NetworkException checks.
                responseText = WebService.callAppService(param);

                Log.e("response", "RESPONSE " + responseText);

                if (responseText.contains("[{'Error':'Error'}]"))
                {
                    hasError = true;

                    return false;
                } else
                {
                    if (responseText.equals("NetworkException"))
                    {
                        hasError = true;

                        return false;
                    }
                    else
                    {
                        hasError = false;

                        // Only a response that parses as a JSON object returns true. A missing
                        // DatabaseVersion key still throws later, in handleRegistration, where it
                        // is caught.
                        response = new JSONObject(responseText);

                        return true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        protected void handleRegistration(Boolean result)
        {
            // The spinner is hidden first. loadItemsByCategory shows it again when a fetch starts.
            progressContainer.setVisibility(View.GONE);

            // On false, nothing further happens: no adapter is set and no message is shown.
            if (result)
            {
                try {
                    SharedPreferences myPrefs = getSharedPreferences("sp_name", MODE_PRIVATE);
                    // Kept in the activity field so that handleItems can save this version once
                    // the fetch it triggers succeeds.
                    databaseVersion = response.getString("DatabaseVersion");

                    // Reload items from the server only when the saved database version is outdated
                    if(myPrefs.getString("version", "").equals(response.getString("DatabaseVersion")))
                    {
                        // Example: saved 5 and server 5 shows the stored items at once. A saved
                        // empty value and server 5 runs loadItemsByCategory, whose handleItems
                        // later saves 5.
                        Log.e("Same", "Same");
                        QueryResults<RecipeItem> itemList = database.where(RecipeItem.class).findAll();
                        itemAdapter = new ItemAdapter(CategoryActivity.this, itemList);
                        itemRecyclerView.setAdapter(itemAdapter);
                    }
                    else {
                        Log.e("not Same", "not Same");
                        loadItemsByCategory();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            progressContainer.setVisibility(View.GONE);
        }
    }


    /*
     * Apps data
     * */

    public void loadAppList()
    {
        // Uses the platform connectivity check below, unlike the other loaders, which use
        // WebService.isConnected.
        if (isNetworkAvailable())
        {
            Log.e("Netowrk available", "available");
            try {
                sheetProgressContainer.setVisibility(View.VISIBLE);
                // The parameters are the method getAPPList followed by the AppID pair.
                new AppListTask().execute(new String[]{"getAPPList", "AppID", "26"});
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            // With no network, the sheet just closes and no message is shown.
            bottomSheetDialog.dismiss();
            sheetProgressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A network that is still connecting also counts as available. A null active network means
     * none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Fetches the app list off the main thread into the activity's appList, then fills or
     * dismisses the bottom sheet on the main thread.
     */
    public class AppListTask extends AsyncTask
    {
        boolean hasError = false;
        JSONObject response = new JSONObject();

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchApps((String[]) objects);
        }
        @Override
        protected void onPostExecute(Object o) {
            handleApps((Boolean) o);
        }

        protected Boolean fetchApps(String... param)
        {
            String result = "";

            try
            {
                // The same error marker and NetworkException checks as the other tasks. A success
                // with a non-empty Message yields an empty list.
                result = WebService.callAppService(param);

                if (result.contains("[{'Error':'Error'}]"))
                {
                    hasError = true;
                    return false;
                } else
                {
                    if (result.equals("NetworkException"))
                    {
                        hasError = true;
                        return false;
                    }
                    else
                    {
                        hasError = false;

                        JSONObject obj = new JSONObject(result);

                        response = obj;

                        if(response.getString("Message").equals(""))
                        {
                            // Assigns the activity field from the background thread. handleApps
                            // reads it in onPostExecute, after doInBackground has finished.
                            appList = new JSONArray(obj.getJSONArray("Data").toString());
                        }
                        else
                        {
                            appList = new JSONArray();
                        }

                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        protected void handleApps(Boolean result)
        {
            if (result)
            {
                // An empty list closes the sheet without a message. appList stays empty, so the
                // next opening fetches again.
                if(appList.length() > 0)
                {
                    sheetProgressContainer.setVisibility(View.GONE);
                    sheetRecyclerView.setVisibility(View.VISIBLE);
                    appAdapter = new AppAdapter(CategoryActivity.this, appList);
                    sheetRecyclerView.setAdapter(appAdapter);
                }
                else
                {
                    bottomSheetDialog.dismiss();
                }
            }
            else
            {
                // A service or network error hides the sheet's spinner and shows a toast but
                // leaves the sheet open. A parse failure falls through and only hides the spinner.
                if (hasError)
                {
                    sheetProgressContainer.setVisibility(View.GONE);
                    Toast.makeText(CategoryActivity.this, "Internet connection not available. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            sheetProgressContainer.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled()
        {
            // Runs instead of handleApps when the task is cancelled and hides progressContainer,
            // the item list's spinner.
            progressContainer.setVisibility(View.GONE);
        }
    }

}
