/*
 * Exposes the native FDK_Module library as static methods that encode String arguments as KSC5601
 * bytes before each native call and decode Output's bytes back with the same charset. Loading the
 * class loads the library and calls Register on an FDK_Internal_Interface instance. Creat returns
 * an int from the native side, and Input, Output and Destroy each take an int handle.
 */
package fdk;

import a2.FtdiManager;

import java.io.UnsupportedEncodingException;

public class FDK_Module {

	private static native int FDK_Log(byte[] _msg);
	private static native int FDK_Creat();
	private static native int FDK_Execute(int _method, byte[] _obj);
	private static native int FDK_Destroy(int _handle); 
	private static native int FDK_Input(int _handle, byte[] _key, byte[] _obj);
	private static native byte[] FDK_Output(int _handle, byte[] _key);
	
	public static int Execute(int _method, String _obj) throws UnsupportedEncodingException{
		return FDK_Execute(_method, _obj.getBytes("KSC5601"));
	}
	public static int Input(int _handle, String _key, String _obj) throws UnsupportedEncodingException {
		return FDK_Input(_handle, _key.getBytes("KSC5601"), _obj.getBytes("KSC5601"));
	
	}
	
	public static int Log(String _msg) {
		
		String strCpy = "[JNI] " + _msg;
	
		System.out.println(strCpy);
	
		// Starts empty so that, if KSC5601 is unavailable, the native log still receives a
		// zero-length message after the stack trace; the console line above is printed either way.
		byte[] byte_array_msg = new byte[0];
		
		try {
			byte_array_msg = strCpy.getBytes("KSC5601");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return FDK_Log(byte_array_msg);
	
	}
	

	static FDK_Internal_Interface				m_FII = new FDK_Internal_Interface();
	
//Static 선언
	static	{
		// Runs after m_FII is assigned, because static initializers execute in textual order, and
		// the library must be loaded before the native Register can be called on it.
		System.loadLibrary("FDK_Module");		
		m_FII.Register();
	}

	public static int Creat(){
		return FDK_Creat(); 
	
	}
	
	public static int Deliver_App_Resources_to_FDK(String _str_name, Object _obj_object) throws FtdiManager.FtdiException	{
		return FDK_Internal_Interface.Deliver_App_Resources_to_FDK(_str_name, _obj_object);
	} 
	
	public static int Destroy(int _handle){
		return FDK_Destroy(_handle); 
	}
	
	public static String Output(int _handle, String _key) throws UnsupportedEncodingException
	{
		byte[] byte_array_key = _key.getBytes("KSC5601"); 
		return new String(FDK_Output(_handle, byte_array_key), "KSC5601");
	}
}
