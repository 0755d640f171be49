package apikey;

/**
 * The weather API's key and base URL, which every weather widget reads. The key is not in the code:
 * it comes from the system property weather.api.key. The base URL is the API's own unless
 * weather.api.url points elsewhere (at the stand-in server in stubs/weatherapi for runs and tests).
 */
public class ApiKeyProvider {
    public static String getApiKey() {
        return System.getProperty("weather.api.key", "");
    }

    public static String getBaseUrl() {
        return System.getProperty("weather.api.url", "https://api.weatherapi.com/v1/");
    }
}
