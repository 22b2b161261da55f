// Stand-in for the serial-port library's device finder (android_serialport_api, a serial device of the box): this one finds no ports.
package android_serialport_api;

public class SerialPortFinder {

    /**
     * Paths of the serial devices; there are none here.
     */
    public String[] getAllDevicesPath() {
        // Always empty here, while the library lists the device's serial ports.
        return new String[0];
    }
}
