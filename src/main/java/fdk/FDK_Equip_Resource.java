/*
 * Drives one FTDI device opened by serial number, using the Context and FtdiManager that
 * Deliver_App_Resources_to_FDK stores in shared static fields. Open_Serial refreshes the device
 * list through FDK_Equip_Interface.Read_SerialList and opens the device. It then sends vendor
 * control transfers in a fixed order: an optional channel request, the baud divisor, 8 data bits,
 * flow control off and a reset. Finally it purges and drains stale input. After that,
 * Read_Serial_Data and Write_Serial_Data move bytes; Close_Serial_Pre resets and purges and
 * Close_Serial_Post closes, with results returned as 0 or -1 and outputs passed through
 * one-element arrays.
 */
package fdk;

import a2.FtdiDevice;
import a2.FtdiManager;
import a2.FtdiManager.DeviceDescriptor;
import a2.FtdiManager.FtdiException;
import a2.ReadBuffer;

import android.content.Context;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FDK_Equip_Resource {
    /**
     * The device for this instance; it stays null until openDevice finds one. While it is null,
     * read and write return -1 and both close calls do nothing.
     */
    private FtdiDevice m_ftDev = null;

    /**
     * Shared by every instance and set only by Deliver_App_Resources_to_FDK.
     */
    static public Context m_context = null;
    static public FtdiManager m_ftdiManager = null;

    static final public String m_strFTDI = "FTDI";
    /**
     * The "FTDI\" prefix, five characters long, is used both when listing serials and when parsing
     * the port name in Open_Serial.
     */
    static final public String m_strFTDIbs = m_strFTDI + "\\";
    
    /**
     * Stores the Context and a single shared FtdiManager in the static fields. Open_Serial depends
     * on this having run, because with a null manager its synchronized block throws
     * NullPointerException.
     */
    static public int Deliver_App_Resources_to_FDK(Object resource) throws FtdiException {
        int result = -9000;
        
        do {
            // A resource that is not a Context throws ClassCastException here.
            Context context = (Context)resource;
            FtdiManager m_ftdiManager = null; 
            
            // The class lock ensures that concurrent calls create only one FtdiManager instance.
            synchronized (FtdiManager.class) {
                if (FtdiManager.instance == null) {
                    FtdiManager.instance = new FtdiManager(context);
                }
                
                if (context != null) {
                    FtdiManager.initialize(context);
                }
                
                m_ftdiManager = FtdiManager.instance; 
            }
           
            FDK_Equip_Resource.m_ftdiManager = m_ftdiManager;
            FDK_Equip_Resource.m_context = context;
            
            result = 0;
        } while (false);
        
        return result;
    }        
            
    public int Open_Serial(String strSerialPort, int iKeepAliveMSec, String[] strDetails) {
        int result = -9000;
        
        do {
            String[] strSerialList = new String[1];

            // The device list is refreshed first, so openDevice searches the USB devices present
            // now.
            FDK_Equip_Interface.Read_SerialList(strSerialList);
            
            strDetails[0] = "";
            
            // The prefix must appear at index 0; a name such as "XFTDI\..." is rejected with an
            // empty detail message.
            if (strSerialPort.indexOf(m_strFTDIbs) != 0) {
                result = -1;
                break;
            }
            
            // Removes the five-character prefix, so "FTDI\XYZ" becomes the serial "XYZ".
            strSerialPort = strSerialPort.substring(5); 
            
            do {
                {
                    FtdiManager m_ftdiManager = FDK_Equip_Resource.m_ftdiManager;
                    Context m_context = FDK_Equip_Resource.m_context;
                    
                    synchronized (m_ftdiManager) {
                        m_ftDev = m_ftdiManager.openDevice(m_context, strSerialPort);
                    }
                }
                
                if (m_ftDev == null) {
                    //FTDI 장치의 연결이 끊어져 있습니다.
                    strDetails[0] = "m_ftDev 를 찾을 수 없습니다.";
                    result = -1;
                    break;
                }
                
                if (true != m_ftDev.isOpen()) {
                    //FTDI 장치의 연결이 끊어져 있습니다.
                    strDetails[0] = "FTDI [" + strSerialPort + "] 를 찾을 수 없습니다.";
                    result = -1;
                    break;
                }
                
                // vendor request 11 with value 0 on multi-channel devices
                {
                    FtdiDevice dev = m_ftDev; 
                    // The extra request is sent only when the device is open and its descriptor
                    // channel is not 1.
                    int devDescChannel = dev.descriptor.channel;
                    if (dev.isOpen() && devDescChannel != 1) {
                        dev.connection.controlTransfer(64, 11, 0, dev.portIndex, null, 0, 0);
                    }
                }

                // 
                // setBaud ()
                //
                {
                    FtdiDevice n_localFtdiDevice = m_ftDev;
                    // The iKeepAliveMSec argument is used as the baud rate.
                    int baud = iKeepAliveMSec; 
                    // Element 0 becomes the value word and element 1 the index word of vendor
                    // request 3.
                    int[] n_outputIndex = new int[2];
                    // Decides whether the baud request is sent: 1 means send, 0 means outside the
                    // tolerance and -1 means the divisor cannot be encoded.
                    int n_n_minMultiple = 0;
                    // Divisor outcome: 1 keeps the computed value, 0 rounds up to the next whole
                    // divisor and -1 means the divisor is too large.
                    int n_n_baudEstimate = 0;
                    int n_n_parts = 0;

                    if (n_localFtdiDevice.isOpen()) {
                        // Listed rates use fixed values and always set minMultiple to 1. Their
                        // index word stays 0 until the port is merged in below.
                        switch (baud) {
                        case 300:
                            n_outputIndex[0] = 10000;
                            n_n_minMultiple = 1;
                            break;
                        case 600:
                            n_outputIndex[0] = 5000;
                            n_n_minMultiple = 1;
                            break;
                        case 1200:
                            n_outputIndex[0] = 2500;
                            n_n_minMultiple = 1;
                            break;
                        case 2400:
                            n_outputIndex[0] = 1250;
                            n_n_minMultiple = 1;
                            break;
                        case 4800:
                            n_outputIndex[0] = 625;
                            n_n_minMultiple = 1;
                            break;
                        case 9600:
                            n_outputIndex[0] = 16696;
                            n_n_minMultiple = 1;
                            break;
                        case 19200:
                            n_outputIndex[0] = 32924;
                            n_n_minMultiple = 1;
                            break;
                        case 38400:
                            n_outputIndex[0] = 49230;
                            n_n_minMultiple = 1;
                            break;
                        case 57600:
                            n_outputIndex[0] = 52;
                            n_n_minMultiple = 1;
                            break;
                        case 115200:
                            n_outputIndex[0] = 26;
                            n_n_minMultiple = 1;
                            break;
                        case 230400:
                            n_outputIndex[0] = 13;
                            n_n_minMultiple = 1;
                            break;
                        case 460800:
                            n_outputIndex[0] = 16390;
                            n_n_minMultiple = 1;
                            break;
                        case 921600:
                            n_outputIndex[0] = 32771;
                            n_n_minMultiple = 1;
                            break;
                        default:
                            {
                                DeviceDescriptor desc = n_localFtdiDevice.descriptor;
                                int real;
                                // Device types 0x07xx, 0x08xx and 0x09xx at 1200 baud or more use
                                // the 12 MHz path. All other cases, including a baud of 0, fall
                                // through to the 3 MHz path.
                                if (((desc.bcdDevice & 0xff00) == 0x0900
                                        || (desc.bcdDevice & 0xff00) == 0x0700
                                        || (desc.bcdDevice & 0xff00) == 0x0800) && baud >= 1200) {
                                    // 12 MHz base clock
                                    final int MULTIPLE = 12000000;
                                    real = MULTIPLE;

                                    // The divisor must fit in 14 bits (at most 16383). Since baud
                                    // is at least 1200 here, 12000000 / baud is at most 10000, so
                                    // this check passes on this path.
                                    if (baud != 0 && ((MULTIPLE / baud) & ~0x3fff) <= 0) {
                                        int div = MULTIPLE / baud;
                                        n_outputIndex[1] = 2;
                                        // Rates within about 3% of 12 MHz encode as value 0, and
                                        // rates near 8 MHz as value 1, without a divisor.
                                        if (baud >= 11640000 && baud <= 12360000) {
                                            n_outputIndex[0] = 0;
                                            n_n_baudEstimate = 1;
                                        } else if (baud >= 7760000 && baud <= 8240000) {
                                            n_outputIndex[0] = 1;
                                            n_n_baudEstimate = 1;
                                        } else {
                                            n_outputIndex[0] = div;
                                            n_outputIndex[1] = 2;
                                            // A divisor of 1 with a remainder of at most 3% of the
                                            // baud encodes as value 0, the same as the full clock.
                                            if (div == 1 && MULTIPLE % baud * 100 / baud <= 3) {
                                                n_outputIndex[0] = 0;
                                            }

                                            int yy = n_outputIndex[0];
                                            n_n_baudEstimate = 1;
                                            if (yy != 0) {
                                                // fractional part of the divisor
                                                int frac = MULTIPLE % baud * 100 / baud;
                                                if (frac <= 6) {
                                                    n_n_parts = 0;
                                                } else if (frac <= 18) {
                                                    n_n_parts = 0xc000;
                                                } else if (frac <= 31) {
                                                    n_n_parts = 0x8000;
                                                } else if (frac <= 43) {
                                                    n_outputIndex[1] = 3;
                                                    n_n_parts = 0;
                                                } else if (frac <= 56) {
                                                    n_n_parts = 0x4000;
                                                } else if (frac <= 68) {
                                                    n_outputIndex[1] = 3;
                                                    n_n_parts = 0x4000;
                                                } else if (frac <= 81) {
                                                    n_outputIndex[1] = 3;
                                                    n_n_parts = 0x8000;
                                                } else if (frac <= 93) {
                                                    n_outputIndex[1] = 3;
                                                    n_n_parts = 0xc000;
                                                } else {
                                                    // round up to the next whole divisor
                                                    n_n_parts = 0;
                                                    n_n_baudEstimate = 0;
                                                }
                                                // Fraction bits go in the top two bits of the value,
                                                // and index 3 instead of 2 selects the second set of
                                                // steps.
                                                n_outputIndex[0] = yy | n_n_parts;
                                            }
                                        }
                                    } else {
                                        n_n_baudEstimate = -1;
                                    }

                                    if (n_n_baudEstimate == -1) {
                                        n_n_minMultiple = -1;
                                        break;
                                    }

                                    if (n_n_baudEstimate == 0) {
                                        // Rounding up clears the fraction bits and adds one whole
                                        // step; div 120 with frac 95 becomes 121.
                                        n_outputIndex[0] = (n_outputIndex[0] & ~0xc000) + 1;
                                    }

                                    // calculate diff <---> real baudrate
                                    int value = n_outputIndex[0];
                                    int index = n_outputIndex[1];
                                    if (value != 0) {
                                        if (value == 1) {
                                            real = 8000000;
                                        } else {
                                            int x = (value & ~0xc000) * 100;
                                            // Index 2 masks to 0 and takes the steps +0.50, +0.25
                                            // and +0.12. Index 3 takes +0.37, +0.62, +0.75 and
                                            // +0.87.
                                            if ((index & 0xfffd) == 0) {
                                                switch (value & 0xc000) {
                                                case 0x4000:
                                                    x += 50;
                                                    break;
                                                case 0x8000:
                                                    x += 25;
                                                    break;
                                                case 0xc000:
                                                    x += 12;
                                                    break;
                                                }
                                            } else {
                                                switch (value & 0xc000) {
                                                case 0:
                                                    x += 37;
                                                    break;
                                                case 0x4000:
                                                    x += 62;
                                                    break;
                                                case 0x8000:
                                                    x += 75;
                                                    break;
                                                case 0xc000:
                                                    x += 87;
                                                    break;
                                                }
                                            }
                                            real = 1200000000 / x;
                                        }
                                    }
                                } else {
                                    // 3 MHz base clock
                                    final int MULTIPLE = 3000000;
                                    int type = desc.bcdDevice & 0xff00;
                                    // These device types can also encode the extra steps through
                                    // index 1. Type 0x02xx qualifies only when the descriptor
                                    // flags are 0.
                                    final boolean fracbits = type == 0x0400
                                            || type == 0x0200 && desc.flags == 0
                                            || type == 0x0500
                                            || type == 0x0600
                                            || type == 0x0700
                                            || type == 0x0800
                                            || type == 0x0900
                                            || type == 0x1000;
                                    real = MULTIPLE;

                                    // Low rates whose divisor exceeds 14 bits are rejected; baud
                                    // 150 gives 20000, so nothing is sent.
                                    if (baud != 0 && ((MULTIPLE / baud) & ~0x3fff) <= 0) {
                                        int div = MULTIPLE / baud;
                                        n_outputIndex[0] = div;
                                        n_outputIndex[1] = 0;

                                        if (div == 1 && MULTIPLE % baud * 100 / baud <= 3) {
                                            n_outputIndex[0] = 0;
                                        }

                                        int yy = n_outputIndex[0];

                                        n_n_baudEstimate = 1;
                                        if (yy != 0) {
                                            // fractional part of the divisor
                                            int frac = MULTIPLE % baud * 100 / baud;
                                            if (!fracbits) {
                                                if (frac <= 6) {
                                                    n_n_parts = 0;
                                                } else if (frac <= 18) {
                                                    n_n_parts = 0xc000;
                                                } else if (frac <= 37) {
                                                    n_n_parts = 0x8000;
                                                } else if (frac <= 75) {
                                                    n_n_parts = 0x4000;
                                                } else {
                                                    // round up to the next whole divisor
                                                    n_n_parts = 0;
                                                    n_n_baudEstimate = 0;
                                                }
                                            } else {
                                                if (frac <= 6) {
                                                    n_n_parts = 0;
                                                } else if (frac <= 18) {
                                                    n_n_parts = 0xc000;
                                                } else if (frac <= 31) {
                                                    n_n_parts = 0x8000;
                                                } else if (frac <= 43) {
                                                    n_outputIndex[1] = 1;
                                                    n_n_parts = 0;
                                                } else if (frac <= 56) {
                                                    n_n_parts = 0x4000;
                                                } else if (frac <= 68) {
                                                    n_outputIndex[1] = 1;
                                                    n_n_parts = 0x4000;
                                                } else if (frac <= 81) {
                                                    n_outputIndex[1] = 1;
                                                    n_n_parts = 0x8000;
                                                } else if (frac <= 93) {
                                                    n_outputIndex[1] = 1;
                                                    n_n_parts = 0xc000;
                                                } else {
                                                    // round up to the next whole divisor
                                                    n_n_parts = 0;
                                                    n_n_baudEstimate = 0;
                                                }
                                            }
                                            n_outputIndex[0] = n_n_parts | yy;
                                        }
                                    } else {
                                        n_n_baudEstimate = -1;
                                    }

                                    if (n_n_baudEstimate == -1) {
                                        n_n_minMultiple = -1;
                                        break;
                                    }

                                    if (n_n_baudEstimate == 0) {
                                        n_outputIndex[0] = (n_outputIndex[0] & ~0xc000) + 1;
                                    }

                                    // calculate diff <---> real baudrate
                                    int value = n_outputIndex[0];
                                    int index = n_outputIndex[1];
                                    if (value != 0) {
                                        // For value 0x8000 | 208 without fracbits, x = 20800 + 25
                                        // = 20825 and real = 300000000 / 20825 = 14405.
                                        int x = (value & ~0xc000) * 100;
                                        if (fracbits && index != 0) {
                                            switch (value & 0xc000) {
                                            case 0:
                                                x += 37;
                                                break;
                                            case 0x4000:
                                                x += 62;
                                                break;
                                            case 0x8000:
                                                x += 75;
                                                break;
                                            case 0xc000:
                                                x += 87;
                                                break;
                                            }
                                        } else {
                                            switch (value & 0xc000) {
                                            case 0x4000:
                                                x += 50;
                                                break;
                                            case 0x8000:
                                                x += 25;
                                                break;
                                            case 0xc000:
                                                x += 12;
                                                break;
                                            }
                                        }
                                        real = 300000000 / x;
                                    }
                                }

                                // x is the whole-percent difference between the requested and real
                                // rates, and y is a remainder term used only when x is exactly 3.
                                int x = 0, y = 0;
                                if (baud > real) {
                                    x = baud * 100 / real - 100;
                                    y = baud % real * 100 % real;
                                } else {
                                    x = real * 100 / baud - 100;
                                    y = real % baud * 100 % baud;
                                }
                                // 3% tolerance check
                                if (x < 3 || x == 3 && y == 0) {
                                    n_n_minMultiple = 1;
                                    break;
                                }
                                // Rates outside the tolerance are not sent, and Open_Serial still
                                // continues and returns 0.
                                n_n_minMultiple = 0;
                                break;
                            }
                        } // end of FIXED BAUD RATES

                        final DeviceDescriptor desc = n_localFtdiDevice.descriptor;
                        // For these device types the index word moves into the high byte and the
                        // port index fills the low byte; index 1 on port 2 gives 0x0102.
                        if (((desc.bcdDevice & 0xff00) == 0x0500)
                                || ((desc.bcdDevice & 0xff00) == 0x0700)
                                || ((desc.bcdDevice & 0xff00) == 0x0800)
                                || ((desc.bcdDevice & 0xff00) == 0x0900)
                                || ((desc.bcdDevice & 0xff00) == 0x1000)) {
                            n_outputIndex[1] <<= 8;
                            n_outputIndex[1] &= 0xff00;
                            n_outputIndex[1] |= n_localFtdiDevice.portIndex;
                        }

                        // Request 3 is sent only when minMultiple is 1. A rejected rate leaves the
                        // device's current baud setting unchanged.
                        if (n_n_minMultiple == 1) {
                            int req = 3;
                            int index = n_outputIndex[1];
                            int reqCount = n_outputIndex[0];

                            n_localFtdiDevice.connection.controlTransfer(64, req, reqCount, index, null, 0, 0);
                        }
                    }
                }                
                
                // setLineParams () 8 data bits
                {
                    FtdiDevice dev = m_ftDev; 

                    if (dev.isOpen()) {
                        int req = 4;
                        int byteCount = 8; 
                        // The value carries only the data-bit count; its upper bits are left at
                        // zero.
                        short pendingByte = (short)(0 | byteCount);

                        dev.connection.controlTransfer(64, req, pendingByte, dev.portIndex, null, 0, 0);
                    }                    
                }
                
                // setFlowControl () 하드웨어 플로우 컨트롤 사용안함 
                {
                    FtdiDevice dev = m_ftDev; 
                    if (dev.isOpen()) {
                        dev.connection.controlTransfer(64, 2, 0, dev.portIndex | 0, null, 0, 0);
                    }
                }
                
                // vendor request 0: reset
                {
                    FtdiDevice dev = m_ftDev; 
                    if (dev.isOpen()) {
                        dev.connection.controlTransfer(64, 0, 0, 0, null, 0, 0);
                    }
                }
                
                // 기존 데이터 무효화 
                {
                    // Both directions are purged first. The loop then reads and discards whatever
                    // the read buffer still reports, until it reports 0 bytes.
                    m_ftDev.purge(true, true);
                    int iBuffRead;
                    do {
                        FtdiDevice dev = m_ftDev;
                        if (!dev.isOpen()) {
                            iBuffRead = -1;
                        } else {
                            ReadBuffer readBuffer = dev.readBuffer;
                            if (readBuffer == null) {
                                iBuffRead = -2;
                            } else {
                                synchronized (readBuffer.lock) {
                                    iBuffRead = readBuffer.bytesAvailable;
                                }
                            }
                        }
                        // A closed device (-1) or a missing buffer (-2) also ends the loop,
                        // without a read.
                        if (iBuffRead > 0) {
                            byte[] aByte0 = new byte[iBuffRead];
                            m_ftDev.read(aByte0, iBuffRead);
                        }
                    } while (iBuffRead > 0);
                }
                
                // Reached only after every configuration step has run, including a skipped baud
                // request.
                result = 0;
            } while (false);
        } while (false);
        
        return result;
    }
    
    /**
     * Closes the device if there is one and returns 0 in every case. m_ftDev is not cleared
     * afterwards.
     */
    public int Close_Serial_Post() {
        int result = -9000;
        
        do {
            if (m_ftDev != null) {
                m_ftDev.close();
            }
            
            result = 0;
        } while (false);

        return result;
    }
    
    /**
     * Sends the reset only while the device is open, but purges whenever a device exists. It
     * returns 0 in every case.
     */
    public int Close_Serial_Pre() {
        int result = -9000;
        
        do {
            if (m_ftDev != null) {
                if (true == m_ftDev.isOpen()) {
                    // vendor request 0: reset
                    m_ftDev.connection.controlTransfer(64, 0, 0, 0, null, 0, 0);
                }
                m_ftDev.purge(true, true);
            }
            
            result = 0;
        } while (false);
        
        return result;
    }
    
    /**
     * Sends all of aByte and counts the bytes sent in iBuffWriteCnt[0]. It returns 0 only when
     * that count equals aByte.length.
     */
    public int Write_Serial_Data(byte[] aByte, int[] iBuffWriteCnt) {
        int result = -9000;
        
        do {
            if (m_ftDev == null) {
                result = -1;
                break;
            }

            if (true != m_ftDev.isOpen()) {
                result = -1;
                break;
            }
            
            int iSrcBuffSize = aByte.length;
            // The count is reset first, so an empty array passes the final check with a count of 0
            // and returns 0.
            iBuffWriteCnt[0] = 0;
            
            do {
                if (iSrcBuffSize > 0) {
                    do {
                        byte[] aByte0;
                        int iCntWriteK;

                        // On the first pass the whole array is copied, from 0 to its length.
                        aByte0 = Arrays.copyOfRange(aByte, iBuffWriteCnt[0], iSrcBuffSize - iBuffWriteCnt[0]);
                        FtdiDevice dev = m_ftDev;
                        iCntWriteK = aByte0.length;
                        if (!dev.isOpen() || iCntWriteK <= 0) {
                            iCntWriteK = 0;
                        } else {
                            // queue the chunk on the output endpoint and wait for its completion
                            UsbRequest request = new UsbRequest();
                            request.initialize(dev.connection, dev.outEndpoint);
                            request.setClientData(dev);
                            // A chunk that cannot be queued counts as 0 bytes, which ends the loop
                            // with -1.
                            if (!request.queue(ByteBuffer.wrap(aByte0), iCntWriteK)) {
                                iCntWriteK = 0;
                            } else {
                                // requestWait blocks until some request on the connection
                                // completes. Completions tagged with another client object are
                                // skipped until this device's request returns, and the full chunk
                                // length is then counted.
                                while (dev.connection.requestWait().getClientData() != dev) {
                                }
                            }
                            request.close();
                        }
                        
                        iBuffWriteCnt[0] += iCntWriteK;
                        // A chunk of 0 bytes stops the loop so it cannot spin without progress.
                        if (iCntWriteK <= 0) {
                            result = -1;
                            break;
                        }
                    } while (iSrcBuffSize > iBuffWriteCnt[0]);
                }
                
                if (iSrcBuffSize != iBuffWriteCnt[0]) {
                    result = -1;
                    break;
                }

                result = 0;
                break;
            } while (false);
        } while (false);
        
        return result;
    }
    
    /**
     * Reads at most iBuffMaxSize bytes, and never more than the read buffer currently holds,
     * without waiting for more data.
     */
    public int Read_Serial_Data(int iBuffMaxSize, byte[] aByte, int[] iBuffReadCnt) {
        int result = -9000;
        
        do {
            // Cleared first, so every failure reports 0 bytes read.
            iBuffReadCnt[0] = 0;
            
            if (m_ftDev == null) {
                result = -1;
                break;
            }

            if (true != m_ftDev.isOpen()) {
                result = -1;                
                break;
            }

            int iBuffRead;
            {
                FtdiDevice dev = m_ftDev;
                if (!dev.isOpen()) {
                    iBuffRead = -1;
                } else {
                    ReadBuffer readBuffer = dev.readBuffer;
                    if (readBuffer == null) {
                        iBuffRead = -2;
                    } else {
                        synchronized (readBuffer.lock) {
                            iBuffRead = readBuffer.bytesAvailable;
                        }
                    }
                }
            }
            // The request is clamped to the bytes available: a request of 64 with 10 available
            // reads 10, and with 100 available it reads 64.
            if (iBuffRead <= iBuffMaxSize) {
                iBuffMaxSize = iBuffRead;
            }
            
            // When nothing is available, or the buffer is missing (-2), no read happens and the
            // result is 0 with a count of 0.
            if (iBuffMaxSize > 0) {
                iBuffReadCnt[0] = m_ftDev.read(aByte, iBuffMaxSize);
            }
            
            // Only a negative count from read becomes -1.
            result = iBuffReadCnt[0] >= 0 ? 0 : -1;
        } while (false);

        return result;
    }
}
