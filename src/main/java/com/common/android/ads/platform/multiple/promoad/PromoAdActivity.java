/*
 * Builds the layout in code: the creative fills the screen and the Close button sits at the top
 * end. The ad's listener arrives through the static sAdListener, which onCreate moves into an
 * instance field. Open is reported at the end of onCreate and close from onDestroy, so finishing
 * by the button or by back both count as a close.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.callback.MkAdPluginListener;

import java.io.File;

/**
 * The promo screen of a house ad: the promo's downloaded video, else its image, and a Close button.
 * A tap on the creative opens the store page of the promoted app.
 */
public class PromoAdActivity extends Activity {

    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_BUNDLE_ID = "bundle_id";
    /**
     * The ad that starts this screen; it hears open, click and close.
     */
    public static MkAdPluginListener sAdListener;
    private MkAdPluginListener mAdListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdListener = sAdListener;
        // Clearing the static field at once ties the listener to this screen, leaving the field
        // free for the next ad's show to set.
        sAdListener = null;

        View creative;
        String videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        // A null path or a deleted video file falls back to the image path, which may itself be
        // null.
        if (videoPath != null && new File(videoPath).exists()) {
            VideoView videoView = new VideoView(this);
            videoView.setVideoPath(videoPath);
            videoView.start();
            creative = videoView;
        } else {
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(EXTRA_IMAGE_PATH)));
            creative = imageView;
        }
        creative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdListener != null) {
                    mAdListener.onAdPluginClicked();
                }
                // The click is reported before the store page opens. That page is built from the
                // promo's bundle id.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + getIntent().getStringExtra(EXTRA_BUNDLE_ID))));
            }
        });

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(creative, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        if (mAdListener != null) {
            mAdListener.onAdPluginOpened();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdListener != null) {
            // Always CLOSED, never COMPLETED, so a promo never triggers the reward callback in
            // MkInterstitial.onAdPluginClosed.
            mAdListener.onAdPluginClosed(AdCloseType.CLOSED);
        }
    }
}
