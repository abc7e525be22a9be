package ua.com.telbetia.boosik.models;

/**
 * Sender or receiver contact of an order being created. The phone holds digits only.
 */
public class OrderPerson {

    private String phone;
    private String firstName;
    private String lastName;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    /**
     * One-line dump of the three fields, for logs.
     */
    public String getStringVal() {
        return "phone=" + phone + " firstName=" + firstName + " lastName=" + lastName;
    }
}
