/*
 * Static helpers that build Intents for the picker screens and start them for a result through an
 * Album, plus two permission arrays. The two album launchers share albumIntent, which packs the
 * view id, mode, maximum count, crop ratio and the album's JPEG quality. The viewer launcher packs
 * the image list and its display flags instead. The view id travels with the request and comes
 * back in the result, so the caller can tell which of its views the returned photos belong to.
 */
package ua.com.telbetia.boosik.ui.imagepicker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.ui.imagepicker.activity.AlbumActivity;
import ua.com.telbetia.boosik.ui.imagepicker.activity.ImageSwitcherActivity;
import ua.com.telbetia.boosik.ui.imagepicker.model.SquareImage;
import ua.com.telbetia.boosik.ui.imagepicker.utils.Album;

/**
 * Launchers of the picker screens and the permission sets the app requests. Album results come
 * back with request code 2005, viewer results with 2004.
 */
public final class NavigatorImage {
    public static final String[] PERMISSION_GEO_POSITION_STARTREQUEST = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] PERMISSION_READ_PHONE_STATE_STARTREQUEST = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Private constructor, since every member of the class is static.
     */
    private NavigatorImage() {
    }

    /**
     * Gallery pick of up to maxSelectable photos (0 = no limit).
     */
    public static void startCustomAlbumActivity(Album album, int maxSelectable, int viewId) {
        // A crop width and height of 0 make AlbumActivity skip cropping. MODE_ALBUM opens the
        // system content picker.
        album.startForResult(albumIntent(album, viewId, AlbumActivity.MODE_ALBUM, maxSelectable, 0, 0), 2005);
    }

    /**
     * One photo from the camera (mode 1) or the gallery (mode 2), cropped to width:height.
     */
    public static void startAvatarAlbumActivity(Album album, int viewId, int mode, int width, int height) {
        // A maximum count of 1 also turns off multiple selection in the gallery, because
        // AlbumActivity allows it only when the count is not 1.
        album.startForResult(albumIntent(album, viewId, mode, 1, width, height), 2005);
    }

    /**
     * Full-screen viewer starting at position; with showDelButton its result lists the deleted
     * positions.
     */
    public static void startImageSwitcherActivity(Context context, List<SquareImage> images, int position,
                                                  boolean showDelButton, int placeholderRes, int viewId,
                                                  boolean showPageNumber) {
        // The list is copied into an ArrayList because putExtra needs a Serializable value, and
        // the List interface is not one.
        Intent intent = new Intent(context, ImageSwitcherActivity.class)
                .putExtra(ImageSwitcherActivity.EXTRA_IMAGES, new ArrayList<>(images))
                .putExtra(ImageSwitcherActivity.EXTRA_POSITION, position)
                .putExtra(ImageSwitcherActivity.EXTRA_SHOW_DELETE, showDelButton)
                .putExtra(ImageSwitcherActivity.EXTRA_PLACEHOLDER, placeholderRes)
                .putExtra(ImageSwitcherActivity.EXTRA_SHOW_PAGE_NUMBER, showPageNumber)
                .putExtra(AlbumActivity.EXTRA_VIEW_ID, viewId);
        new Album(context).startForResult(intent, 2004);
    }

    /**
     * Quality is taken from the album's options, so the crop step re-encodes photos at the quality
     * the caller's Album carries.
     */
    private static Intent albumIntent(Album album, int viewId, int mode, int maxCount, int width, int height) {
        return new Intent(album.getContext(), AlbumActivity.class)
                .putExtra(AlbumActivity.EXTRA_VIEW_ID, viewId)
                .putExtra(AlbumActivity.EXTRA_MODE, mode)
                .putExtra(AlbumActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(AlbumActivity.EXTRA_CROP_WIDTH, width)
                .putExtra(AlbumActivity.EXTRA_CROP_HEIGHT, height)
                .putExtra(AlbumActivity.EXTRA_JPEG_QUALITY, album.getOptions().jpegQuality);
    }
}
