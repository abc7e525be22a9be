/*
 * Bean for one order's shared record: a map of user entries, a map of FireMessage objects by key,
 * a boxed date and two order ids. The getters hand back the stored map references themselves, so
 * changes a caller makes to a returned map show up in this object. OrderUser is a separate nested
 * bean holding one user's fireAuthKey, an online flag and a lastMessageKey string, with a public
 * no-arg constructor.
 */
package ua.com.telbetia.boosik.models.entities;

import java.util.Map;

public class FireOrder {
    /**
     * Despite the singular name, this is a String-to-String map, not a single id.
     */
    private Map<String, String> firebaseUserId;
    private Map<String, FireMessage> messagesMap;
    /**
     * Boxed Long, so unlike FireMessage's primitive date it stays null until set.
     */
    private Long date;
    private String orderFrebaseId;
    private String orderId;

    public String getOrderFrebaseId() {
        return orderFrebaseId;
    }

    public void setOrderFrebaseId(String orderFrebaseId) {
        this.orderFrebaseId = orderFrebaseId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Map<String, String> getFirebaseUserId() {
        return firebaseUserId;
    }

    public void setFirebaseUserId(Map<String, String> firebaseUserId) {
        this.firebaseUserId = firebaseUserId;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Map<String, FireMessage> getMessagesMap() {
        return messagesMap;
    }

    public void setMessagesMap(Map<String, FireMessage> messagesMap) {
        this.messagesMap = messagesMap;
    }

    public static class OrderUser {
        private String fireAuthKey;
        private boolean isOnline;
        private String lastMessageKey;

        public OrderUser() {
        }

        public String getLastMessageKey() {
            return lastMessageKey;
        }

        public void setLastMessageKey(String lastMessageKey) {
            this.lastMessageKey = lastMessageKey;
        }

        public boolean isOnline() {
            return isOnline;
        }

        public void setOnline(boolean online) {
            isOnline = online;
        }

        public String getFireAuthKey() {
            return fireAuthKey;
        }

        public void setFireAuthKey(String fireAuthKey) {
            this.fireAuthKey = fireAuthKey;
        }
   }
}
