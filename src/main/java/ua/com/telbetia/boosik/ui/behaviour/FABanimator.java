/*
 * Opens and closes a floating-action-button menu with view animations. showFabMenu rotates the
 * main button by 45 degrees and slides each secondary button left by an increasing multiple of a
 * dimension resource. closeFabMenu reverses the rotation and slides the buttons back. It hides the
 * buttons only when the last one's animation ends and the menu is still closed. setContext must be
 * called before showFabMenu, because the slide distance comes from resources.
 */
package ua.com.telbetia.boosik.ui.behaviour;

import android.animation.Animator;
import android.content.Context;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import ua.com.telbetia.boosik.R;

public class FABanimator {
    /**
     * Set once the menu opens and cleared as closing begins. The hide listener reads it so that
     * reopening mid-close keeps the buttons visible.
     */
    private boolean isFABOpen;
    private FloatingActionButton mainFab;
    private List<FloatingActionButton> animFabList;
    private Context context;

    public FABanimator(FloatingActionButton mainFab, List<FloatingActionButton> animFabList) {
        this.mainFab = mainFab;
        this.animFabList = animFabList;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void showFabMenu() {
        if (mainFab != null) {
            // Rotation is relative, so opens and closes must alternate; two opens in a row leave
            // the button at 90 degrees.
            mainFab.animate().rotationBy(45);
        }
        if (animFabList != null && !animFabList.isEmpty()) {
            float top = 0;
            for (FloatingActionButton fab : animFabList) {
                fab.setVisibility(View.VISIBLE);
                // Offsets accumulate: with a dimension d, the buttons end at -d, -2d, -3d and so
                // on.
                top -= context.getResources().getDimension(R.dimen.translation_x);
                fab.animate().translationX(top);
            }
            isFABOpen = true;
        }
    }

    public void closeFabMenu() {
        if (mainFab != null) {
            mainFab.animate().rotationBy(-45);
        }
        if (animFabList != null && !animFabList.isEmpty()) {
            isFABOpen = false;
            for (int i = 0; i < animFabList.size(); i++) {
                // Only the last button's animation carries the hide listener.
                if (i == animFabList.size() - 1) {
                    // hide all buttons once the last one has slid back
                    animFabList.get(i).animate().translationX(0).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (!isFABOpen) {
                                for (FloatingActionButton fab : animFabList) {
                                    fab.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                } else {
                    animFabList.get(i).animate().translationX(0);
                }
            }
        }
    }

    public boolean isFABOpen() {
        return isFABOpen;
    }
}
