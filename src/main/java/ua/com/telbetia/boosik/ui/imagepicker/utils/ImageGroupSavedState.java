/*
 * Carries a view's SquareImage list through the framework's save and restore. writeToParcel
 * appends the list after the parent state, and CREATOR reads it back in the same order through the
 * private constructor.
 */
package ua.com.telbetia.boosik.ui.imagepicker.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ua.com.telbetia.boosik.ui.imagepicker.model.SquareImage;

/**
 * Saved state of a photo picker view: its photo list, written as a serialized ArrayList.
 */
public class ImageGroupSavedState extends View.BaseSavedState {
    private ArrayList<SquareImage> squarePhotos = new ArrayList<>();

    public ImageGroupSavedState(Parcelable superState) {
        super(superState);
    }

    @SuppressWarnings("unchecked")
    private ImageGroupSavedState(Parcel in) {
        super(in);
        // Must read in the order writeToParcel wrote: parent state first, then the list.
        ArrayList<SquareImage> photos = (ArrayList<SquareImage>) in.readSerializable();
        // A null list keeps the empty default, so getSquarePhotos never returns null.
        if (photos != null) {
            squarePhotos = photos;
        }
    }

    public List<SquareImage> getSquarePhotos() {
        return squarePhotos;
    }

    public void setSquarePhotos(List<SquareImage> squarePhotos) {
        // Copied, so later changes to the caller's list don't alter the saved state.
        this.squarePhotos = new ArrayList<>(squarePhotos);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Works because ArrayList, SquareImage and its PhotoType enum are all Serializable.
        out.writeSerializable(squarePhotos);
    }

    /**
     * The framework uses this creator to rebuild the state from the parcel on restore.
     */
    public static final Parcelable.Creator<ImageGroupSavedState> CREATOR = new Parcelable.Creator<ImageGroupSavedState>() {
        @Override
        public ImageGroupSavedState createFromParcel(Parcel in) {
            return new ImageGroupSavedState(in);
        }

        @Override
        public ImageGroupSavedState[] newArray(int size) {
            return new ImageGroupSavedState[size];
        }
    };
}
