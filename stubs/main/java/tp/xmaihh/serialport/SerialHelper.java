// Stand-in for the serial-port library's helper (tp.xmaihh.serialport, a serial device of the box): there is no port, so open() fails and nothing is sent or received.
package tp.xmaihh.serialport;

import java.io.IOException;

import tp.xmaihh.serialport.bean.ComBean;

public abstract class SerialHelper {
    private final String port;
    private final int baudRate;

    public SerialHelper(String port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    public void open() throws IOException {
        throw new IOException("no serial port " + port + " (" + baudRate + " baud)");
    }

    /**
     * Nothing was opened, so there is nothing to close.
     */
    public void close() {
    }

    /**
     * There is no port to write to.
     */
    public void sendTxt(String text) {
    }

    protected abstract void onDataReceived(ComBean comBean);
}
