// Stand-in for the cronapi runtime's operations: the app's system parameters are Java system properties.
package cronapi.util;

import cronapi.Var;

public class Operations {

    public static Var getSystemParameter(Var key) {
        return Var.valueOf(System.getProperty(key.getObjectAsString()));
    }
}
