/*
 * Binds a list of order records into card rows of a RecyclerView, turning each record's id, price,
 * description, route addresses, status and category into text, an icon, a card color and an
 * hours-left label. onCreateViewHolder inflates the row and stores the row's context and the user
 * data read from BoosikSP in fields; onBindViewHolder then uses that context for every string,
 * color and drawable it looks up. The holder finds each row view once, and each bind writes to
 * those cached views. A tap on a row hands its order to the ItemBehaviour given through
 * setItemBehaviour, if one is set.
 */
package ua.com.telbetia.boosik.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.OrderPojo;
import ua.com.telbetia.boosik.utils.BoosikSP;
import ua.com.telbetia.boosik.utils.Logger;
import ua.com.telbetia.boosik.utils.enums.OrderCategories;
import ua.com.telbetia.boosik.utils.enums.OrderStatus;

/**
 * Shows each order as a card. Every field is checked and bound on its own, so a missing field is
 * logged and its view is cleared, since rows are recycled and would otherwise keep whatever the
 * previous order put there.
 */
public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.OrdersViewHolder> {
    /**
     * Held by reference, not copied, and read directly by getItemCount and onBindViewHolder; a
     * null list counts as empty.
     */
    private List<OrderPojo> ordersList;
    private User authUserData;
    /**
     * Taken from the inflated row in onCreateViewHolder, which RecyclerView always calls before
     * binding a holder, so onBindViewHolder can rely on it.
     */
    private Context context;
    /**
     * Optional; while it is null, tapping a row does nothing.
     */
    private ItemBehaviour itemBehaviour;

    public OrdersListAdapter(List<OrderPojo> ordersList) {
        this.ordersList = ordersList;
    }

    public void setItemBehaviour(ItemBehaviour itemBehaviour) {
        this.itemBehaviour = itemBehaviour;
    }

    @Override
    public OrdersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_orders_list, parent, false);
        context = itemView.getContext();
        // A NullPointerException while reading the stored user data is logged and swallowed, so
        // the holder is still created and authUserData keeps its previous value.
        try {
            authUserData = BoosikSP.getInstance(itemView.getContext().getApplicationContext()).getUserData();
        } catch (NullPointerException e) {
            Logger.e("null user");
            e.printStackTrace();
        }

        return new OrdersViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(OrdersViewHolder holder, final int position) {
        // If the list or the element is null, only an error is logged and no view of the row is
        // changed.
        if (ordersList != null && ordersList.get(position) != null) {
            if (ordersList.get(position).getId() != null) {
                holder.idTextView.setText(context.getString(R.string.order_item_number_label, ordersList.get(position).getId()));
            } else {
                holder.idTextView.setText("");
                Logger.e("null id");
            }
            if (ordersList.get(position).getDeliveryPrice() != null) {
                // The price is real plus addition, each counted only when positive. For example,
                // real 120 and addition 30 give 150, and real -5 and addition 30 give 30.
                int orderPrice = 0;
                if (ordersList.get(position).getDeliveryPrice().getReal() > 0) {
                    orderPrice = ordersList.get(position).getDeliveryPrice().getReal();
                }
                if (ordersList.get(position).getDeliveryPrice().getAddition() > 0){
                    orderPrice += ordersList.get(position).getDeliveryPrice().getAddition();
                }
                // orderPrice is never negative, so its digit count equals the number of leading
                // characters that hold the number. For example, 150 gives length 3, so only
                // characters 0 to 2 get the accent color and the currency label after the space
                // keeps the default color.
                int length = String.valueOf(orderPrice).length();
                String priceStr = String.format(Locale.getDefault(), "%1$d %2$s", orderPrice, context.getString(R.string.order_grn_label));
                SpannableString spannableString = new SpannableString(priceStr);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.priceTextView.setText(spannableString);
            } else {
                holder.priceTextView.setText("");
                Logger.e("null DeliveryPrice");
            }

            // An empty description is treated the same as a missing one.
            if (ordersList.get(position).getParcelDescription() != null && ordersList.get(position).getParcelDescription().length() > 0) {
                holder.descriptionTextView.setText(ordersList.get(position).getParcelDescription());
            } else {
                holder.descriptionTextView.setText("");
                Logger.e("null ParcelDescription");
            }

            if (ordersList.get(position).getRoute() != null) {
                OrderPojo.Adr from = ordersList.get(position).getRoute().getFrom();
                if (from != null) {
                    // Joins street name, street number and city with ", "; each end of the route
                    // is checked and cleared on its own.
                    String fromAdr = String.format("%1$s, %2$s, %3$s",
                            from.getRouteName(),
                            from.getStreetNumber(),
                            from.getCity());
                    holder.fromAdrTextView.setText(fromAdr);
                } else {
                    holder.fromAdrTextView.setText("");
                    Logger.e("from == null");
                }

                OrderPojo.Adr to = ordersList.get(position).getRoute().getTo();
                if (to != null) {
                    String toAdr = String.format("%1$s, %2$s, %3$s",
                            to.getRouteName(),
                            to.getStreetNumber(),
                            to.getCity());
                    holder.toAdrTextView.setText(toAdr);
                } else {
                    holder.toAdrTextView.setText("");
                    Logger.e("to == null");
                }
            } else {
                holder.fromAdrTextView.setText("");
                holder.toAdrTextView.setText("");
                Logger.e("Route == null");
            }

            String statusStr = ordersList.get(position).getStatus();
            if (statusStr != null) {
                // -1 marks "no icon", so a status that the switch does not list leaves the image
                // background unchanged.
                int imageRes = -1;
                // The status string must match an OrderStatus constant name exactly.
                OrderStatus status = OrderStatus.valueOf(statusStr);

                switch (status) {
                    case search:
                        imageRes = R.drawable.ic_order_status_search;
                        break;
                    case in_work:
                        imageRes = R.drawable.ic_order_status_in_work;
                        break;
                    case discussion:
                        imageRes = R.drawable.ic_order_status_discussion;
                        break;
                }
                if (imageRes != -1) {
                    holder.statusImageView.setBackground(ContextCompat.getDrawable(context, imageRes));
                }
            } else {
                Logger.e("status == null");
            }

            // Made visible again on every bind, because the category cases and the unread-message
            // block below may hide it on a recycled row.
            holder.orderTimeTextView.setVisibility(View.VISIBLE);
            String orderStringCategory = ordersList.get(position).getCategory();

            if (orderStringCategory != null && orderStringCategory.length() > 0) {
                // Used as-is for any category that the switch does not handle.
                int orderTypeColor = R.color.transparentColor;
                OrderCategories category = OrderCategories.valueOf(orderStringCategory);
                // Pickup and receiving times are read as epoch seconds, so the current time is
                // converted from milliseconds to seconds to match.
                long currentTimeInSec = System.currentTimeMillis() / 1000L;

                switch (category) {
                    case completed:
                        orderTypeColor = R.color.completedColor;
                        holder.orderTimeTextView.setVisibility(View.INVISIBLE);
                        break;
                    case receiving:
                        orderTypeColor = R.color.receivingColor;
                        // The remaining seconds are clamped at 0 and rounded up to whole hours.
                        // For example, 5400 s ahead gives ceil(1.5) = 2, and 1 s ahead gives 1. A
                        // time already passed gives 0, and the label is then hidden.
                        long pickTime = Long.parseLong(ordersList.get(position).getPickupTime()) - currentTimeInSec;
                        if (pickTime <= 0) pickTime = 0;
                        int pickTimeInHour = (int) Math.ceil(pickTime / 3600.0);
                        holder.orderTimeTextView.setText(context.getString(R.string.order_item_hour_label, pickTimeInHour));
                        if (pickTime == 0)
                            holder.orderTimeTextView.setVisibility(View.INVISIBLE);
                        break;
                    case sending:
                        orderTypeColor = R.color.sendingColor;
                        if (ordersList.get(position).getSearchTime().intValue() > 0) {
                            // Integer division rounds down, so 5400 s shows 1 hour and anything
                            // from 1 to 3599 s shows 0.
                            int searchTimeInHour = ordersList.get(position).getSearchTime().intValue() / 3600;
                            holder.orderTimeTextView.setText(context.getString(R.string.order_item_hour_label, searchTimeInHour));
                        } else {
                            Logger.e("SearchTime <= 0");
                            holder.orderTimeTextView.setText("");
                        }
                        break;
                    case delivery:
                        orderTypeColor = R.color.deliveryColor;
                        // Uses the same clamp-and-round-up rule as the receiving case, applied to
                        // the receiving time instead of the pickup time.
                        long receiveTime = Long.parseLong(ordersList.get(position).getReceivingTime()) - currentTimeInSec;
                        if (receiveTime <= 0) receiveTime = 0;
                        int receivingTimeInHour = (int) Math.ceil(receiveTime / 3600.0);
                        holder.orderTimeTextView.setText(context.getString(R.string.order_item_hour_label, receivingTimeInHour));
                        if (receiveTime == 0)
                            holder.orderTimeTextView.setVisibility(View.INVISIBLE);
                        break;
                }
                // Runs for every category that is present, so a recycled card always gets the
                // color of the current category.
                holder.orderItemCard.setCardBackgroundColor(ContextCompat.getColor(context, orderTypeColor));
            } else {
                Logger.e("orderStringCategory== null");
                holder.orderTimeTextView.setText("");
            }

            // This block runs after the category block. Unread messages hide the time label;
            // otherwise the visibility set by the category block is kept.
            if (ordersList.get(position).getUnreadChatMsg() > 0) {
                holder.unreadMsgTextView.setText(String.valueOf(ordersList.get(position).getUnreadChatMsg()));
                holder.unreadMsgTextView.setVisibility(View.VISIBLE);
                holder.orderTimeTextView.setVisibility(View.GONE);
            } else {
                holder.unreadMsgTextView.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind, and it reads the list at the bound position
            // when the tap happens.
            holder.itemView.setOnClickListener(v -> {
                if (itemBehaviour != null)
                    itemBehaviour.onOpenOrderDetail(ordersList.get(position));
            });

        } else {
            Logger.e("ordersList == null || ordersList.get(position) == null");
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return ordersList != null ? ordersList.size() : 0;
    }

    /**
     * Looks up every row view once when the holder is created, so each bind only writes to the
     * cached views.
     */
    static class OrdersViewHolder extends RecyclerView.ViewHolder {
        TextView idTextView, priceTextView, unreadMsgTextView, orderTimeTextView, descriptionTextView, fromAdrTextView, toAdrTextView;
        ImageView statusImageView;
        CardView orderItemCard;

        OrdersViewHolder(View view) {
            super(view);
            idTextView = view.findViewById(R.id.orders_item_id_text_view);
            priceTextView = view.findViewById(R.id.orders_item_price_text_view);
            unreadMsgTextView = view.findViewById(R.id.orders_unread_msg_text_view);
            orderTimeTextView = view.findViewById(R.id.orders_item_time_text_view);
            descriptionTextView = view.findViewById(R.id.orders_item_description_text_view);
            fromAdrTextView = view.findViewById(R.id.orders_list_from_adr_text_view);
            toAdrTextView = view.findViewById(R.id.orders_list_to_adr_text_view);
            statusImageView = view.findViewById(R.id.orders_item_status_image_view);
            orderItemCard = view.findViewById(R.id.orders_item_list_card);
        }
    }

    /**
     * Implemented by the screen that owns the list; it receives the tapped order.
     */
    public interface ItemBehaviour {
        void onOpenOrderDetail(OrderPojo orderItem);
    }
}
