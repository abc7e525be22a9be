/*
 * An image view that, when clicked, opens the album screen in camera mode through NavigatorImage,
 * passing its own view id. It then shows the picked photo once a parent forwards the result to one
 * of the onParentResult overloads. The picked local path is stored on a SquareImage model, and
 * updateView chooses what to draw: the local path first, then the internet URL with a placeholder,
 * otherwise the placeholder resource. updateImage lets callers replace that model directly.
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
import ua.com.telbetia.boosik.ui.imagepicker.model.SquareImage;
import ua.com.telbetia.boosik.ui.imagepicker.utils.Album;
import ua.com.telbetia.boosik.ui.imagepicker.utils.ImageGroupDisplayHelper;
import ua.com.telbetia.boosik.utils.Logger;

public class SingleCameraImageView extends SimpleDraweeView implements View.OnClickListener {
    private Album mAlbum;
    private View view;

    /**
     * A value of -1 means this view has no pending pick of its own; it is set on click and reset
     * after a matching result.
     */
    private int clickedViewId = -1;
    private boolean clicked;

    private SquareImage mImage;
    /**
     * Drawable resource shown when neither URL is present, and passed as the placeholder for
     * network loads.
     */
    private int mPlaceholderDrawable;

    public SingleCameraImageView(Context context) {
        super(context);
        init();
    }

    public SingleCameraImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleCameraImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public SingleCameraImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    private void init() {
        setOnClickListener(this);
        mImage = new SquareImage();
        mAlbum = new Album(getContext());
        // Kept so onClick can read this view's tag and id even though the listener's parameter
        // shadows the name.
        view = this;
    }

    private void setAlbumOptions(Album.Options options) {
        this.mAlbum.withOptions(options);
    }

    public void doUpLoadPhotoClick() {
        // The click path always goes through this overload, so clicks launch camera mode with
        // width and height both set to 1.
        doUpLoadPhotoClick(1, 1);
    }

    public void doUpLoadPhotoClick(int width, int height) {
        doTakePhoto(width, height);
    }

    public void doTakePhoto(int width, int height) {
        // The view id travels with the launch; the id-based onParentResult later compares against
        // the id recorded on click.
        NavigatorImage.startAvatarAlbumActivity(mAlbum, getId(), AlbumActivity.MODE_CAMERA, width, height);
    }

    public void doAlbum(int width, int height) {
        NavigatorImage.startAvatarAlbumActivity(mAlbum, getId(), AlbumActivity.MODE_ALBUM, width, height);
    }

    @Override
    public void onClick(View view) {
        Logger.e(SingleCameraImageView.class.getSimpleName() + " onClick view tag " + this.view.getTag());
        // Stores this view's own id, not the click argument's, and marks that this view started
        // the pick.
        this.clickedViewId = this.view.getId();
        this.clicked = true;
        doUpLoadPhotoClick();
    }

    /**
     * Shows the first picked photo if this view started the pick.
     */
    public void onParentResult(int requestCode, Intent data) {

        if (data == null) {
            return;
        }
        // Unchecked cast: the extra is expected to hold a List of Image. A missing extra yields
        // null, which the check below skips.
        List<Image> photos = (List<Image>) data.getSerializableExtra(AlbumActivity.EXTRA_PHOTOS_URL);

        // Only the view whose id its own click recorded takes the result, and then only the first
        // picked photo. Resetting to -1 and clearing the click flag makes a repeated result get ignored.
        if (requestCode == 2005 && photos != null && clicked && clickedViewId == view.getId()) {
            refreshLocalImage(photos.get(0).url);
            clickedViewId = -1;
            clicked = false;
        }
    }

    /**
     * Shows the first picked photo if this view's tag matches the given tag.
     */
    public void onParentResult(int requestCode, Intent data, String imageViewTag) {

        if (data == null) {
            return;
        }
        List<Image> photos = (List<Image>) data.getSerializableExtra(AlbumActivity.EXTRA_PHOTOS_URL);

        // Unlike the id-based overload, this one matches on the tag and ignores the click flag.
        // Clearing the tag afterwards makes a later result carrying the same tag be ignored.
        if (requestCode == 2005 && photos != null && getTag() != null && getTag().equals(imageViewTag)) {
            refreshLocalImage(photos.get(0).url);
            setTag(null);
        }
    }

    private void refreshLocalImage(String url) {

        // A local path set here makes updateView prefer it over any internet URL already on the
        // model.
        mImage.localUrl = url;
        updateView();
    }

    /**
     * update view by data change
     */
    private void updateView() {

        if (mImage.localUrl != null) {
            // Both loaders are asked to decode at 512 by 512.
            ImageGroupDisplayHelper.displayImageLocal(this, mImage.localUrl, 512, 512);
        } else if (mImage.interNetUrl != null) {
            ImageGroupDisplayHelper.displayImage(this, mImage.interNetUrl, mPlaceholderDrawable, 512, 512);
        } else {
            setImageResource(mPlaceholderDrawable);
        }
    }

    public void updateImage(SquareImage data) {
        // Null is replaced with a fresh SquareImage, so later refreshLocalImage and updateView
        // calls never meet a null model.
        mImage = data != null ? data : new SquareImage();
        updateView();
    }

    public String getLocalUrl() {
        // Guards against a missing image.
        return mImage == null ? null : mImage.localUrl;
    }

    private String getPhotoKey() {
        // Builds a time-based key, for example the text image_ followed by the current epoch
        // milliseconds.
        return "image_" + System.currentTimeMillis();
    }

}
