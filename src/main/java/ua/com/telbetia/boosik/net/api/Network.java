/*
 * Exposes one Api proxy, created from Api.RETROFIT when Network is first loaded.
 */
package ua.com.telbetia.boosik.net.api;

public class Network {
    public static final Api API = Api.RETROFIT.create(Api.class);
}
