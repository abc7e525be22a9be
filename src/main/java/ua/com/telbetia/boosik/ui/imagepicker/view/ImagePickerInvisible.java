/*
 * Shows a grid of square images whose width grows with their count; when the list is empty the
 * grid turns INVISIBLE and so keeps its space in the layout. The parent screen forwards camera,
 * album and delete results to onParentResult, and the update and set methods replace the list
 * outright. Every path that changes preImages calls updateImages, which feeds the adapter and
 * resizes the grid after layout. Tapping an image opens a switcher on the live list, and the list
 * is saved and restored through ImageGroupSavedState.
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

public class ImagePickerInvisible extends LinearLayout implements GridSquareAdapter.OnSquareClickListener {
    /**
     * Value of maxImageNum that lifts the cap; checked by startCamera, openGallery and
     * getCanSelectMaxNum.
     */
    private final static int NO_LIMIT = -1;
    private Album mAlbum;
    private Activity mActivity;
    private Context context;
    private GridView mImagesGridView;
    private GridSquareAdapter mGridSquareAdapter;
    private int mPlaceholderDrawable;
    /**
     * Shared by the grid adapter, the image switcher and the saved state; built once in initView,
     * then only cleared or refilled.
     */
    private List<SquareImage> preImages;
    private LinearLayout mGridLinearLayout;
    /**
     * Defaults to a cap of 8 images until setMaxImageNum changes it.
     */
    private int maxImageNum = 8;// -1 = maxValue
    private boolean showDelButton = true;
    /**
     * Set by onRestoreInstanceState and cleared by restoreView right after use.
     */
    private ImageGroupSavedState imageGroupSavedState;

    private HorizontalScrollView mImagePickerScroll;

    /**
     * All three constructors end in initView, so the views and adapter are ready before any public
     * method is used.
     */
    public ImagePickerInvisible(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ImagePickerInvisible(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public ImagePickerInvisible(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public void setShowDelButton(boolean isShowDelButton) {
        showDelButton = isShowDelButton;
    }

    /**
     * The adapter is created with this view as its listener, which routes square taps to
     * photoClick.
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
        // The list itself goes to the adapter first, then the placeholder drawable, and only then
        // is the grid resized.
        mGridSquareAdapter.updateData(preImages);
        mGridSquareAdapter.updateParam(mPlaceholderDrawable, true);


        // Deferred with post so the grid has been measured and its column width and height are no
        // longer zero.
        mImagesGridView.post(new Runnable() {
            @Override
            public void run() {
                int imagesNumber = 0;
                if(preImages != null && preImages.size() > 0){
                    imagesNumber = preImages.size();
                }
                Logger.e(ImagePickerInvisible.class.getSimpleName() + "  mImagesGridView.post imagesNumber " + imagesNumber);
                // Slot width is the column width times 1.1: a 100 px column with 4 images gives
                // itemWidth 110 and a grid 440 px wide at its current height.
                int itemWidth = (int) (mImagesGridView.getColumnWidth() * 1.1);
                if (imagesNumber > 0) {
                    int h = mImagesGridView.getHeight();
                    int w = itemWidth * imagesNumber;
                    Logger.e(ImagePickerInvisible.class.getSimpleName() + "  mImagesGridView.post w: " + w);
                    Logger.e(ImagePickerInvisible.class.getSimpleName() + "  mImagesGridView.post h: " + h);
                    mImagesGridView.setLayoutParams(new LayoutParams(w, h));
                    mImagesGridView.requestLayout();
                    mImagesGridView.setVisibility(VISIBLE);
                } else {
                    // An empty list hides the grid but keeps its space.
                    mImagesGridView.setVisibility(INVISIBLE);
                }
            }
        });
    }

    /**
     * Ignored once the cap is reached. mActivity must already be set through setActivity, since
     * the camera activity is started from it with request code 2003, the code onParentResult
     * handles as a camera photo.
     */
    public void startCamera(){
        if(preImages != null && (maxImageNum == NO_LIMIT || preImages.size() < maxImageNum)) {
            // Without mounted external storage a toast is shown and no camera is started.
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
            // Hands the album screen how many more images fit and the grid's id.
            NavigatorImage.startCustomAlbumActivity(mAlbum, getCanSelectMaxNum(), mImagesGridView.getId());
        }
    }

    /**
     * Returns how many more images may be chosen, e.g. cap 8 with 6 chosen gives 2; NO_LIMIT gives
     * 0.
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
        // Both extras are read before the request code is examined, so data must be non-null; an
        // absent extra reads as null.
        List<Image> imagesSet = (List<Image>) data.getSerializableExtra(AlbumActivity.EXTRA_PHOTOS_URL);
        ArrayList<Integer>  imagePosition = data.getIntegerArrayListExtra("image_position");
        Logger.e(ImagePickerInvisible.class.getSimpleName() + " onParentResult view id " + getId());

        // Removes the images at the positions carried in image_position.
        if (requestCode == 2004) { //DEL PHOTOS
            Logger.e(ImagePickerInvisible.class.getSimpleName() + " Del pos " + imagePosition);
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
        // Clearing the tag on every call means a following gallery result matches only after the
        // tag is set again.
        setTag(null);
    }


    /**delete photos after user selected*/
    public void deletePhotos(ArrayList<Integer>  imagePosition ){
        // Nothing changes for a null list of positions.
        if (imagePosition == null) {
            return;
        }

        List<SquareImage> removePhotos = new ArrayList<>();
        // All items are gathered before any is removed, so earlier removals cannot shift later
        // positions; an out-of-range position throws IndexOutOfBoundsException.
        for (int index : imagePosition) {
            removePhotos.add(preImages.get(index));
        }


        // If a position repeats, the same item is gathered twice, and contains makes the second
        // removal do nothing.
        for (SquareImage item : removePhotos) {
            if (preImages.contains(item)) {
                preImages.remove(item);
            }
        }

        updateImages();

    }


    /** add photos from gallery or camera*/
    private void selectPhotos(List<Image> imagesSet) {
        // Appends each image as a local photo without a network URL, keyed by its time, e.g. time
        // 45 gives image_45.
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
        // Opens the switcher with the live list, the tapped position, the grid id and the
        // delete-button flag.
        NavigatorImage.startImageSwitcherActivity(context, getSquarePhotos(), position, showDelButton, mPlaceholderDrawable, mImagesGridView.getId(), false);
    }

    private List<SquareImage> getSquarePhotos() {
        // Hands out the live list itself, so changes made by a caller show up in the grid.
        return preImages;
    }

    /** state*/
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ImageGroupSavedState ss = new ImageGroupSavedState(superState);
        // The image list is the only thing saved besides the superclass state.
        ss.setSquarePhotos(getSquarePhotos());
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type is passed to the superclass unchanged and the images stay as they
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
            // Restored images replace the current list entirely before the grid is refreshed.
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
            // Only images with a local URL and no network URL are returned; one holding both URLs
            // is left out here and in getNetUrls.
            if (TextUtils.isEmpty(data.interNetUrl) && !TextUtils.isEmpty(data.localUrl)) {
                photos.add(data.localUrl);
            }
        }

        return photos;
    }

    public Map<Integer, String> getMapLocalUrls() {
        List<SquareImage> preImages = getSquarePhotos();
        Map<Integer, String> photos =new HashMap<>();
        // Map keys are positions in the list, so gaps appear: for network, local, local the keys
        // are 1 and 2.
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
        // Inverse filter of getMapLocalUrls: network URL present and local URL empty, keyed by
        // position.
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

        // Clears the list, then adds each path as a local image with a fresh id.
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
            // The last segment after a slash becomes the key, e.g. x/y.png gives y.png; a string
            // with no slash is used whole. These images get no id.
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

        // Clears the list, then adds each URL as a network image with a fresh id.
        preImages.clear();
        for (String image : photoList) {

            SquareImage temp = new SquareImage(null, image, null, SquareImage.PhotoType.NETWORK);
            temp.setId(createIndex());
            preImages.add(temp);
        }

        updateImages();
    }

    /** id built from minutes, seconds and milliseconds of the current time plus the list position*/
    private int createIndex() {

        // At minute 5, second 9 and 300 ms, mmss gives 0509 and the millisecond part gives 300, so
        // tempString is 0509300, which parses to 509300; the result is 5093000 plus the list size.
        // Even the largest string, 5959999, times 10 fits in an int.
        long time = System.currentTimeMillis();

        String tempString = new SimpleDateFormat("mmss").format(new Date(time)) + Long.toString(time % 1000);
        int i = Integer.valueOf(tempString);

        return i * 10 + preImages.size();
    }

}
