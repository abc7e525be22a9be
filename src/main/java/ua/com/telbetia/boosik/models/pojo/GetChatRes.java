/*
 * Gson model of a chat answer: a status string and a Chat wrapper around the message list, where
 * each message carries a sender id, its text, the sender's names and a time stamp. Values arrive
 * only by deserialization, and the classes expose getters and no setters or constructors. A key
 * missing from the JSON leaves its field null, so callers check getChat() and then
 * getMessageList() before iterating.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the order chat request: all messages of the order's chat.
 */
public class GetChatRes {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("chat")
    @Expose
    private Chat chat;

    public String getStatus() {
        return status;
    }

    public Chat getChat() {
        return chat;
    }

    public static class Chat {

        /**
         * Null, not an empty list, when the chat object has no message_list key.
         */
        @SerializedName("message_list")
        @Expose
        private List<SimpleMessage> messageList;

        public List<SimpleMessage> getMessageList() {
            return messageList;
        }
    }

    /**
     * One chat message with its sender; timeStamp is unix seconds as a string.
     */
    public static class SimpleMessage {

        @SerializedName("sender_user_id")
        @Expose
        private String senderUserId;
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("first_name")
        @Expose
        private String firstName;
        @SerializedName("last_name")
        @Expose
        private String lastName;
        /**
         * Any numeric use of this value needs a parse, which throws if the text is not digits.
         */
        @SerializedName("time_stamp")
        @Expose
        private String timeStamp;

        public String getSenderUserId() {
            return senderUserId;
        }

        public String getMessage() {
            return message;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }
}
