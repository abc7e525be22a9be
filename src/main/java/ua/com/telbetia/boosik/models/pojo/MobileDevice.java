/*
 * Gson request body describing the device for push registration. It is write-only: the six fields
 * are filled through setters, then serialized, and the class has no getters. A field that is never
 * set stays null, and Gson by default leaves null fields out of the JSON instead of writing them
 * as null.
 */
package ua.com.telbetia.boosik.models.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device registration for push messages: language, system, device id, app version, device name
 * and the messaging token.
 */
public class MobileDevice {

    @SerializedName("lang")
    @Expose
    private String lang;
    @SerializedName("system")
    @Expose
    private String system;
    @SerializedName("id_phone")
    @Expose
    private String idPhone;
    @SerializedName("app_version")
    @Expose
    private String appVersion;
    @SerializedName("device_name")
    @Expose
    private String deviceName;
    @SerializedName("token")
    @Expose
    private String token;

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setIdPhone(String idPhone) {
        this.idPhone = idPhone;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
