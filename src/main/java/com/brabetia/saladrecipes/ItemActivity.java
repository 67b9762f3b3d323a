/*
 * Shows one recipe. It reads the item name and ID from the launching intent, looks up the
 * RecipeItem in the local Database, loads its image with Glide, and renders the name and the
 * HTML-parsed content in a title view and a TextSwitcher. A banner ad loads on create and is
 * paused, resumed and destroyed along with the activity. Leaving by the on-screen back button or
 * the back key starts an interstitial request just before the activity finishes. Its listener
 * calls showInterstitial once the ad has loaded. Ad clicks that leave the app are logged to
 * Firebase Analytics.
 */
package com.brabetia.saladrecipes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brabetia.saladrecipes.util.CustomTypefaceSpan;

import unnamed.Database;
import unnamed.RecipeItem;

public class ItemActivity extends AppCompatActivity{

    ImageView backButton, shareButton, imageView;
    Database database;
    Typeface nilkanthTypeface, hariTypeface, verdanaTypeface;
    FirebaseAnalytics analytics;
    TextView titleView;
    private TextSwitcher textSwitcher;
    String itemName = "", itemId;
    RecipeItem item;
    private AdView adView;
    /**
     * A new instance is created on each back action, and the field is null until then, so
     * showInterstitial may only run from a listener attached after this is assigned.
     */
    InterstitialAd interstitialAd;
    /**
     * Kept as a field so the share listener sends the same rendered text that the switcher shows.
     */
    Spanned description;
    /**
     * A null url clears any pending Glide request on the view and empties it, so a missing image
     * path shows nothing rather than a stale picture. A non-null url shows the launcher icon while
     * loading and on error, with results cached on disk. Exceptions are printed, not thrown.
     */
    public void loadImage(String url, ImageView imageView) {
        try {
            if (url != null) {
                Glide.with(ItemActivity.this)
                        .load(url)
                        .placeholder(R.mipmap.ic_launcher)
                        .crossFade()
                        .thumbnail(0.5f)
                        .error(R.mipmap.ic_launcher)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);
            } else {
                Glide.clear(imageView);
                imageView.setImageDrawable(null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The isLoaded check makes a call before the ad has finished loading do nothing.
     */
    private void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.titie);
        shareButton = findViewById(R.id.share);
        textSwitcher = findViewById(R.id.textSwitcher);
        imageView = findViewById(R.id.imageView);
        // The factory must be set before setText, because the switcher builds its child views
        // through it.
        textSwitcher.setFactory(new TextViewFactory());
        analytics = FirebaseAnalytics.getInstance(this);
        database = Database.getDefaultInstance();

        AdRequest adRequest = new AdRequest.Builder().build();

        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
        // A banner click that leaves the app is logged as an add_to_cart event with fixed banner
        // labels.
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
        // Both extras are required, because getExtras() and the lookup below assume the caller
        // supplied them.
        itemName = getIntent().getExtras().getString("ItemName");
        itemId = getIntent().getExtras().getString("ItemID");

        // The ItemID must match a stored record, since item is dereferenced below without a check.
        item = database.where(RecipeItem.class).equalTo("ItemID", itemId).findFirst();

        nilkanthTypeface = Typeface.createFromAsset(ItemActivity.this.getAssets(), "nilkanth.ttf");
        hariTypeface = Typeface.createFromAsset(ItemActivity.this.getAssets(), "hari.ttf");
        verdanaTypeface = Typeface.createFromAsset(ItemActivity.this.getAssets(), "verdana.ttf");

        loadImage(item.getImagePath(), imageView);

        SpannableStringBuilder titleSpannable = new SpannableStringBuilder(itemName);
        // Each span covers the whole name, and SPAN_EXCLUSIVE_INCLUSIVE also extends it to text
        // appended at the end.
        titleSpannable.setSpan(new CustomTypefaceSpan("", nilkanthTypeface), 0, itemName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleSpannable.setSpan(new CustomTypefaceSpan("", hariTypeface), 0, itemName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleSpannable.setSpan(new CustomTypefaceSpan("", verdanaTypeface), 0, itemName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleView.setText(titleSpannable);

        SpannableStringBuilder descriptionSpannable = new SpannableStringBuilder(item.getItemContent());
        descriptionSpannable.setSpan(new CustomTypefaceSpan("", nilkanthTypeface), 0, item.getItemContent().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        descriptionSpannable.setSpan(new CustomTypefaceSpan("", hariTypeface), 0, item.getItemContent().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        descriptionSpannable.setSpan(new CustomTypefaceSpan("", verdanaTypeface), 0, item.getItemContent().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The content is parsed as HTML, so markup stored in the item renders as styled text.
        description = Html.fromHtml(descriptionSpannable+"");
        textSwitcher.setText(description);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sends the plain text of the rendered description, plus a trailing period,
                // through the system chooser.
                intent.putExtra(Intent.EXTRA_TEXT, description+".");
                startActivity(Intent.createChooser(intent, "Send Message Via... "));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The request starts and finish() runs right after it. The ad appears only if
                // onAdLoaded fires later.
                interstitialAd = new InterstitialAd(ItemActivity.this);
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        showInterstitial();
                    }
                });
                finish();
            }
        });
    }
    /**
     * Builds the views that the TextSwitcher swaps between: black italic text at 20sp.
     */
    class TextViewFactory implements ViewSwitcher.ViewFactory  {
        @Override
        public View makeView() {
            TextView view = new TextView(ItemActivity.this);
            view.setTextColor(Color.parseColor("#000000"));
            view. setTypeface(null, Typeface.ITALIC);
            view.setTextSize(20);
            return view;
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, mirroring
        // the activity lifecycle.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    @Override
    public void onBackPressed() {
        // Same interstitial flow as the back button, except that clicks leaving the app are logged
        // with interstitial labels, and super.onBackPressed finishes the activity.
        interstitialAd = new InterstitialAd(ItemActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "Salad Interstitial");
                bundle.putString("item_name", "Salad Interstitial");
                bundle.putString("content_type", "Interstitial");
                analytics.logEvent("add_to_cart", bundle);
            }
        });
        super.onBackPressed();

    }
    @Override
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
