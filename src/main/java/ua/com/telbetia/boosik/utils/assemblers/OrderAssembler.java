/*
 * Builds the request object for a new delivery order from the user's OrderModel and records which
 * required parts are missing. assemble stores the context and model, then assemblePojo fills the
 * route, prices, parcel details, search time, persons and payment type in sequence. Each valid
 * step removes an OrderCreationErrors entry and each invalid one adds it. Both results are rebuilt
 * on every call with a non-null context and left as they were when the context is null.
 */
package ua.com.telbetia.boosik.utils.assemblers;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ua.com.telbetia.boosik.models.GeoInfo;
import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.LoadingTypes;
import ua.com.telbetia.boosik.utils.enums.OrderCreationErrors;
import ua.com.telbetia.boosik.utils.enums.ParcelRequirementsTypes;

/**
 * Turns an OrderModel into the OrderPojo to send and collects missing or invalid fields in
 * errorsSet. Until assemble has run, getOrderPojo and getErrorsSet return null.
 */
public class OrderAssembler {
  private Context context;

  private OrderModel orderModel;
  private OrderPojo orderPojo;
  private Set<OrderCreationErrors> errorsSet;

  /**
   * The context is only tested for null; it must be non-null for anything to be built.
   */
  public void assemble(Context context, OrderModel orderModel) {
    this.context = context;
    this.orderModel = orderModel;
    assemblePojo();
  }

  private void assemblePojo() {
    if (context != null) {
      // errorsSet must be created before createRoute runs, since route building already adds and
      // removes errors.
      errorsSet = new HashSet<>();
      orderPojo = new OrderPojo();
      orderPojo.setRoute(createRoute());

      if (checkNotNull(orderModel.getOrderDescription())) {
        orderPojo.setParcelDescription(orderModel.getOrderDescription());
        removeError(OrderCreationErrors.description);
      } else {
        errorsSet.add(OrderCreationErrors.description);
      }

      orderPojo.setDistance(orderModel.getLengthKm());

      OrderPojo.DeliveryPrice deliveryPrice = new OrderPojo.DeliveryPrice();
      // A missing price or a main price of zero or less adds the price error; the DeliveryPrice
      // object is attached below in every case, with addition set to the tips or to 0.
      if (orderModel.getPrice() != null && orderModel.getPrice().getMain() > 0) {
        deliveryPrice.setReal(orderModel.getPrice().getMain());
        removeError(OrderCreationErrors.price);
        orderPojo.setDeliveryPrice(deliveryPrice);
      } else {
        errorsSet.add(OrderCreationErrors.price);
      }

      if (orderModel.getPrice() != null && orderModel.getPrice().getTips() > 0) {
        deliveryPrice.setAddition(orderModel.getPrice().getTips());
        orderPojo.setDeliveryPrice(deliveryPrice);
      } else {
        deliveryPrice.setAddition(0);
        orderPojo.setDeliveryPrice(deliveryPrice);
      }

      if (orderModel.getParcelSizeType() != null) {
        orderPojo.setParcelSize(orderModel.getParcelSizeType().name());
        removeError(OrderCreationErrors.size);
      } else {
        errorsSet.add(OrderCreationErrors.size);
      }

      orderPojo.setParcelRequirements(createRequirementsList());

      if (orderModel.getPrice() != null && orderModel.getPrice().getInsurancePart() > 0) {
        // The insurance part is sent multiplied by 100, so 2 becomes 200; a missing price or a
        // non-positive part sends 0.
        orderPojo.setDeliveryProtection(orderModel.getPrice().getInsurancePart() * 100);
      } else {
        orderPojo.setDeliveryProtection(0);
      }

      // Validity is judged on the minute value, while the seconds value is what is sent.
      if (orderModel.getTimeSearchMin() > 0) {
        orderPojo.setSearchTime(orderModel.getTimeSearchSec());
        removeError(OrderCreationErrors.time_search);
      } else {
        errorsSet.add(OrderCreationErrors.time_search);
      }

      orderPojo.setPersons(createPersons());
      orderPojo.setPaymentType(orderModel.getPaymentTypes().toString());

      // Only a null photo list counts as missing; an empty list clears the error.
      if (orderModel.getPhotoLocalUrls() == null) {
        errorsSet.add(OrderCreationErrors.photos);
      } else {
        removeError(OrderCreationErrors.photos);
      }
    } else {
      Logger.e("Set context");
    }
  }

