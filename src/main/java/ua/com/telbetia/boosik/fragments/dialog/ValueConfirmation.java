/*
 * Callbacks for a dialog that confirms an integer value, denies it, or confirms selected loading
 * options.
 */
package ua.com.telbetia.boosik.fragments.dialog;

import ua.com.telbetia.boosik.utils.enums.LoadingTypes;

public interface ValueConfirmation {

    void onConfirmAccessValue(Integer value);

    void onDenyAccessValue();

    void onConfirmLoadingOptions(LoadingTypes loadingTypes);
}
