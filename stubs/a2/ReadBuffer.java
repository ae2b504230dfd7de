// Stand-in for the receive buffer of FTDI's D2XX FT_Device (not served): bytes read from the chip
// wait here until FtdiDevice.read takes them.
package a2;

public class ReadBuffer {
    public final Object lock = new Object();
    public int bytesAvailable;
    byte[] data = new byte[4096];
}
