package ua.com.telbetia.boosik.ui.imagepicker.model;

import java.io.Serializable;

/**
 * One photo of a picker: a local file path or a server URL, with its key and kind.
 */
public class SquareImage implements Serializable {
    public String localUrl;
    public String interNetUrl;
    public String key;
    public PhotoType type;
    public int id;

    public SquareImage() {
    }

    public SquareImage(String localUrl, String interNetUrl, String key, PhotoType type) {
        this.localUrl = localUrl;
        this.interNetUrl = interNetUrl;
        this.key = key;
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public enum PhotoType {
        LOCAL, NETWORK
    }
}
