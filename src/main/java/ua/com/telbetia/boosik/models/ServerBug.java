package ua.com.telbetia.boosik.models;

/**
 * Realtime Database record of a server fault. The no-argument constructor and the getter are what
 * the database mapper needs.
 */
public class ServerBug {

    private String description;

    public ServerBug() {
    }

    public ServerBug(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
