/*
 * Holds the base API URL as a package-visible, mutable static string.
 */
package co.belnolia.app;

public class Config {

    static String API_URL = "https://api.learning-app.example/api/";

}
