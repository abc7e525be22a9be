/*
 * Holds a list of square images, shows them in a grid and resizes that grid to fit them. Images
 * come from the camera or album screens this view starts, which the hosting activity or fragment
 * must forward to onParentResult, or from the update and set methods that replace the whole list.
 * Every change to preImages ends in updateImages, which hands the list to the adapter and resizes
 * the grid once layout has run. A tap opens an image switcher on the same list, and
 * ImageGroupSavedState carries the list across view recreation.
 */
package ua.com.telbetia.boosik.ui.imagepicker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.ui.imagepicker.GridSquareAdapter;
import ua.com.telbetia.boosik.ui.imagepicker.NavigatorImage;
import ua.com.telbetia.boosik.ui.imagepicker.activity.AlbumActivity;
import ua.com.telbetia.boosik.ui.imagepicker.activity.UserCameraActivity;
import ua.com.telbetia.boosik.ui.imagepicker.model.Image;
import ua.com.telbetia.boosik.ui.imagepicker.model.SquareImage;
import ua.com.telbetia.boosik.ui.imagepicker.utils.Album;
import ua.com.telbetia.boosik.ui.imagepicker.utils.ImageGroupSavedState;
import ua.com.telbetia.boosik.utils.Logger;

public class ImagePicker extends LinearLayout implements GridSquareAdapter.OnSquareClickListener {
    /**
     * Sentinel for maxImageNum meaning there is no cap; the two launch methods and
     * getCanSelectMaxNum each test for it.
     */
    private final static int NO_LIMIT = -1;
    private Album mAlbum;
    private Activity mActivity;
    private Context context;
    private GridView mImagesGridView;
    private GridSquareAdapter mGridSquareAdapter;
    private int mPlaceholderDrawable;
    /**
     * The single list behind the grid, adapter, switcher and saved state; it is created in
     * initView and afterwards only cleared and refilled, never replaced.
     */
    private List<SquareImage> preImages;
    private LinearLayout mGridLinearLayout;
    /**
     * Starts at 8; setMaxImageNum may change it to NO_LIMIT or to any other cap.
     */
    private int maxImageNum = 8;// -1 = maxValue
    private boolean showDelButton = true;
    /**
     * Non-null only between onRestoreInstanceState and restoreView, which clears it again.
     */
    private ImageGroupSavedState imageGroupSavedState;

    private HorizontalScrollView mImagePickerScroll;

