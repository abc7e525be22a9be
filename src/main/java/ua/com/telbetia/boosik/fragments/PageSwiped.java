package ua.com.telbetia.boosik.fragments;

/**
 * Callbacks for a left swipe and a right swipe between pages.
 */
public interface PageSwiped {
    void onPageSwipedLeft();
    void onPageSwipedRight();
}
