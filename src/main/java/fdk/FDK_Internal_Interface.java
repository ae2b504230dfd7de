/*
 * Forwards indexed requests to serial-port handlers on one shared FDK_Equip_Interface object.
 * CallBack checks the two info arrays, then sends index 0 to a local INIT that writes a name into
 * the first byte slot and indices 1 through 6 to the list, open, close, write and read forwarders.
 * Any other index returns -9000. Register is native and is called from FDK_Module's static
 * initializer.
 */
package fdk;

import a2.FtdiManager;

import java.io.UnsupportedEncodingException;

public class FDK_Internal_Interface {

	/**
	 * Static, so every instance and every forwarder below works through this one equipment object
	 * and whatever serial state it keeps.
	 */
	private static FDK_Equip_Interface			m_FEI = new FDK_Equip_Interface();
	
	// Dispatches native callbacks by function index
	private int CallBack(int _api_func_index, int[] _int_info, byte[][] _byte_info) throws UnsupportedEncodingException  {
	
		if(10 != _int_info.length && 10 != _byte_info.length)	{
			return -9000;
		}
		
		switch (_api_func_index) {
		case 0:{
			return INIT(_int_info, _byte_info);
		}
		case 1:{
			return Read_SerialList(_int_info, _byte_info);
		}
		case 2:{
			return Open_Serial(_int_info, _byte_info);
		}							
		case 3:{
			return Close_Serial_Pre(_int_info, _byte_info);
		}				
		case 4:{
			return Close_Serial_Post(_int_info, _byte_info);
		}
		case 5:{
			return Write_Serial_Data(_int_info, _byte_info);
		}
		case 6:{
			return Read_Serial_Data(_int_info, _byte_info);
		}
		}	
		// Reached only when no case matched, for example index 7 or -1, since every case returns.
		return -9000;
	}
	
	private static int INIT(int[] _int_info, byte[][] _byte_info) throws UnsupportedEncodingException {
		// Answers through the caller's array: slot 0 is replaced with the name encoded as KSC5601
		// bytes, and 0 signals success.
		_byte_info[0] = "FDK_CallBack_Interface".getBytes("KSC5601");
		return 0;
	}	
	
	private static int Close_Serial_Post(int[] _int_info, byte[][] _byte_info) {	
		return m_FEI.Close_Serial_Post(_int_info, _byte_info);
	}
	private static int Close_Serial_Pre(int[] _int_info, byte[][] _byte_info) {
		return m_FEI.Close_Serial_Pre(_int_info, _byte_info);
	}	 
	/**
	 * Public, unlike the other forwarders, so FDK_Module can pass application resources through
	 * without the private dispatch path.
	 */
	public static int Deliver_App_Resources_to_FDK(String _str_name, Object _obj_object) throws FtdiManager.FtdiException	{
		return FDK_Equip_Interface.Deliver_App_Resources_to_FDK(_str_name, _obj_object);
	} 
	private static int Open_Serial(int[] _int_info, byte[][] _byte_info) throws UnsupportedEncodingException {
		return m_FEI.Open_Serial(_int_info, _byte_info);
	}
	private static int Read_SerialList(int[] _int_info, byte[][] _byte_info) throws UnsupportedEncodingException {
		return m_FEI.Read_SerialList(_int_info, _byte_info);
	}  
	private static int Read_Serial_Data(int[] _int_info, byte[][] _byte_info) {
		return m_FEI.Read_Serial_Data(_int_info, _byte_info);
	}	
	private static int Write_Serial_Data(int[] _int_info, byte[][] _byte_info) {
		return m_FEI.Write_Serial_Data(_int_info, _byte_info);
	}

	public native int Register();
}