    /**
     * Every constructor calls initView, so the grid and adapter exist before any setter or update
     * method runs.
     */
    public ImagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ImagePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public ImagePicker(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public void setShowDelButton(boolean isShowDelButton) {
        showDelButton = isShowDelButton;
    }

    /**
     * Inflates the layout into this view and gives the adapter this view as its click listener, so
     * taps on a square reach photoClick.
     */
    private void initView() {
        inflate(context, R.layout.view_image_picker, this);
        mImagesGridView = findViewById(R.id.images_grid_view);
        mImagesGridView.setVisibility(VISIBLE);

        mGridLinearLayout =  findViewById(R.id.grid_linear_layout);

        mAlbum = new Album(context);
        mPlaceholderDrawable = R.drawable.ic_terrain_black_24dp;
        preImages = new ArrayList<>();
        mGridSquareAdapter = new GridSquareAdapter(context, this);
        mImagesGridView.setAdapter(mGridSquareAdapter);


        mImagePickerScroll =  findViewById(R.id.image_picker_scroll);
    }

    public void setMaxImageNum(int maxValue){
        this.maxImageNum = maxValue;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    private void updateImages(){
        // The adapter receives the list itself, then the placeholder drawable, before the grid is
        // resized.
        mGridSquareAdapter.updateData(preImages);
        mGridSquareAdapter.updateParam(mPlaceholderDrawable, true);

        if (mImagesGridView != null) {
            // Posted so it runs after the pending layout pass, when getColumnWidth and getHeight
            // return measured sizes.
            mImagesGridView.post(new Runnable() {
                @Override
                public void run() {
                    int imagesNumber = 0;
                    if(preImages != null && preImages.size() > 0){
                        imagesNumber = preImages.size();
                    }
                    Logger.e(ImagePicker.class.getSimpleName() + "  mImagesGridView.post imagesNumber " + imagesNumber);
                    // Each slot is the column width plus a tenth: with a 200 px column and 3
                    // images, itemWidth is 220 and the grid becomes 660 px wide at its current
                    // height.
                    int itemWidth = (int) (mImagesGridView.getColumnWidth() * 1.1);
                    if (imagesNumber > 0) {
                        int h = mImagesGridView.getHeight();
                        int w = itemWidth * imagesNumber;
                        Logger.e(ImagePicker.class.getSimpleName() + "  mImagesGridView.post w: " + w);
                        Logger.e(ImagePicker.class.getSimpleName() + "  mImagesGridView.post h: " + h);
                        mImagesGridView.setLayoutParams(new LayoutParams(w, h));
                        mImagesGridView.requestLayout();
                        mImagesGridView.setVisibility(VISIBLE);
                    } else {
                        // With no images the grid is GONE and takes no space in the layout.
                        mImagesGridView.setVisibility(GONE);
                    }
                }
            });
        }

    }

    /**
     * Does nothing once the list holds maxImageNum images. setActivity must have been called
     * first, because the camera is started from mActivity with request code 2003, which
     * onParentResult treats as a camera photo.
     */
    public void startCamera(){
        if(preImages != null && (maxImageNum == NO_LIMIT || preImages.size() < maxImageNum)) {
            // The camera starts only when external storage is mounted; otherwise a short toast is
            // shown instead.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(context, UserCameraActivity.class);
                ActivityCompat.startActivityForResult(mActivity, intent, 2003, null);
            } else {
                Toast.makeText(context, "Install SD card", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void openGallery(){
        if(preImages != null && (maxImageNum == NO_LIMIT || preImages.size() < maxImageNum)) {
            // Passes the remaining capacity and the grid's id to the album screen.
            NavigatorImage.startCustomAlbumActivity(mAlbum, getCanSelectMaxNum(), mImagesGridView.getId());
        }
    }

    /**
     * Remaining capacity: with the default cap of 8 and 3 images already chosen it returns 5. With
     * NO_LIMIT it returns 0.
     */
    private int getCanSelectMaxNum(){
        if(maxImageNum == NO_LIMIT) {
            return 0;
        }else{
            return (maxImageNum - preImages.size());
        }
    }

    /** on parent fragment || activity onActivityResult for images from camera || gallery*/
    public void onParentResult(int requestCode, Intent data){
        // data must not be null, since both extras are read before the request code is checked; a
        // missing extra reads as null.
        List<Image> imagesSet = (List<Image>) data.getSerializableExtra(AlbumActivity.EXTRA_PHOTOS_URL);
        ArrayList<Integer>  imagePosition = data.getIntegerArrayListExtra("image_position");
        Logger.e(ImagePicker.class.getSimpleName() + " onParentResult view id " + getId());

        // Removal uses the positions returned in the image_position extra.
        if (requestCode == 2004) { //DEL PHOTOS
            Logger.e(ImagePicker.class.getSimpleName() + " Del pos " + imagePosition);
            deletePhotos(imagePosition);
        } else  if (requestCode == 2005) {
            if (imagesSet != null) {//gallery
                selectPhotos(imagesSet);
            }
        }else  if (requestCode == 2003) { //camera
            List<Image> imagesArray = new ArrayList<>();
            String imgUrl = data.getStringExtra(UserCameraActivity.EXTRA_PHOTO_URL);
            imagesArray.add(new Image(imgUrl, "", System.currentTimeMillis()));
            selectPhotos(imagesArray);
        }
    }

    /** on parent fragment || activity onActivityResult with tag for more pickers*/
    public void onParentResult(int requestCode, Intent data, String tag){
        List<Image> imagesSet = (List<Image>) data.getSerializableExtra(AlbumActivity.EXTRA_PHOTOS_URL);
        ArrayList<Integer>  imagePosition = data.getIntegerArrayListExtra("image_position");

        if (requestCode == 2004) { //DEL PHOTOS
            deletePhotos(imagePosition);
        } else  if (requestCode == 2005 && imagesSet != null && getTag() != null && getTag().equals(tag)) {
            selectPhotos(imagesSet);
        }else  if (requestCode == 2003) {
            List<Image> imagesArray = new ArrayList<>();
            String imgUrl = data.getStringExtra(UserCameraActivity.EXTRA_PHOTO_URL);
            imagesArray.add(new Image(imgUrl, "", System.currentTimeMillis()));
            selectPhotos(imagesArray);
        }
        // The tag is cleared after every call, so a later gallery result can match only if the tag
        // is set again first.
        setTag(null);
    }


    /**delete photos after user selected*/
    public void deletePhotos(ArrayList<Integer>  imagePosition ){
        // A null position list leaves the images unchanged.
        if (imagePosition == null) {
            return;
        }

        List<SquareImage> removePhotos = new ArrayList<>();
        // Items are collected first and removed afterwards, so one removal does not shift the
        // positions of the rest. A position outside the list throws IndexOutOfBoundsException.
        for (int index : imagePosition) {
            removePhotos.add(preImages.get(index));
        }


        // A duplicate position collects the same item twice; the contains check turns the second
        // removal into a no-op.
        for (SquareImage item : removePhotos) {
            if (preImages.contains(item)) {
                preImages.remove(item);
            }
        }

        updateImages();

    }


    /** add photos from gallery or camera*/
    private void selectPhotos(List<Image> imagesSet) {
        // Images are appended after the existing ones as local photos with no network URL, each
        // keyed by its time, e.g. time 123 gives key image_123.
        for (Image image : imagesSet) {
            SquareImage squareImage = new SquareImage(image.url, null, getPhotoKey(image.time), SquareImage.PhotoType.LOCAL);
            preImages.add(squareImage);
        }
        updateImages();
    }

    private String getPhotoKey(long time){
        return "image_" + time;
    }

    @Override
    public void photoClick(View photo, SquareImage image, int position) {
        // The switcher receives the whole live list and the tapped position, along with the grid
        // id and whether to show a delete button.
        NavigatorImage.startImageSwitcherActivity(context, getSquarePhotos(), position, showDelButton, mPlaceholderDrawable, mImagesGridView.getId(), false);
    }

    private List<SquareImage> getSquarePhotos() {
        // Returns the live list, not a copy, so a caller that changes it changes the grid's data.
        return preImages;
    }

/** state*/
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ImageGroupSavedState ss = new ImageGroupSavedState(superState);
        // Only the image list is saved alongside the superclass state.
        ss.setSquarePhotos(getSquarePhotos());
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other type goes straight to the superclass and leaves the images as they
        // are.
        if (!(state instanceof ImageGroupSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        ImageGroupSavedState ss = (ImageGroupSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        imageGroupSavedState = ss;
        restoreView();

    }


    private void  restoreView(){
        if (imageGroupSavedState != null) {
            // The restored list replaces the current one entirely, and the grid is refreshed.
            preImages.clear();
            preImages.addAll(imageGroupSavedState.getSquarePhotos());
            updateImages();
            imageGroupSavedState = null;
        }
    }

    /** get image local url*/
    public ArrayList<String> getLocalUrls() {
        List<SquareImage> preImages = getSquarePhotos();
        ArrayList<String> photos = new ArrayList<>();
        for (SquareImage data : preImages) {
            // An image counts as local only when it has a local URL and no network URL; an image
            // with both appears neither here nor in getNetUrls.
            if (TextUtils.isEmpty(data.interNetUrl) && !TextUtils.isEmpty(data.localUrl)) {
                photos.add(data.localUrl);
            }
        }

        return photos;
    }

    public Map<Integer, String> getMapLocalUrls() {
        List<SquareImage> preImages = getSquarePhotos();
        Map<Integer, String> photos =new HashMap<>();
        // Keys are list positions, so skipped items leave gaps: for local, network, local the map
        // holds keys 0 and 2.
        for (int i = 0 ; i < preImages.size();i++) {
            if (TextUtils.isEmpty(preImages.get(i).interNetUrl) && !TextUtils.isEmpty(preImages.get(i).localUrl)) {
                photos.put(i, preImages.get(i).localUrl);
            }
        }
        return photos;
    }

    public Map<Integer, String> getMapNetUrls() {
        List<SquareImage> preImages = getSquarePhotos();
        Map<Integer, String> photos =new HashMap<>();
        // The mirror of getMapLocalUrls: only items with a network URL and no local URL, keyed by
        // list position.
        for (int i = 0 ; i < preImages.size();i++) {
            if (TextUtils.isEmpty(preImages.get(i).localUrl) && !TextUtils.isEmpty(preImages.get(i).interNetUrl)) {
                photos.put(i, preImages.get(i).interNetUrl);
            }
        }
        return photos;
    }

    /** get image net url*/
    public ArrayList<String> getNetUrls() {
        List<SquareImage> preImages = getSquarePhotos();
        ArrayList<String> photos = new ArrayList<>();

        for (SquareImage data : preImages) {
            if (TextUtils.isEmpty(data.localUrl) && !TextUtils.isEmpty(data.interNetUrl)) {
                photos.add(data.interNetUrl);
            }
        }

        return photos;
    }


    public void updateLocalPhotos(List<String> photoList) {
        if (photoList == null) {
            return;
        }

        // Replaces the list; each path becomes a local image with a generated id.
        preImages.clear();
        for (String image : photoList) {

            SquareImage temp = new SquareImage(image, null, null, SquareImage.PhotoType.LOCAL);
            temp.setId(createIndex());
            preImages.add(temp);
        }

        updateImages();
    }

    public void setNetworkPhotosWithKey(List<String> photoList) {
        if (photoList == null) {
            return;
        }

        preImages.clear();
        for (String image : photoList) {
            // The key is the last path segment, e.g. a/b/c.jpg gives c.jpg, and a string with no
            // slash is its own key. No id is set on these images.
            String[] arr = image.split("/");
            SquareImage temp = new SquareImage(null, image, arr[arr.length - 1], SquareImage.PhotoType.NETWORK);
            preImages.add(temp);
        }

        updateImages();
    }

    public void updateNetPhotos(List<String> photoList) {
        if (photoList == null) {
            return;
        }

        preImages.clear();
        for (String image : photoList) {

            // Replaces the list with network images, each given a generated id.
            SquareImage temp = new SquareImage(null, image, null, SquareImage.PhotoType.NETWORK);
            temp.setId(createIndex());
            preImages.add(temp);
        }

        updateImages();
    }

    /** id built from minutes, seconds and milliseconds of the current time plus the list position*/
    private int createIndex() {

        // At minute 34, second 56 and 78 ms, mmss gives 3456 and the millisecond part gives 78
        // with no padding, so tempString is 345678 and the result is 3456780 plus the list size,
        // e.g. 3456782 when two images are already in the list. The largest string, 5959999, times
        // 10 still fits in an int.
        long time = System.currentTimeMillis();

        String tempString = new SimpleDateFormat("mmss").format(new Date(time)) + Long.toString(time % 1000);
        int i = Integer.valueOf(tempString);

        return i * 10 + preImages.size();
    }

}
