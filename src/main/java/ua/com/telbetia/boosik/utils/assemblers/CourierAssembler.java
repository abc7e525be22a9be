/*
 * Validates a courier sign-up form and reports whether it has errors, recording field-level
 * problems in a static set that getCourierErrors returns afterwards. General information is always
 * checked: names, a valid email, at least two documents, a transport type and an accepted
 * agreement. Vehicle details count only when the transport type is not on foot.
 */
package ua.com.telbetia.boosik.utils.assemblers;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.HashSet;
import java.util.Set;

import ua.com.telbetia.boosik.models.CourierCreation;
import ua.com.telbetia.boosik.utils.enums.OrderCreationErrors;
import ua.com.telbetia.boosik.utils.enums.WayToTravel;

public class CourierAssembler {

  /**
   * Shared static state: replaced by each hasError call and null until the first one, so
   * getCourierErrors reports only the most recent check.
   */
  private static Set<OrderCreationErrors> courierErrors;

  public static boolean hasError(CourierCreation courier) {
    courierErrors = new HashSet<>();
    boolean noName = true;
    boolean noLastName = true;
    boolean noEmail = true;
    boolean generalInfoError = false;

    if (TextUtils.isEmpty(courier.getGeneralInfo().getFirstName())) {
      noName = true;
      courierErrors.add(OrderCreationErrors.first_name);
    } else {
      noName = false;
    }

    if (TextUtils.isEmpty(courier.getGeneralInfo().getLastName())) {
      noLastName = true;
      courierErrors.add(OrderCreationErrors.last_name);
    } else {
      noLastName = false;
    }

    if (!Patterns.EMAIL_ADDRESS.matcher(courier.getGeneralInfo().getEmail()).matches()) {
      noEmail = true;
      courierErrors.add(OrderCreationErrors.email);
    } else {
      noEmail = false;
    }

    // Fewer than two document URIs counts as missing; with one document the documents error is
    // added.
    boolean noDocs = courier.getDocumentsUris() == null || courier.getDocumentsUris().size() < 2;
    if (noDocs) {
      courierErrors.add(OrderCreationErrors.documents);
    }

    boolean noAgreement = !courier.isAcceptInfoAssembling();

    // An empty transport type or an unaccepted agreement makes the result true without adding
    // anything to courierErrors.
    if (noName || noLastName || noEmail || TextUtils.isEmpty(courier.getTransport().getTransportType()) ||
        noDocs || noAgreement) {
      generalInfoError = true;
    }

    boolean noLicencePlate = true;
    boolean noBody = true;
    boolean noModel = true;
    boolean noBrand = true;
    boolean noPhoto = true;
    boolean transportInfoError = false;

    if (TextUtils.isEmpty(courier.getTransport().getLicensePlate())) {
      noLicencePlate = true;
    } else {
      noLicencePlate = false;
    }
    // For on-foot couriers each vehicle field is forced to valid after its emptiness check, so no
    // transport errors are recorded for them.
    if (WayToTravel.on_foot.name().equals(courier.getTransport().getTransportType())) {
      noLicencePlate = false;
    }
    if (noLicencePlate) {
      courierErrors.add(OrderCreationErrors.transport_license_plate);
    }

    if (TextUtils.isEmpty(courier.getTransport().getCarBody())) {
      noBody = true;
    } else {
      noBody = false;
    }
    if (WayToTravel.on_foot.name().equals(courier.getTransport().getTransportType())) {
      noBody = false;
    }
    if (noBody) {
      courierErrors.add(OrderCreationErrors.transport_body);
    }

    if (TextUtils.isEmpty(courier.getTransport().getModel())) {
      noModel = true;
    } else {
      noModel = false;
    }
    if (WayToTravel.on_foot.name().equals(courier.getTransport().getTransportType())) {
      noModel = false;
    }
    if (noModel) {
      courierErrors.add(OrderCreationErrors.transport_model);
    }

    if (TextUtils.isEmpty(courier.getTransport().getCarBrand())) {
      noBrand = true;
    } else {
      noBrand = false;
    }
    if (WayToTravel.on_foot.name().equals(courier.getTransport().getTransportType())) {
      noBrand = false;
    }
    if (noBrand) {
      courierErrors.add(OrderCreationErrors.transport_brand);
    }

    // At least one local photo URI is required unless the courier travels on foot.
    boolean photoNull = courier.getTransport().getLocalUris() == null || courier.getTransport().getLocalUris().size() < 1;
    if (WayToTravel.on_foot.name().equals(courier.getTransport().getTransportType())) {
      photoNull = false;
    }
    if (photoNull) {
      noPhoto = true;
      courierErrors.add(OrderCreationErrors.transport_photos);
    } else {
      noPhoto = false;
    }

    if (noLicencePlate || noBody || noModel || noBrand || noPhoto ||
        (courier.getTransport().getLocalUris() == null || courier.getTransport().getLocalUris().size() < 1)
        ) {
      transportInfoError = true;
    }
    // On foot, only the general-information checks decide the result; otherwise either group of
    // errors makes it true.
    if (WayToTravel.on_foot.name().equals(courier.getTransport().getTransportType())) {
      return generalInfoError;
    }

    if (!generalInfoError && !transportInfoError) {
      return false;
    } else {
      return true;
    }
  }

  public static Set<OrderCreationErrors> getCourierErrors() {
    return courierErrors;
  }
}
