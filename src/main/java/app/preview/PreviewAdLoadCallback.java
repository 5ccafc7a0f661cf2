/*
 * Binds a freshly loaded native ad into the preview activity's prebuilt NativeAdView and shows it.
 * The callback first drops the ad if the activity is finishing or rotating. Otherwise it destroys
 * any ad the activity already holds and stores the new one in activity.nativeAd. It then copies
 * each asset into the matching registered child view, hiding views whose asset is missing. Last,
 * it registers the ad on the view, attaches video callbacks, and adds the view to the activity's
 * container.
 */
package app.preview;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.nortedex.chenyang.videopad.UILevel.PreviewProductActivity;

import java.util.Objects;

public class PreviewAdLoadCallback implements NativeAd.OnNativeAdLoadedListener{
    public final PreviewProductActivity activity;

    public PreviewAdLoadCallback(PreviewProductActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onNativeAdLoaded(final NativeAd nativeAd) {

        // the screen is going away: release the freshly loaded ad instead of showing it
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            nativeAd.destroy();
            return;
        }
        // Only one native ad is held at a time, and the previous one is destroyed before it is
        // replaced.
        if (activity.nativeAd != null) {
            activity.nativeAd.destroy();
            activity.nativeAd = null;
        }
        activity.nativeAd = nativeAd;

        // The view must already have its headline, media, body, call-to-action, icon, price,
        // store, rating and advertiser views registered. Each requireNonNull throws
        // NullPointerException if one is absent.
        NativeAdView adView = activity.nativeAdView;

        TextView headlineView = (TextView) Objects.requireNonNull(adView.getHeadlineView());
        headlineView.setText(nativeAd.getHeadline());

        MediaView mediaView = adView.getMediaView();
        Objects.requireNonNull(mediaView);
        mediaView.setMediaContent(Objects.requireNonNull(nativeAd.getMediaContent()));

        // A missing text asset makes the view INVISIBLE, so it keeps its space and the layout does
        // not shift.
        if (nativeAd.getBody() == null) {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // The icon uses GONE instead of INVISIBLE, so a missing icon frees its space in the
        // layout.
        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // The rating arrives as a Double and is narrowed to float for the RatingBar.
        if (nativeAd.getStarRating() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView()))
                    .setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // The ad is registered only after every asset view is populated, so the SDK sees the final
        // content.
        adView.setNativeAd(nativeAd);
        // The media content was already checked as non-null above, so this chained call relies on
        // that earlier check.
        nativeAd.getMediaContent().getVideoController().setVideoLifecycleCallbacks(new PreviewVideoCallback(activity));

        // The activity's existing ad views are removed before the newly bound view is added to
        // adContainer.
        activity.removeAdViews();

        activity.adContainer.addView(activity.nativeAdView);
    }
}
