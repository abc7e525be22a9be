/*
 * Holds the base URL that Api's Retrofit instance resolves endpoint paths against.
 */
package ua.com.telbetia.boosik.net.api;

public class Config {
    public static final String BASE_URL = "https://service.example/api/v1/";
}
