package ua.com.telbetia.boosik.models.entities;

/**
 * Chat user record in the Realtime Database. Bean form (implicit no-argument constructor, getter
 * and setter per field) so the database mapper can write and read it; firebaseId is the Auth uid.
 */
public class FireUser {

    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String firebaseId;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }
}
