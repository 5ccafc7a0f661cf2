/*
 * The project editor's screen. onCreate opens or creates the project in AppContext.mediaImporter,
 * which the screens it starts also read, and binds the clip grid's adapter to the video track's
 * own segment list. onResume redraws the grid and the music list from that shared timeline, so
 * edits made by the other screens appear on return. onActivityResult acts only on a delete
 * answered by the video preview and on a picked audio file. When ads are enabled, one native ad
 * view is built and two loads start; their callbacks receive this activity, and populateNativeAd
 * and clearAdViews are there for them.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.nortedex.chenyang.videopad.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import app.common.AppContext;
import app.log.Project;
import app.preview.ExportAdListener;
import app.preview.ExportAdLoadCallback;
import app.preview.FeatureAdListener;
import app.preview.FeatureAdLoadCallback;
import app.preview.ImportMusicDialogListener;
import app.preview.MusicRowClickListener;
import app.preview.ProjectThumbnailAdapter;
import app.timeline.AudioClip;
import app.timeline.MusicTrack;
import app.timeline.Segment;
import app.timeline.Timeline;

/**
 * The project editor: opens or creates the project named by AppContext.projectKey ("" = a new one) and shows its
 * clips, its music and voice-over, and the buttons that import media and open the clip, caption and preview screens.
 */
