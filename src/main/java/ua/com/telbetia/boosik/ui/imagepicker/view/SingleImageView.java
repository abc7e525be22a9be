/*
 * Drawee view that opens the album picker when tapped and shows the photo that comes back. The
 * host activity receives the result and must forward it to one of the two onParentResult
 * overloads. The first accepts it only after this view's own click; the second accepts it only
 * when the view's tag equals the given string. Both read the list under
 * AlbumActivity.EXTRA_PHOTOS_URL for request code 2005, show its first photo decoded at 512 by
 * 512, and remember that path for getLocalUrl.
 */
package ua.com.telbetia.boosik.ui.imagepicker.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import ua.com.telbetia.boosik.ui.imagepicker.NavigatorImage;
import ua.com.telbetia.boosik.ui.imagepicker.activity.AlbumActivity;
import ua.com.telbetia.boosik.ui.imagepicker.model.Image;
import ua.com.telbetia.boosik.ui.imagepicker.utils.Album;
import ua.com.telbetia.boosik.ui.imagepicker.utils.ImageGroupDisplayHelper;

/**
 * Single photo picked from the gallery, cropped square; the gallery twin of
 * SingleCameraImageView. A host may replace the click listener and call doUpLoadPhotoClick
 * itself, matching results by tag.
 */
public class SingleImageView extends SimpleDraweeView implements View.OnClickListener {
    private Album mAlbum;
    /**
     * Id captured on click; -1 when no pick started by this view is pending.
     */
    private int clickedViewId = -1;
    private boolean pickPending;
    private String localUrl;

    public SingleImageView(Context context) {
        super(context);
        init();
    }

    public SingleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SingleImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    private void init() {
        setOnClickListener(this);
        mAlbum = new Album(getContext());
    }

    public void doUpLoadPhotoClick() {
        NavigatorImage.startAvatarAlbumActivity(mAlbum, getId(), AlbumActivity.MODE_ALBUM, 1, 1);
    }

    @Override
    public void onClick(View view) {
        clickedViewId = getId();
        pickPending = true;
        doUpLoadPhotoClick();
    }

    /**
     * Shows the first picked photo if this view's own click started the pick.
     */
    public void onParentResult(int requestCode, Intent data) {
        List<Image> photos = photos(requestCode, data);
        // Both flags must hold, so results of picks started elsewhere, or a second delivery of the
        // same result, are ignored.
        if (photos != null && pickPending && clickedViewId == getId()) {
            showLocal(photos.get(0).url);
            // Cleared after use so the next result is not applied twice.
            clickedViewId = -1;
            pickPending = false;
        }
    }

    /**
     * Shows the first picked photo if this view's tag matches; the tag is then cleared.
     */
    public void onParentResult(int requestCode, Intent data, String imageViewTag) {
        List<Image> photos = photos(requestCode, data);
        // The tag must be equal to the string, so a tag of any other type never matches.
        if (photos != null && getTag() != null && getTag().equals(imageViewTag)) {
            showLocal(photos.get(0).url);
            // Clearing the tag lets the host tag another view for the next pick.
            setTag(null);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Image> photos(int requestCode, Intent data) {
        if (requestCode != 2005 || data == null) {
            return null;
        }
        List<Image> photos = (List<Image>) data.getSerializableExtra(AlbumActivity.EXTRA_PHOTOS_URL);
        // An empty list becomes null, so callers may read element 0 without a size check.
        return photos == null || photos.isEmpty() ? null : photos;
    }

    private void showLocal(String url) {
        localUrl = url;
        ImageGroupDisplayHelper.displayImageLocal(this, url, 512, 512);
    }

    public String getLocalUrl() {
        return localUrl;
    }
}
