/*
 * Stand-in for the application server's service registry, part of the server, which can't be
 * had. getPath gives the running instance's folder, which the server's bootstrap passes in the
 * coldfusion.home system property.
 */
package coldfusion.server;

public class CFService {

    public static String getPath() {
        return System.getProperty("coldfusion.home");
    }
}
