package ua.com.telbetia.boosik.ui.imagepicker.model;

import java.io.Serializable;

/**
 * A picked photo file, as returned by the album and camera screens under "extra_photos_url".
 */
public class Image implements Serializable {
    public String url;
    public String name;
    public long time;

    public Image(String url, String name, long time) {
        this.url = url;
        this.name = name;
        this.time = time;
    }
}