public class AddProjectActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult. Every import button shares REQUEST_IMPORT.
     * onActivityResult acts only on REQUEST_PREVIEW_VIDEO and REQUEST_IMPORT_MUSIC; for the other
     * codes the return is handled by the redraw in onResume.
     */
    public static final int REQUEST_IMPORT = 1;
    public static final int REQUEST_CUT_VIDEO = 2;
    public static final int REQUEST_PREVIEW_VIDEO = 3;
    public static final int REQUEST_PREVIEW_PHOTO = 4;
    public static final int REQUEST_IMPORT_MUSIC = 5;

    /**
     * Starts at -1 while no clip is selected. onClickedSelectButton sets it from the button's tag.
     */
    public int selectedIndex = -1;       // segmentId of the selected clip
    public View selectedView;            // its select button
    public DisplayImageOptions imageOptions;
    public ProjectThumbnailAdapter adapter;

    /**
     * Destroyed and set back to null in onDestroy when it is set.
     */
    public NativeAd nativeAd;
    /**
     * Inflated in onCreate only when ads are enabled, so it stays null otherwise, and so do both
     * loaders.
     */
    public NativeAdView nativeAdView;
    /**
     * The two ad slots. clearAdViews empties both of them, so onCreate must have found them before
     * it is called.
     */
    public ViewGroup adPlaceholder;
    public ViewGroup featureAdPlaceholder;
    /**
     * Both loaders use the same ad unit id and differ only in their load callback and listener
     * classes.
     */
    public AdLoader adLoader;
    public AdLoader featureAdLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // open the project (or create it) as the one every screen works on
        AppContext.mediaImporter = new Project();
        // An empty key is passed as null, which asks open to create a new project. When open
        // fails, the activity finishes before setContentView, so none of the view fields are set.
        if (!AppContext.mediaImporter.open(AppContext.projectKey.length() < 1 ? null : AppContext.projectKey, this)) {
            finish();
            return;
        }
        // The id is written back so that a later onCreate with a non-empty key reopens this
        // project instead of creating another one.
        AppContext.projectKey = AppContext.mediaImporter.projectId;

        setContentView(R.layout.activity_add_project);
        setTitle(AppContext.mediaImporter.title);

        // Thumbnails are cached in memory only and decoded as RGB_565, which uses 2 bytes per
        // pixel instead of the 4 of ARGB_8888. The same placeholder shows for an empty uri, a
        // failure and while loading.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
        builder.showImageOnFail(R.drawable.dangkr_no_picture_small);
        builder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.displayer(new SimpleBitmapDisplayer());
        imageOptions = builder.build();

        adapter = new ProjectThumbnailAdapter(this, this);
        // The adapter holds the track's list object itself, not a copy, so any change to it shows
        // after notifyDataSetChanged.
        adapter.items = AppContext.mediaImporter.timeline.videoTrack.segments;
        ((GridView) findViewById(R.id.clip_grid)).setAdapter(adapter);

        adPlaceholder = findViewById(R.id.fl_adplaceholder);
        featureAdPlaceholder = findViewById(R.id.fl_feature_adplaceholder);
        // The placeholders are looked up whether or not ads are enabled, because clearAdViews uses
        // them in both cases.
        if (AppContext.adsEnabled) {
            // Every asset view is registered with the ad view. populateNativeAd later casts them
            // to TextView, Button, ImageView and RatingBar, so the layout must keep those types.
            nativeAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(R.id.ad_media));
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
            nativeAdView.setPriceView(nativeAdView.findViewById(R.id.ad_price));
            nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
            nativeAdView.setStoreView(nativeAdView.findViewById(R.id.ad_store));
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));

            featureAdLoader = new AdLoader.Builder(this, AppContext.nativeAdUnitId)
                    .forNativeAd(new FeatureAdLoadCallback(this))
                    .withAdListener(new FeatureAdListener(this))
                    .build();
            adLoader = new AdLoader.Builder(this, AppContext.nativeAdUnitId)
                    .forNativeAd(new ExportAdLoadCallback(this))
                    .withAdListener(new ExportAdListener(this))
                    .build();
            featureAdLoader.loadAd(new AdRequest.Builder().build());
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the screen, including the first show after onCreate, and it
        // replaces any selection-independent state of the lists.
        refreshViews();
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before super.onDestroy, and the field is cleared so that a second
        // destroy cannot happen through it.
        if (null != nativeAd) {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroy();
    }

    // show the clips and the music / voice-over list of the open project
    public void refreshViews() {
        Timeline timeline = AppContext.mediaImporter.timeline;
        adapter.items = timeline.videoTrack.segments;
        adapter.notifyDataSetChanged();

        ViewGroup musicList = findViewById(R.id.list_music);
        // The music list is rebuilt from scratch on each refresh, so no rows are left over after
        // clips are removed.
        musicList.removeAllViews();
        MusicRowClickListener listener = new MusicRowClickListener(this);
        // The fixed first row carries tag -1, while each clip row carries its segmentId. The one
        // shared MusicRowClickListener tells them apart by the tag.
        addMusicRow(musicList, getString(R.string.record_voice_row), -1, listener);
        for (int i = 0; i < timeline.audioTrack.getSegmentCount(); i++) {
            AudioClip clip = (AudioClip) timeline.audioTrack.getSegmentAt(i);
            // Times are in milliseconds. For example, a clip from 5000 to 65000 shows as
            // "00:05--01:05".
            addMusicRow(musicList, clip.songName + "  " + formatTime(clip.startTime) + "--" + formatTime(clip.endTime),
                    clip.segmentId, listener);
        }
    }

    public void addMusicRow(ViewGroup list, String text, int tag, View.OnClickListener listener) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setPadding(16, 16, 16, 16);
        // The int is boxed as an Integer, so listeners must read the tag as Integer.
        row.setTag(tag);
        row.setOnClickListener(listener);
        list.addView(row);
    }

    public static String formatTime(long mSec) {
        // Milliseconds are cut to whole seconds, and the minutes do not wrap at an hour. For
        // example, 3725000 ms gives 3725 s, shown as "62:05".
        long time = mSec / 1000L;
        return String.format("%02d:%02d", time / 60L, time % 60L);
    }

    public void onClickedImportVideoButton(View view) {
        Intent intent = new Intent(this, ListAlbumActivity.class);
        // ListAlbumActivity reads MediaType. The video button passes 0 and the photo button passes
        // 3.
        intent.putExtra("MediaType", 0);
        startActivityForResult(intent, REQUEST_IMPORT);
    }

    public void onClickedImportPhotoButton(View view) {
        Intent intent = new Intent(this, ListAlbumActivity.class);
        intent.putExtra("MediaType", 3);
        startActivityForResult(intent, REQUEST_IMPORT);
    }

    public void onClickedImportByTimeButton(View view) {
        // Both this and the location import use REQUEST_IMPORT, whose result needs no handling
        // here.
        startActivityForResult(new Intent(this, ImportByTimeActivity.class), REQUEST_IMPORT);
    }

    public void onClickedImportByLocationButton(View view) {
        startActivityForResult(new Intent(this, SelectMapActivity.class), REQUEST_IMPORT);
    }

    // pick an audio file; it is added as music in onActivityResult
    public void onClickedImportMusicButton(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_IMPORT_MUSIC);
    }

    public void onClickedAddCaptionButton(View view) {
        startActivity(new Intent(this, AddCaptionActivity.class));
    }

    public void onClickedPreviewProductButton(View view) {
        // a project without music: offer to import some first
        if (AppContext.mediaImporter.timeline.audioTrack.getSegmentCount() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_music_note));
            builder.setPositiveButton(getString(R.string.import_music_btn), new ImportMusicDialogListener(this));
            builder.setNegativeButton(getString(R.string.preview_product_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(AddProjectActivity.this, PreviewProductActivity.class));
                }
            });
            builder.show();
            // Without this return, the preview would open at once behind the dialog, whichever
            // button is pressed.
            return;
        }
        startActivity(new Intent(this, PreviewProductActivity.class));
    }

    // a clip's thumbnail: videos open the trim screen, photos the photo screen
    public void onClickedClipItem(View view) {
        // The view's tag must be an Integer segmentId, or the cast throws. The lookup returns null
        // when no segment has that id, and then nothing happens.
        Segment segment = AppContext.mediaImporter.timeline.videoTrack.findSegmentById((Integer) view.getTag());
        if (null == segment) return;
        // Type 0 takes the video branch; every other type is handled as a photo.
        if (segment.type == 0) {
            Intent intent = new Intent(this, CutVideoActivity.class);
            intent.putExtra("segmentId", segment.segmentId);
            startActivityForResult(intent, REQUEST_CUT_VIDEO);
        } else {
            Intent intent = new Intent(this, PreviewPhotoActivity.class);
            intent.putExtra("segmentId", segment.segmentId);
            startActivityForResult(intent, REQUEST_PREVIEW_PHOTO);
        }
    }

    // a clip's play button: videos play in the preview screen, photos open the photo screen
    public void onClickedPlayButton(View view) {
        Segment segment = AppContext.mediaImporter.timeline.videoTrack.findSegmentById((Integer) view.getTag());
        if (null == segment) return;
        if (segment.type == 0) {
            Intent intent = new Intent(this, PreviewVideoActivity.class);
            intent.putExtra("segmentId", segment.segmentId);
            startActivityForResult(intent, REQUEST_PREVIEW_VIDEO);
        } else {
            // A photo's play button reuses the thumbnail path with the same tagged view, so both
            // open PreviewPhotoActivity.
            onClickedClipItem(view);
        }
    }

    public void onClickedSelectButton(View view) {
        selectedIndex = (Integer) view.getTag();
        // The grid is redrawn so the adapter can show the new selection.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or a result without an Intent, changes nothing.
        if (resultCode != Activity.RESULT_OK || null == data) return;
        if (requestCode == REQUEST_PREVIEW_VIDEO && "Del".equals(data.getStringExtra("operation"))) {
            // the same delete as CutVideoActivity's
            CutVideoActivity.removeSegment(null, data.getIntExtra("segmentId", -1));
        } else if (requestCode == REQUEST_IMPORT_MUSIC && null != data.getData()) {
            addMusic(data.getData());
        }
        // the lists are shown again in onResume
    }

    // add an audio file as a music clip after the music already there, as AddVoiceActivity adds its voice clip
    public void addMusic(Uri uri) {
        // The clip gets its id and index from the music track's counters and is placed at the
        // track's current total length, so music clips run end to end. For example, if the clips
        // already there total 30000 ms, the new one starts at 30000. When clip.open fails, the
        // clip is dropped and nothing is stored.
        Timeline timeline = AppContext.mediaImporter.timeline;
        MusicTrack musicTrack = timeline.audioTrack;
        AudioClip clip = new AudioClip(0, 1, musicTrack.nextSegmentId(), musicTrack.trackType,
                AppContext.mediaImporter.projectId, musicTrack.nextSegmentIndex());
        if (clip.open(uri.toString(), "")) {
            int startTime = (int) musicTrack.computeTotalLength();
            clip.setStartTime(startTime, false);
            musicTrack.addSegment(clip);
            clip.insertSegmentRow();
            timeline.adjustClip(clip, startTime);
        }
    }

    // fill the ad view with the assets of a loaded ad
    public void populateNativeAd(NativeAd ad, NativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        // The main image or video comes from the ad's media content.
        adView.getMediaView().setMediaContent(ad.getMediaContent());

        // A missing optional asset is hidden with INVISIBLE, which keeps its space. A missing icon
        // uses GONE, which frees its space.
        adView.getBodyView().setVisibility(null == ad.getBody() ? View.INVISIBLE : View.VISIBLE);
        ((TextView) adView.getBodyView()).setText(ad.getBody());
        adView.getCallToActionView().setVisibility(null == ad.getCallToAction() ? View.INVISIBLE : View.VISIBLE);
        ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        if (null == ad.getIcon()) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        adView.getPriceView().setVisibility(null == ad.getPrice() ? View.INVISIBLE : View.VISIBLE);
        ((TextView) adView.getPriceView()).setText(ad.getPrice());
        adView.getStoreView().setVisibility(null == ad.getStore() ? View.INVISIBLE : View.VISIBLE);
        ((TextView) adView.getStoreView()).setText(ad.getStore());
        if (null == ad.getStarRating()) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        adView.getAdvertiserView().setVisibility(null == ad.getAdvertiser() ? View.INVISIBLE : View.VISIBLE);
        ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());

        // This is called after all asset views are filled, so the view registers the ad with its
        // completed assets.
        adView.setNativeAd(ad);
    }

    // take the ad view out of both ad slots
    public void clearAdViews() {
        // There is no null check: both slots come from findViewById in onCreate.
        adPlaceholder.removeAllViews();
        featureAdPlaceholder.removeAllViews();
    }
}
