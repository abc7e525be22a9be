/*
 * Carries courier profile edits: transport, email and both names go into JSON, while the six
 * transient fields keep local and remote document, transport and avatar links on the object only.
 * Gson skips transient fields by default. The @Expose marks only take effect with a Gson built to
 * exclude unexposed fields, and that setting would drop the same six fields anyway. Every field
 * has a plain getter and setter with no checks.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import ua.com.telbetia.boosik.models.CourierCreation;

public class CourierEditing {

    /**
     * Reuses the nested Transport type of CourierCreation, so a change to that type changes what
     * this class writes under transport.
     */
    @Expose
    @SerializedName("transport")
    private CourierCreation.Transport transport;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    /**
     * Each map is null until its setter runs. Because it is transient, it never goes to or comes
     * back from Gson, so it must be refilled after parsing.
     */
    private transient Map<Integer, String> localDocumentsUrls;
    private transient Map<Integer, String> localTransportUrls;
    private transient Map<Integer, String> netDocumentsUrls;
    private transient Map<Integer, String> netTransportUrls;
    /**
     * avatarLocalUrl and avatarLink are separate strings; setting one never touches the other.
     */
    private transient String avatarLocalUrl;
    private transient String avatarLink;

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName (String value) {
        this.lastName = value;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    public CourierCreation.Transport getTransport() {
        return transport;
    }

    public void setTransport(CourierCreation.Transport transport) {
        this.transport = transport;
    }

    public Map<Integer, String> getLocalDocumentsUrls() {
        return localDocumentsUrls;
    }

    public void setLocalDocumentsUrls(Map<Integer, String> localDocumentsUrls) {
        this.localDocumentsUrls = localDocumentsUrls;
    }

    public Map<Integer, String> getLocalTransportUrls() {
        return localTransportUrls;
    }

    public void setLocalTransportUrls(Map<Integer, String> localTransportUrls) {
        this.localTransportUrls = localTransportUrls;
    }

    public String getAvatarLocalUrl() {
        return avatarLocalUrl;
    }

    public void setAvatarLocalUrl(String avatarLocalUrl) {
        this.avatarLocalUrl = avatarLocalUrl;
    }

    public Map<Integer, String> getNetDocumentsUrls() {
        return netDocumentsUrls;
    }

    public void setNetDocumentsUrls(Map<Integer, String> netDocumentsUrls) {
        this.netDocumentsUrls = netDocumentsUrls;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    public Map<Integer, String> getNetTransportUrls() {
        return netTransportUrls;
    }

    public void setNetTransportUrls(Map<Integer, String> netTransportUrls) {
        this.netTransportUrls = netTransportUrls;
    }
}
