package ua.com.telbetia.boosik.utils.routing.observe;

import java.util.Observable;

import ua.com.telbetia.boosik.models.OrderModel;

public class OrderCreationObservable extends Observable {
    private OrderModel order = new OrderModel();

    public OrderModel getOrder() {
        return order;
    }

    /**
     * The order starts as a new empty OrderModel. Every call notifies observers, even with the same
     * or a null value.
     */
    public void setOrder(OrderModel order) {
        this.order = order;
        setChanged();
        notifyObservers();
    }
}
