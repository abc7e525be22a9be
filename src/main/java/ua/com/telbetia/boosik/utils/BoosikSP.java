/*
 * Keeps a single BoosikSP per process, created on the first getInstance call over a private
 * preferences file named after the package. Writes go through putString or putBoolean, which
 * change the in-memory values at once and write them to disk in the background. Objects become
 * JSON through Gson and are read back through stored, which throws when the key is absent, so each
 * value must be written before it is read. getLastCameraPos is the one object reader that falls
 * back to a default instead.
 */
package ua.com.telbetia.boosik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

import ua.com.telbetia.boosik.models.OrderModel;
import ua.com.telbetia.boosik.models.OrderPoint;
import ua.com.telbetia.boosik.models.User;
import ua.com.telbetia.boosik.models.pojo.MobileDevice;
import ua.com.telbetia.boosik.utils.enums.OrderPointTypes;

/**
 * Process-wide store over the app's default SharedPreferences; objects are kept as JSON (plain
 * Gson). Readers of objects, lists and booleans throw NullPointerException when nothing is stored
 * under their key; getString returns null instead.
 */
public class BoosikSP {
    private static final String USER_KEY = "USER_KEY";
    private static final String MOBILE_DEVICE_KEY = "MOBILE_DEVICE_KEY";
    private static final String LAST_CAMERA_POS_KEY = "LAST_CAMERA_POS_KEY";
    private static final String COURIER_MODERATION_KEY = "COURIER_MODERATION_KEY";
    private static final String ORDER_CREATION_KEY = "ORDER_CREATION_KEY";
    private static final String ORDER_POINT_FROM_KEY = "ORDER_POINT_FROM_KEY";
    private static final String ORDER_POINT_TO_KEY = "ORDER_POINT_TO_KEY";
    /**
     * Kyiv centre, returned by getLastCameraPos until a position is saved.
     */
    private static final LatLng DEFAULT_CAMERA_POS = new LatLng(50.45, 30.52);

    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static BoosikSP instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private BoosikSP(Context context) {
        // The package name plus "_preferences" is the file name Android uses for default
        // preferences, so this store sees the same values.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The application context is kept when there is one, so no activity is held.
     */
    public static synchronized BoosikSP getInstance(Context context) {
        // Only the first caller's context is used; contexts passed later are ignored.
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new BoosikSP(app != null ? app : context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply updates the in-memory map immediately, so a read right after this sees the value
        // before the disk write finishes.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        if (!prefs.contains(key)) {
            throw new NullPointerException("Nothing stored under " + key);
        }
        // The false default is unreachable after the contains check.
        return prefs.getBoolean(key, false);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void putObject(String key, Object obj) {
        // A null obj is stored as the JSON text null, so the key then exists and object readers
        // return null instead of throwing.
        putString(key, gson.toJson(obj));
    }

    public void putListObject(String key, ArrayList<Object> list) {
        putString(key, gson.toJson(list));
    }

    /**
     * Every element is decoded as elemClass.
     */
    public ArrayList<Object> getListObject(String key, Class<?> elemClass) {
        ArrayList<Object> list = new ArrayList<>();
        // Each element is decoded on its own because a list read through a raw type would not know
        // its element class.
        for (JsonElement element : gson.fromJson(stored(key), JsonArray.class)) {
            list.add(gson.fromJson(element, elemClass));
        }
        return list;
    }

    public void putUser(User user) {
        putObject(USER_KEY, user);
    }

    public User getUserData() {
        return gson.fromJson(stored(USER_KEY), User.class);
    }

    public void removeUser() {
        remove(USER_KEY);
    }

    public void putMobileDevice(MobileDevice device) {
        putObject(MOBILE_DEVICE_KEY, device);
    }

    public MobileDevice getMobileDevice() {
        return gson.fromJson(stored(MOBILE_DEVICE_KEY), MobileDevice.class);
    }

    public void putLastCameraPos(LatLng pos) {
        // Stored as a two-number array, e.g. [50.45, 30.52], which getLastCameraPos reads back by
        // index.
        putObject(LAST_CAMERA_POS_KEY, new double[]{pos.latitude, pos.longitude});
    }

    /**
     * Never null: a default position stands in until one is saved.
     */
    public LatLng getLastCameraPos() {
        String json = getString(LAST_CAMERA_POS_KEY);
        if (json == null) {
            return DEFAULT_CAMERA_POS;
        }
        double[] pos = gson.fromJson(json, double[].class);
        return new LatLng(pos[0], pos[1]);
    }

    public void putCourierModeration(boolean onModeration) {
        putBoolean(COURIER_MODERATION_KEY, onModeration);
    }

    public OrderModel getOrderModel() {
        return gson.fromJson(stored(ORDER_CREATION_KEY), OrderModel.class);
    }

    /**
     * Only FROM and TO points are stored, each under its own key; other types are ignored.
     */
    public void putOrderPoint(OrderPoint orderPoint) {
        // Enum constants are compared by identity.
        if (orderPoint.getPointType() == OrderPointTypes.FROM) {
            putObject(ORDER_POINT_FROM_KEY, orderPoint);
        } else if (orderPoint.getPointType() == OrderPointTypes.TO) {
            putObject(ORDER_POINT_TO_KEY, orderPoint);
        }
    }

    public OrderPoint getOrderPointFrom() {
        return gson.fromJson(stored(ORDER_POINT_FROM_KEY), OrderPoint.class);
    }

    public OrderPoint getOrderPointTo() {
        return gson.fromJson(stored(ORDER_POINT_TO_KEY), OrderPoint.class);
    }

    /**
     * Example: calling getUserData before any putUser ends here with a NullPointerException that
     * names USER_KEY.
     */
    private String stored(String key) {
        String json = getString(key);
        if (json == null) {
            throw new NullPointerException("Nothing stored under " + key);
        }
        return json;
    }
}
