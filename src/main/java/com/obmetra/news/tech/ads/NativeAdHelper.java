/*
 * Loads a Facebook Audience Network native banner ad and renders it inside a given NativeAdLayout.
 * loadNativeBannerAd creates the ad, attaches a listener, starts loading and returns the ad at
 * once. When the listener reports a load for that same instance, bindAdView inflates
 * native_banner_ad_view into the layout, fills in the ad's text, and registers the clickable
 * views. When loading fails, the error is reported and the layout is collapsed on the UI thread.
 */
package com.obmetra.news.tech.ads;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.obmetra.news.tech.R;

import java.util.ArrayList;
import java.util.List;

public class NativeAdHelper {

    private static final String TAG = "";

    static String getTag(){
        return TAG;
    }

    /**
     * The ad's current view registration is dropped first, so the ad can be registered again on
     * the new inflated view.
     */
    private static void bindAdView(NativeBannerAd ad, NativeAdLayout layout, Activity activity) {
        // Unregister last ad
        ad.unregisterView();

        LayoutInflater inflater = LayoutInflater.from(activity);
        // The view is inflated with attachToRoot false and then added explicitly, and the layout
        // is not cleared first.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_view, layout, false);
        layout.addView(adView);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(activity, ad, layout);
        // Clearing the container first ensures it holds exactly one options view at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        // INVISIBLE hides the button but keeps its space, so the rest of the row stays where it
        // is.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // Views that respond to clicks on the ad
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        clickableViews.add(nativeAdIconView);
        clickableViews.add(nativeAdSocialContext);
        clickableViews.add(sponsoredLabel);
        // adView is the tracked container and the icon view receives the ad's icon, and only the
        // five views in the list respond to taps.
        ad.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    public static NativeBannerAd loadNativeBannerAd(final Activity activity, final NativeAdLayout layout){
        // The listener below captures this final reference, so it can compare it with the Ad
        // passed to its callbacks.
        final NativeBannerAd nativeBannerAd = new NativeBannerAd(activity, "");
        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
                ErrorReporter.reportException(new Exception("NativeAdException: " + adError.getErrorMessage(), null), activity);
                // View changes must run on the UI thread, so the collapse is posted there.
                activity.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               try{
                                                   layout.setVisibility(View.GONE);
                                                   // The cast throws if the parent does not use margin
                                                   // params, and the catch below reports that case
                                                   // instead of crashing.
                                                   ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                                                   // Zeroing the height and margins removes any space
                                                   // the layout reserved, beyond what GONE does alone.
                                                   p.height = 0;
                                                   p.topMargin = 0;
                                                   p.bottomMargin = 0;
                                               } catch (Exception ex){
                                                   ErrorReporter.reportException(ex, activity);
                                                   ex.printStackTrace();
                                               }
                                           }
                                       }
                );
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d(TAG, "Native ad is loaded and ready to be displayed!");
                // Only a callback for this exact instance binds views, so a stray callback for
                // another ad is ignored.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                bindAdView(nativeBannerAd, layout, activity);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(TAG, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(TAG, "Native ad impression logged!");
            }
        };

        nativeBannerAd.setAdListener(nativeAdListener);
        // loadAd starts the load and returns at once, and the listener does the rest later.
        nativeBannerAd.loadAd();
        return nativeBannerAd;
    }
}
