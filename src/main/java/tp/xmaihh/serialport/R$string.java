/*
 * Holds the generated integer resource id for the app_name string.
 */
package tp.xmaihh.serialport;

public final class R$string {
    public static final int app_name = 2131296256;

    private R$string() {
    }
}
