/*
 * Plain holder for the signed-in user's data, filled field by field through setters with no
 * checks; every field starts null. It has no Gson annotations, so a Gson-based store would use the
 * Java field names as JSON keys. Renaming a field would then leave data saved under the old name
 * unread.
 */
package ua.com.telbetia.boosik.models;

import java.util.List;

import ua.com.telbetia.boosik.models.pojo.CreditCardInfo;
import ua.com.telbetia.boosik.models.pojo.UserInfo;
import ua.com.telbetia.boosik.utils.enums.UserRole;

/**
 * The signed-in user as kept in preferences (stored as JSON). The token is the session's csrftoken
 * header; link is the avatar file part for the image URL.
 */
public class User {

    private String token;
    private String phone;
    private String email;
    private String firstName;
    private String lastName;
    private String link;
    private String userId;
    /**
     * An enum field; Gson writes enums by constant name, so renaming a UserRole constant would
     * stop previously saved users from reading back their role.
     */
    private UserRole userRole;
    /**
     * Payment and salary cards are two separate CreditCardInfo values; setting one leaves the
     * other unchanged.
     */
    private CreditCardInfo paymentCardInfo;
    private CreditCardInfo salaryCardInfo;
    /**
     * Has a setter but no getter, so the transport can be stored here but not read back through
     * this class.
     */
    private UserInfo.Transport transport;
    /**
     * Kept by reference: the setter stores the caller's list itself.
     */
    private List<String> documentsUrl;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    public CreditCardInfo getPaymentCardInfo() {
        return paymentCardInfo;
    }

    public void setPaymentCardInfo(CreditCardInfo paymentCardInfo) {
        this.paymentCardInfo = paymentCardInfo;
    }

    public CreditCardInfo getSalaryCardInfo() {
        return salaryCardInfo;
    }

    public void setSalaryCardInfo(CreditCardInfo salaryCardInfo) {
        this.salaryCardInfo = salaryCardInfo;
    }

    public void setTransport(UserInfo.Transport transport) {
        this.transport = transport;
    }

    public List<String> getDocumentsUrl() {
        return documentsUrl;
    }

    public void setDocumentsUrl(List<String> documentsUrl) {
        this.documentsUrl = documentsUrl;
    }
}
