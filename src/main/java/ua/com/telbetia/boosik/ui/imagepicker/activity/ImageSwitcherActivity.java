/*
 * Shows a serialized list of photos in a ViewPager and lets the user remove them one page at a
 * time. The full list never changes; shown maps each pager page to an index in it, and deleted
 * collects the removed indices in removal order. onCreate derives shown as every index not in
 * deleted, which is why deleted is saved and restored across recreation. Each deletion moves one
 * index from shown to deleted and refreshes the adapter. finish() returns deleted to the caller
 * whether the user pressed back or removed the last photo.
 */
package ua.com.telbetia.boosik.ui.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.ui.imagepicker.model.SquareImage;
import ua.com.telbetia.boosik.ui.imagepicker.utils.ImageGroupDisplayHelper;

/**
 * Full-screen pager over a picker's photos. Its result always carries "image_position": the
 * positions (in the given list) of the photos deleted here.
 */
public class ImageSwitcherActivity extends Activity {
    public static final String EXTRA_IMAGES = "images";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_SHOW_DELETE = "show_delete";
    public static final String EXTRA_PLACEHOLDER = "placeholder";
    public static final String EXTRA_SHOW_PAGE_NUMBER = "show_page_number";
    private static final String DELETED_KEY = "deleted";
    private static final int PHOTO_SIZE = 1080;

    private List<SquareImage> images;
    /** Positions in images of the pages still shown. */
    private final List<Integer> shown = new ArrayList<>();
    /**
     * Original indices of removed photos, in removal order; returned as the result and kept in the
     * instance state.
     */
    private ArrayList<Integer> deleted = new ArrayList<>();
    private ViewPager pager;
    private TextView pageNumber;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_switcher);
        // The list from the intent is only read; pages reach it through shown.
        images = (List<SquareImage>) getIntent().getSerializableExtra(EXTRA_IMAGES);
        if (savedInstanceState != null) {
            deleted = savedInstanceState.getIntegerArrayList(DELETED_KEY);
        }
        // Example: four photos with a restored deleted of [1] give shown [0, 2, 3], so page 1
        // displays photo 2.
        for (int i = 0; i < images.size(); i++) {
            if (!deleted.contains(i)) {
                shown.add(i);
            }
        }

        pager = findViewById(R.id.image_switcher_pager);
        pager.setAdapter(new PhotosAdapter());
        // The extra is applied as a pager page index; 0 when it is absent.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));

        pageNumber = findViewById(R.id.image_switcher_page_number);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_PAGE_NUMBER, false)) {
            pageNumber.setVisibility(View.VISIBLE);
            // Registered only when the counter is visible, which is why deleteCurrent checks
            // visibility before refreshing it.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    showPageNumber();
                }
            });
            showPageNumber();
        }

        View deleteButton = findViewById(R.id.image_switcher_delete);
        deleteButton.setVisibility(getIntent().getBooleanExtra(EXTRA_SHOW_DELETE, false) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(v -> deleteCurrent());
    }

    private void showPageNumber() {
        // One-based page over pages left, e.g. "2 / 3" for the second of three remaining photos.
        pageNumber.setText((pager.getCurrentItem() + 1) + " / " + shown.size());
    }

    private void deleteCurrent() {
        // Nothing to delete once every page is gone.
        if (shown.isEmpty()) {
            return;
        }
        // shown.remove takes the int page index, not an Integer value, and returns the original
        // index it held. Example: shown [0, 2, 3] on page 1 removes 2, leaving [0, 3] and
        // appending 2 to deleted.
        deleted.add(shown.remove(pager.getCurrentItem()));
        if (shown.isEmpty()) {
            // Removing the last photo closes the screen, and finish() still reports every
            // deletion.
            finish();
            return;
        }
        // Together with POSITION_NONE from getItemPosition this rebuilds every page, so the views
        // show their new photos after the shift.
        pager.getAdapter().notifyDataSetChanged();
        if (pageNumber.getVisibility() == View.VISIBLE) {
            showPageNumber();
        }
    }

    @Override
    public void finish() {
        // Setting the result here means back navigation also delivers the list. The view id extra
        // is echoed from the launching intent, and is -1 when it had none.
        setResult(RESULT_OK, new Intent()
                .putIntegerArrayListExtra("image_position", deleted)
                .putExtra(AlbumActivity.EXTRA_VIEW_ID, getIntent().getIntExtra(AlbumActivity.EXTRA_VIEW_ID, -1)));
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only deleted needs saving: images comes back from the intent, and onCreate rebuilds
        // shown from both.
        outState.putIntegerArrayList(DELETED_KEY, deleted);
    }

    private class PhotosAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return shown.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            SimpleDraweeView view = new SimpleDraweeView(container.getContext());
            view.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            // The page position goes through shown to the index in images.
            SquareImage image = images.get(shown.get(position));
            // A local file takes precedence over the server URL.
            if (image.localUrl != null) {
                ImageGroupDisplayHelper.displayImageLocal(view, image.localUrl, PHOTO_SIZE, PHOTO_SIZE);
            } else {
                ImageGroupDisplayHelper.displayImage(view, image.interNetUrl,
                        getIntent().getIntExtra(EXTRA_PLACEHOLDER, 0), PHOTO_SIZE, PHOTO_SIZE);
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /** Pages are rebuilt after a deletion, since positions shift. */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }
}
