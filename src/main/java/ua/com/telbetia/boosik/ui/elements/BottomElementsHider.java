/*
 * Declares paired callbacks an implementer uses to hide or show bottom elements.
 */
package ua.com.telbetia.boosik.ui.elements;

public interface BottomElementsHider {
    void onHideBottom();
    void onShowBottom();
}