  /**
   * Both ends follow the same rules: a null GeoInfo adds its address error, and so does a missing
   * locality id. Coordinates inside the valid range remove that error again. For example, an
   * origin with no locality id but lat 50.4 and lng 30.5 ends without from_adr, while lat 95 keeps
   * it.
   */
  private OrderPojo.Route createRoute() {
    OrderPojo.Route route = new OrderPojo.Route();

    GeoInfo from = orderModel.getFrom();
    if (from != null) {
      OrderPojo.Adr fromAdr = new OrderPojo.Adr();

      if (checkNotNull(from.getStreetNumber())) {
        fromAdr.setStreetNumber(from.getStreetNumber());
      }
      if (checkNotNull(from.getRouteName())) {
        fromAdr.setRouteName(from.getRouteName());
      }
      if (checkNotNull(from.getCity())) {
        fromAdr.setCity(from.getCity());
      }
      if (checkNotNull(from.getLocalityId())) {
        fromAdr.setLocalityId(from.getLocalityId());
        removeError(OrderCreationErrors.from_adr);
      } else {
        errorsSet.add(OrderCreationErrors.from_adr);
      }
      if (checkNotNull(from.getState())) {
        fromAdr.setState(from.getState());
      }
      if (checkNotNull(from.getCountryName())) {
        fromAdr.setCountryName(from.getCountryName());
      }
      if (checkNotNull(from.getPlaceId())) {
        fromAdr.setPlaceId(from.getPlaceId());
      }
      // Bounds are inclusive, ±90 for latitude and ±180 for longitude, so 0, 0 also counts as a
      // valid location.
      if (isWithinBounds(from.getLat(), 90f) && isWithinBounds(from.getLng(), 180f)) {
        OrderPojo.Location fromLocation = new OrderPojo.Location();
        fromLocation.setLat(from.getLat());
        fromLocation.setLng(from.getLng());
        fromAdr.setLocation(fromLocation);
        removeError(OrderCreationErrors.from_adr);
      }
      route.setFrom(fromAdr);
    } else {
      errorsSet.add(OrderCreationErrors.from_adr);
    }

    GeoInfo to = orderModel.getTo();
    if (to != null) {
      OrderPojo.Adr toAdr = new OrderPojo.Adr();

      if (checkNotNull(to.getStreetNumber())) {
        toAdr.setStreetNumber(to.getStreetNumber());
      }
      if (checkNotNull(to.getRouteName())) {
        toAdr.setRouteName(to.getRouteName());
      }
      if (checkNotNull(to.getCity())) {
        toAdr.setCity(to.getCity());
      }
      if (checkNotNull(to.getLocalityId())) {
        toAdr.setLocalityId(to.getLocalityId());
        removeError(OrderCreationErrors.to_adr);
      } else {
        errorsSet.add(OrderCreationErrors.to_adr);
      }
      if (checkNotNull(to.getState())) {
        toAdr.setState(to.getState());
      }
      if (checkNotNull(to.getCountryName())) {
        toAdr.setCountryName(to.getCountryName());
      }
      if (checkNotNull(to.getPlaceId())) {
        toAdr.setPlaceId(to.getPlaceId());
      }
      if (isWithinBounds(to.getLat(), 90f) && isWithinBounds(to.getLng(), 180f)) {
        OrderPojo.Location toLocation = new OrderPojo.Location();
        toLocation.setLat(to.getLat());
        toLocation.setLng(to.getLng());
        toAdr.setLocation(toLocation);
        removeError(OrderCreationErrors.to_adr);
      }
      route.setTo(toAdr);
    } else {
      errorsSet.add(OrderCreationErrors.to_adr);
    }

    return route;
  }

