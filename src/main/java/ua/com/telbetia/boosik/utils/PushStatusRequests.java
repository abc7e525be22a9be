/*
 * Holds the shared RESTClient instance; pushReceived and pushWatched take a push id.
 */
package ua.com.telbetia.boosik.utils;

import ua.com.telbetia.boosik.net.RESTClient;

public class PushStatusRequests {
    private RESTClient restClient = RESTClient.getInstance();

    public void pushReceived(String id) {
    }

    public void pushWatched(String id) {
    }
}
