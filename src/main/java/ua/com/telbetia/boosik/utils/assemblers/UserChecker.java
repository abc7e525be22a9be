/*
 * Validates courier data as yes/no checks: isUserError looks at names and e-mail, and
 * isCourierEmpty combines personal-data, document and transport checks, choosing which apply by
 * the transport type. Both methods are static, share no state and return true when something is
 * missing or invalid.
 */
package ua.com.telbetia.boosik.utils.assemblers;

import android.text.TextUtils;
import android.util.Patterns;

import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.models.pojo.CourierEditing;
import ua.com.telbetia.boosik.utils.enums.WayToTravel;

public class UserChecker {

    public static boolean isUserError(CourierCreation.GeneralInfo user) {
        // TextUtils.isEmpty treats null and "" alike, so a missing first or last name, or an
        // e-mail the Android pattern rejects, yields true.
        if (TextUtils.isEmpty(user.getFirstName())
                || TextUtils.isEmpty(user.getLastName())
                || !Patterns.EMAIL_ADDRESS.matcher(user.getEmail()).matches())
            return true;
        return false;
    }

    public static boolean isCourierEmpty(CourierEditing editing) {
        /** Empty fields */
        boolean error_personal_data = (TextUtils.isEmpty(editing.getAvatarLocalUrl())
                && TextUtils.isEmpty(editing.getAvatarLink()))
                || TextUtils.isEmpty(editing.getFirstName())
                || TextUtils.isEmpty(editing.getLastName())
                || !Patterns.EMAIL_ADDRESS.matcher(editing.getEmail()).matches()
                ||TextUtils.isEmpty(editing.getTransport().getTransportType());

        // Local and network documents are counted together, a null list counting as zero, and
        // fewer than two is an error; for example one local plus one network passes. The
        // personal-data error is folded in here as well.
        boolean error_documents = (editing.getLocalDocumentsUrls() == null ? 0 : editing.getLocalDocumentsUrls().size())
                + (editing.getNetDocumentsUrls() == null ? 0 : editing.getNetDocumentsUrls().size()) < 2 || error_personal_data ? true
                : false;

        boolean error_transport_details = TextUtils.isEmpty(editing.getTransport().getLicensePlate())
                || TextUtils.isEmpty(editing.getTransport().getModel())
                || TextUtils.isEmpty(editing.getTransport().getCarBody())
                || TextUtils.isEmpty(editing.getTransport().getCarBrand());

        // A single photo, local or network, is enough to clear this error.
        boolean error_transport_photos = editing.getTransport().getLocalUris() != null && editing.getTransport().getLocalUris().size() >= 1
                || editing.getTransport().getNetUrls() != null && editing.getTransport().getNetUrls().size() >= 1 ? false
                : true;
        boolean error_transport = error_transport_details || error_transport_photos ? true : false;

        // Only travellers other than on_foot must also pass the transport checks; getTransport()
        // is used throughout, so it must be non-null.
        if (!WayToTravel.on_foot.name().equals(editing.getTransport().getTransportType()))
            return error_documents || error_transport ? true : false;
        return error_documents ? true : false;
    }
}
