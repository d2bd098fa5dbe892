// Stand-in for the cronapi runtime's application settings: the app's guid is the system property app.guid.
package cronapi;

public class AppConfig {

    public static String guid() {
        return System.getProperty("app.guid");
    }
}
