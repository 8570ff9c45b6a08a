/*
 * Stand-in for the application server's serial-number check, whose algorithm ships only inside
 * the server's own licensing runtime and can't be had. As a licence check it always refuses:
 * no serial number is valid and none is an enterprise one.
 */
package coldfusion.license;

public class CFMXInstallSupport {
    public CFMXInstallSupport(String serialNumber) {
    }

    public boolean isValid() {
        return false;
    }

    public boolean isEnterprise() {
        return false;
    }
}
