/*
 * Gives callers numbered serial handles over FTDI USB devices, passing results back through array
 * arguments and returning 0 on success and -1 on failure. Deliver_App_Resources_to_FDK must run
 * first: it hands an Android Context to FDK_Equip_Resource, which sets up the shared FtdiManager
 * that the other calls read. Read_SerialList rescans USB, replaces the manager's device list and
 * reports each device's serial number. Open_Serial opens an FDK_Equip_Resource and stores it under
 * a new handle in a static map. Read, write and the two close calls look the resource up by handle
 * and run while holding its monitor; the usual order is Close_Serial_Pre (reset and purge, handle
 * kept) and then Close_Serial_Post (close, handle dropped).
 */
package fdk;

import a2.FtdiDevice;
import a2.FtdiManager;
import a2.FtdiManager.DeviceDescriptor;
import a2.FtdiManager.FtdiException;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FDK_Equip_Interface extends Activity {
    
    /**
     * Last handle given out, shared by all instances; the first successful Open_Serial gets 1, the
     * next 2, and so on. It changes only while the m_mapOpen lock is held.
     */
    static private int m_iHandleIndex = 0;
    /**
     * Open resources keyed by the decimal string of their handle, so handle 3 is stored under "3".
     * Every access locks the map itself.
     */
    static private HashMap<String, FDK_Equip_Resource> m_mapOpen = new HashMap<String, FDK_Equip_Resource>();
        
    /**
     * Only the resource name "FTDI" is forwarded; any other name does nothing and returns -9000.
     */
    static public int Deliver_App_Resources_to_FDK(String resource_name, Object resource) throws FtdiException {
        int result = -9000;
        
        do {
            if ( true == FDK_Equip_Resource.m_strFTDI.equals(resource_name) ) {
                result = FDK_Equip_Resource.Deliver_App_Resources_to_FDK(resource);
            }
        } while (false);
        
        return result;
    }
    
    /**
     * Rebuilds the manager's device list from the current USB devices and writes the serial
     * numbers into strSerialList[0]. It returns 0 in every case that does not throw, including
     * when no device is found.
     */
    static public int Read_SerialList(String[] strSerialList) {
        int result = -9000;
        int i;
        
        do {
            // Cleared first, so the caller gets an empty string when no manager or context has
            // been delivered yet.
            strSerialList[0] = "";
            FtdiManager m_ftdiManager = FDK_Equip_Resource.m_ftdiManager;
            if (m_ftdiManager != null) {
                int serial_slot_max;
                UsbDevice device;
                
                Context m_context = FDK_Equip_Resource.m_context;
                Iterator<UsbDevice> usbIterator = FtdiManager.usbManager.getDeviceList().values().iterator();
                ArrayList<FtdiDevice> devices = new ArrayList<FtdiDevice>();
                    
                if (m_context != null) {
                    int count;
                    FtdiDevice dev;
                    
                    FtdiManager.initialize(m_context);
                    while (usbIterator.hasNext()) {
                        device = usbIterator.next();
                        if (FtdiManager.isFtdiDevice(device)) {
                            count = device.getInterfaceCount();
                                    
                            // One FtdiDevice is collected for each interface index of an FTDI USB
                            // device.
                            for (i=0; i<count; i+=1) {
                                // The permission request is made only when permission is missing.
                                // The second check only passes if permission is already in place
                                // by then; otherwise this interface is skipped on this scan.
                                if (!FtdiManager.usbManager.hasPermission(device)) {
                                    FtdiManager.usbManager.requestPermission(device, FtdiManager.permissionIntent);
                                }
                                                
                                if (FtdiManager.usbManager.hasPermission(device)) {
                                    synchronized (m_ftdiManager.devices) {
                                        // An FtdiDevice the manager already knows is reused
                                        // instead of created. It is taken off the old list so the
                                        // clearing below cannot touch it.
                                        dev = m_ftdiManager.findDevice(device);
                                        if (dev == null) {
                                            dev = new FtdiDevice(m_context, FtdiManager.usbManager, device, device.getInterface(i));
                                        } else {
                                            m_ftdiManager.devices.remove(dev);
                                            // wait until no one else holds the device
                                            synchronized (dev) {
                                            }
                                        }
                                        // Collected into a new list, not the manager's, so the old
                                        // list stays consistent until it is swapped out under its
                                        // lock.
                                        devices.add(dev);
                                    }
                                }
                            }
                        }
                    }
                    // The old list object is emptied in place before the field is pointed at the
                    // new list, so code still holding the old list sees it empty.
                    synchronized (m_ftdiManager.devices) {
                        synchronized (m_ftdiManager.devices) {
                            int n = m_ftdiManager.devices.size();
                            for (i=0; i<n; i+=1) {
                                m_ftdiManager.devices.remove(0);
                            }
                        }
                        m_ftdiManager.devices = devices;
                        // Becomes the number of entries to report; it stays 0 when there is no
                        // stored context.
                        serial_slot_max = devices.size();
                    }
                } else {
                    serial_slot_max = 0;
                }
                
                for (i=0; i<serial_slot_max; i+=1) {
                    DeviceDescriptor device_descriptor = null;
                    FtdiManager ftdiManager = FDK_Equip_Resource.m_ftdiManager;
                    
                    // Bounds are checked again under the lock because another thread may replace
                    // or shrink the list between iterations.
                    synchronized (ftdiManager.devices) {
                        if ((i < ftdiManager.devices.size()) && (i >= 0)) {
                            device_descriptor = ftdiManager.devices.get(i).descriptor;
                        }
                    }
                    if (device_descriptor != null) {
                        // Each entry is the "FTDI\" prefix, the serial number and a trailing
                        // comma; serials AB and CD give "FTDI\AB,FTDI\CD,".
                        strSerialList[0] += FDK_Equip_Resource.m_strFTDIbs + device_descriptor.serialNumber + ",";
                    }
                }
            }
            
            result = 0;
        } while (false);
        
        return result;
    }    
    
    /**
     * Closes the device and drops its handle, so later calls with the same handle return -1. It is
     * expected to follow Close_Serial_Pre, which still needs the handle.
     */
    public int Close_Serial_Post(int[] iHandleSerial, byte[][] aByte) {
        int result = -9000;
        
        do {
            FDK_Equip_Resource resource;
            
            synchronized (m_mapOpen) {
                // The handle is removed before closing, so lookups made during the close already
                // fail with -1.
                resource = m_mapOpen.remove(String.valueOf(iHandleSerial[0]));
            }
            if (resource == null) {
                result = -1;
                break;
            }

            synchronized (resource) {
                result = resource.Close_Serial_Post();
            }
        } while (false);
        
        return result;
    }
    
    /**
     * Resets and purges the device but keeps the handle in the map, so Close_Serial_Post can still
     * find it.
     */
    public int Close_Serial_Pre(int[] iHandleSerial, byte[][] aByte) {
        int result = -9000;
        
        do {
            FDK_Equip_Resource resource;
            
            synchronized (m_mapOpen) {
                resource = m_mapOpen.get(String.valueOf(iHandleSerial[0]));
            }
            if (resource == null) {
                result = -1;
                break;
            }

            synchronized (resource) {
                result = resource.Close_Serial_Pre();
            }
        } while (false);
        
        return result;
    }
    
    /**
     * aByte[0] holds the port name and iHandleSerial[1] the value used as the baud rate. On
     * success the new handle is written to iHandleSerial[0]; on failure aByte[1] receives the
     * detail message.
     */
    public int Open_Serial(int[] iHandleSerial, byte[][] aByte) throws UnsupportedEncodingException {
        int result = -9000;
        
        do {
            String[] strDetails = new String[1];
            // The port name is decoded as KSC5601 and must start with "FTDI\" to be accepted.
            String strSerialPort = new String(aByte[0], "KSC5601");
            FDK_Equip_Resource resource = new FDK_Equip_Resource();

            // iHandleSerial[1] is passed as the second argument, which
            // FDK_Equip_Resource.Open_Serial uses as the baud rate.
            result = resource.Open_Serial(strSerialPort, iHandleSerial[1],strDetails);
            if (result != 0) {
                // On failure no handle is assigned and the resource is discarded. When the prefix
                // check fails, the detail is an empty string, so aByte[1] becomes an empty array.
                aByte[1] = strDetails[0].getBytes("KSC5601");
                result = -1;
                break;
            }
            
            int iHandle;
            
            // Incrementing and inserting under one lock means two concurrent opens never receive
            // the same handle.
            synchronized (m_mapOpen) {
                m_iHandleIndex += 1;
                iHandle = m_iHandleIndex;
                m_mapOpen.put(String.valueOf(iHandle), resource);
            }
            iHandleSerial[0] = iHandle;
            result = 0;
        } while (false);
        
        return result;
    }
    
    /**
     * params[0] is the handle, params[1] the maximum byte count and params[2] receives 1 when the
     * read failed, otherwise 0. The bytes read are returned as a new array in aByte[0].
     */
    public int Read_Serial_Data(int[] params, byte[][] aByte) {
        int result = -9000;
        
        do {
            FDK_Equip_Resource resource;

            synchronized (m_mapOpen) {
                resource = m_mapOpen.get(String.valueOf(params[0]));
            }
            if (resource == null) {
                result = -1;
                break;
            }

            synchronized (resource) {
                {
                    int iBuffMaxSize = params[1];

                    do {
                        // A non-positive size returns 0 without reading and leaves params[2] and
                        // aByte[0] unchanged.
                        if (iBuffMaxSize <= 0) {
                            result = 0;
                            break;
                        }

                        // A full-size scratch buffer is trimmed afterwards; with params[1] = 64
                        // and 10 bytes read, aByte[0] becomes a 10-byte array.
                        byte[] aByte0 = new byte[iBuffMaxSize];
                        int[] iBuffReadCnt = new int[1];

                        result = resource.Read_Serial_Data(iBuffMaxSize, aByte0, iBuffReadCnt);
                        if (result == 0) {
                            // When no bytes arrive, aByte[0] keeps whatever array the caller
                            // passed in.
                            if (iBuffReadCnt[0] > 0) {
                                aByte[0] = new byte[iBuffReadCnt[0]];
                                System.arraycopy(aByte0, 0, aByte[0], 0, iBuffReadCnt[0]);
                            }
                        }

                        // 1 when the read failed, otherwise 0
                        int iReadFailed = 0;
                        if (result != 0) {
                            iReadFailed = 1;
                        }

                        params[2] = iReadFailed;
                    } while (false);
                }
            }
        } while (false);
        
        return result;
    }
    
    /**
     * params[0] is the handle and aByte[0] the data. params[1] receives the byte count the
     * resource reports as written.
     */
    public int Write_Serial_Data(int[] params, byte[][] aByte) {
        int result = -9000;
        
        do {
            FDK_Equip_Resource resource;
            
            synchronized (m_mapOpen) {
                resource = m_mapOpen.get(String.valueOf(params[0]));
            }
            if (resource == null) {
                result = -1;
                break;
            }

            {
                int iBuffWriteCnt[] = new int[1];
                
                synchronized (resource) {
                    result = resource.Write_Serial_Data(aByte[0], iBuffWriteCnt);
                }
                // The count is reported even when the write returns -1, so callers can see partial
                // progress.
                params[1] = iBuffWriteCnt[0];
            }
        } while (false);
        
        return result;
    }    
    
    /**
     * Byte-array wrapper around the static Read_SerialList that returns the port list
     * KSC5601-encoded in aByte[0].
     */
    public int Read_SerialList(int[] params, byte[][] aByte) throws UnsupportedEncodingException {
        int result = -9000;
        
        do {
            String[] strPortList = new String[1];

            result = Read_SerialList(strPortList);

            if (result == 0) {
                aByte[0] = strPortList[0].getBytes("KSC5601");
            } else {
                result = -1;
            }
        } while (false);
        
        return result;
    }    
}
