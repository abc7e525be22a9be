/*
 * Plain bean for one message: a numeric date, a read flag, a text payload, and the sending user's
 * id and names, each reached through a getter and setter pair. FireOrder keeps these in its
 * messagesMap under String keys.
 */
package ua.com.telbetia.boosik.models.entities;

public class FireMessage {
    private long date;
    /**
     * Starts false, so a new message counts as unread until setRead(true) is called.
     */
    private boolean isRead = false;
    private String payload;
    private String firebaseUserId;
    private String userFirstName;
    private String userLatName;

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getFirebaseUserId() {
        return firebaseUserId;
    }

    public void setFirebaseUserId(String firebaseUserId) {
        this.firebaseUserId = firebaseUserId;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLatName() {
        return userLatName;
    }

    public void setUserLatName(String userLatName) {
        this.userLatName = userLatName;
    }
}