  /**
   * Converts the requirement set to names, using the loading type's name in place of loaders when
   * one is chosen. loaders is added once up front and the last loaders entry is dropped at the
   * end. With requirements {loaders, X} and loading type T, [loaders, T, X] becomes [T, X]; with
   * no loading type, [loaders, loaders, X] becomes [loaders, X]. Set iteration order decides where
   * X falls, and a null or empty set gives an empty list.
   */
  private List<String> createRequirementsList() {
    List<String> requirementNames = new ArrayList<>();
    if (orderModel.getParcelRequirement() != null && orderModel.getParcelRequirement().size() > 0) {
      Set<ParcelRequirementsTypes> requirements = orderModel.getParcelRequirement();
      if (requirements.contains(ParcelRequirementsTypes.loaders)) {
        requirementNames.add(ParcelRequirementsTypes.loaders.name());
      }
      LoadingTypes type = orderModel.getLoadingType();
      Iterator<ParcelRequirementsTypes> typesIterator = requirements.iterator();
      while (typesIterator.hasNext()) {
        ParcelRequirementsTypes requirement = typesIterator.next();
        if (requirement.equals(ParcelRequirementsTypes.loaders) && type != null) {
          requirementNames.add(type.name());
        } else {
          requirementNames.add(requirement.name());
        }
      }

      // Keeps the index of the last match only, so exactly one loaders entry is removed.
      int toRemove = -1;
      for (int i = 0; i < requirementNames.size(); i++) {
        if (requirementNames.get(i).equals(ParcelRequirementsTypes.loaders.name())) {
          toRemove = i;
        }
      }
      if (toRemove >= 0) requirementNames.remove(toRemove);
    }
    return requirementNames;
  }

  /**
   * A null sender or recipient adds no error. A present one needs first name, last name and phone
   * all non-empty; otherwise its person error is added and it stays unset in persons.
   */
  private OrderPojo.Persons createPersons() {
    OrderPojo.Persons persons = new OrderPojo.Persons();

    if (orderModel.getFromPerson() != null) {
      OrderPojo.OrderPerson fromPerson = new OrderPojo.OrderPerson();
      if (checkNotNull(orderModel.getFromPerson().getFirstName()) && checkNotNull(orderModel.getFromPerson().getLastName()) &&
          checkNotNull(orderModel.getFromPerson().getPhone())) {
        fromPerson.setFirstName(orderModel.getFromPerson().getFirstName());
        fromPerson.setLastName(orderModel.getFromPerson().getLastName());
        fromPerson.setPhone(orderModel.getFromPerson().getPhone());

        persons.setSent(fromPerson);
        removeError(OrderCreationErrors.from_person);
      } else {
        errorsSet.add(OrderCreationErrors.from_person);
      }
    }

    if (orderModel.getToPerson() != null) {
      OrderPojo.OrderPerson toPerson = new OrderPojo.OrderPerson();
      if (checkNotNull(orderModel.getToPerson().getFirstName()) && checkNotNull(orderModel.getToPerson().getLastName()) &&
          checkNotNull(orderModel.getToPerson().getPhone())) {
        toPerson.setFirstName(orderModel.getToPerson().getFirstName());
        toPerson.setLastName(orderModel.getToPerson().getLastName());
        toPerson.setPhone(orderModel.getToPerson().getPhone());

        persons.setGet(toPerson);
        removeError(OrderCreationErrors.to_person);
      } else {
        errorsSet.add(OrderCreationErrors.to_person);
      }
    }
    return persons;
  }

  private void removeError(OrderCreationErrors type) {
    if (errorsSet.contains(type)) {
      errorsSet.remove(type);
    }
  }
  public OrderPojo getOrderPojo() {
    return orderPojo;
  }

  public Set<OrderCreationErrors> getErrorsSet() {
    return errorsSet;
  }

  /**
   * Treats null and the empty string alike as missing.
   */
  private boolean checkNotNull(String data) {
    return data != null && data.length() > 0;
  }

  private boolean isWithinBounds(double data, double abs) {
    return data >= 0 - abs && data <= abs;
  }
}
