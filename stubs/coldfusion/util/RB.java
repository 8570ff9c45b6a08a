/*
 * Stand-in for the application server's message lookup, part of the server, which can't be had.
 * It reads the key from the bundle "RB" in the caller's package and gives the key itself when
 * the bundle lacks it.
 */
package coldfusion.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RB {

    public static String getString(Object caller, String key) {
        try {
            return ResourceBundle.getBundle(caller.getClass().getPackageName() + ".RB").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
