package com.common.android.ads.platform.multiple.videonative;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;

import java.io.File;
import java.util.Objects;

/**
 * One house promo of the promo JSON. Gson maps the JSON fields onto it; its state fields are kept
 * in the cached JSON too.
 */
public class DfpCustomPromo {

    /** A full-screen promo: an image and a video. */
    public static final String FLAG_VITIAL = "vitial";
    /** A banner promo: a GIF. */
    public static final String FLAG_BANNER = "banner";
    /** A scrolling banner promo: an icon and a GIF. */
    public static final String FLAG_SCROLLING_BANNER = "scrolling_banner";

    /** Failed downloads past this many stop the retries. */
    private static final int MAX_DOWNLOAD_RETRY = 3;

    private String uuid;
    private String bundleId;
    private int rank;
    private int frequency;
    private String type;
    private String imageUrl;
    private String videoUrl;
    private String gifUrl;
    private String iconUrl;

    private boolean appInstalled;
    private boolean assetsLoaded;
    private int showedCounter;
    private int downloadFailedCounter;

    public String getUuid() {
        return uuid;
    }

    public String getBundleId() {
        return bundleId;
    }

    public int getRank() {
        return rank;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getType() {
        return type;
    }

    public String getImageDownloadUrl() {
        return imageUrl;
    }

    public String getVideoDownloadUrl() {
        return videoUrl;
    }

    public String getGifDownloadUrl() {
        return gifUrl;
    }

    public String getIconDownloadUrl() {
        return iconUrl;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(boolean appInstalled) {
        this.appInstalled = appInstalled;
    }

    public boolean isAssetsLoaded() {
        return assetsLoaded;
    }

    public void setAssetsLoaded(boolean assetsLoaded) {
        this.assetsLoaded = assetsLoaded;
    }

    public int getShowedCounter() {
        return showedCounter;
    }

    public void updateShowedCounter() {
        showedCounter++;
    }

    public int getDownloadFailedCounter() {
        return downloadFailedCounter;
    }

    public void updateDownloadFailedCounter() {
        downloadFailedCounter++;
    }

    public boolean canRetryDownload() {
        return downloadFailedCounter <= MAX_DOWNLOAD_RETRY;
    }

    /**
     * Identifies the creative: its uuid, bundle id, type and asset urls.
     */
    public String getCalculatedUniqueKey() {
        return MD5Util.encodeByMD5(uuid + "|" + bundleId + "|" + type + "|" + imageUrl + "|" + videoUrl
                + "|" + gifUrl + "|" + iconUrl);
    }

    public boolean isEquals(DfpCustomPromo other) {
        return other != null && getCalculatedUniqueKey().equals(other.getCalculatedUniqueKey());
    }

    /**
     * Where PromoAdCreative downloads the url to: the files dir, MD5 of the url plus its extension.
     */
    public static File getAssetFile(String url) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        return new File(context.getFilesDir(), MD5Util.encodeByMD5(url) + AppUtils.getFileExtFromUrl(url));
    }

    /**
     * True when an asset of its type lies downloaded in the files dir: the image or the video of a
     * full-screen promo, the GIF of a banner, the icon or the GIF of a scrolling banner.
     */
    public boolean checkAdFilesAvailable() {
        if (FLAG_BANNER.equals(type)) {
            return isAssetFileAvailable(gifUrl);
        }
        if (FLAG_SCROLLING_BANNER.equals(type)) {
            return isAssetFileAvailable(iconUrl) || isAssetFileAvailable(gifUrl);
        }
        return isAssetFileAvailable(imageUrl) || isAssetFileAvailable(videoUrl);
    }

    private static boolean isAssetFileAvailable(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        File file = getAssetFile(url);
        return file.exists() && file.length() > 0;
    }

    /**
     * Not installed, and shown fewer times than its frequency.
     */
    public boolean isAvailableForPick() {
        return !appInstalled && showedCounter < frequency;
    }

    public boolean isAvailableForShow() {
        return isAvailableForPick() && checkAdFilesAvailable();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DfpCustomPromo)) {
            return false;
        }
        DfpCustomPromo that = (DfpCustomPromo) o;
        return rank == that.rank && frequency == that.frequency && Objects.equals(uuid, that.uuid)
                && Objects.equals(bundleId, that.bundleId) && Objects.equals(type, that.type)
                && Objects.equals(imageUrl, that.imageUrl) && Objects.equals(videoUrl, that.videoUrl)
                && Objects.equals(gifUrl, that.gifUrl) && Objects.equals(iconUrl, that.iconUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, bundleId, rank, frequency, type, imageUrl, videoUrl, gifUrl, iconUrl);
    }

    @Override
    public String toString() {
        return type + ":" + bundleId + "[" + uuid + "] rank=" + rank + " showed=" + showedCounter + "/" + frequency;
    }
}
