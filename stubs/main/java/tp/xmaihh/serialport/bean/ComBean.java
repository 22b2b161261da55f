// Stand-in for the serial-port library's received-data bean (tp.xmaihh.serialport, a serial device of the box).
package tp.xmaihh.serialport.bean;

public class ComBean {
    /**
     * The bytes received from the port.
     */
    public byte[] bRec;
}
