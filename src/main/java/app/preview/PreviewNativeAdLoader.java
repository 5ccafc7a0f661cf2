package app.preview;

import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.nortedex.chenyang.videopad.UILevel.PreviewProductActivity;

import e3.ao;
import e3.jz;

import app.ads.task.t0_2;

import java.util.Objects;

public class PreviewNativeAdLoader implements n2.b_2.c_2{
    public final PreviewProductActivity activity;

    public PreviewNativeAdLoader(PreviewProductActivity activity) {
        this.activity=activity;
    }

    @Override
    public void a(final n2.b_2 nativeAd) {

        // the screen is going away: release the freshly loaded ad instead of showing it
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            nativeAd.a();
            return;
        }
        if (activity.nativeAd != null) {
            activity.nativeAd.a();
            activity.nativeAd = null;
        }
        activity.nativeAd = nativeAd;

        NativeAdView adView = activity.nativeAdView;

        TextView headlineView = (TextView) Objects.requireNonNull(adView.getHeadlineView());
        jz nativeAdImpl = (jz) nativeAd;
        String headline = null;
        try {
            headline = nativeAdImpl.a.i();
        } catch (RemoteException e) {
            t0_2.h("", e);
        }
        headlineView.setText(headline);

        MediaView mediaView = adView.getMediaView();
        Objects.requireNonNull(mediaView);
        mediaView.setMediaContent(Objects.requireNonNull(nativeAd.e()));

        if (nativeAd.c() == null) {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.c());
        }

        if (nativeAd.d() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.d());
        }

        if (nativeAdImpl.c == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(
                    nativeAdImpl.c.b);
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.f() == null) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.f());
        }

        if (nativeAd.h() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.h());
        }

        if (nativeAd.g() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.g().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.b() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView()))
                    .setText(nativeAd.b());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
        ((ao) nativeAd.e()).a().a(new PreviewVideoCallback(activity));

        activity.prepareAdContainer();

        activity.adContainer.addView(activity.nativeAdView);
    }
}
