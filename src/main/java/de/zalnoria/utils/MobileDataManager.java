/*
 * Switches mobile data on or off through reflection, choosing a route by API level and current
 * network state. The constructor caches the connectivity and telephony services. On API 9 to 20 it
 * also looks up the hidden setMobileDataEnabled method into a static field shared by all
 * instances. switchState tries WiMAX first when a WiMAX network is connected or connecting, then
 * the cached method, then, below API 9, the telephony interface's enable or disable calls. Most
 * reflection failures are caught and yield false, and getWimaxState reads the WiMAX service state
 * without needing an instance.
 */
package de.zalnoria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MobileDataManager
{
	private TelephonyManager m_telManager = null;
	private ConnectivityManager m_conManager = null;
	/**
	 * Static, so the context of the most recently constructed instance is the one used by LTEswich
	 * and the retry in switchState.
	 */
	static Context mContext;
	static final int readAbleAndroidVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * Shared by all instances; when null, the setMobileDataEnabled route is skipped.
	 */
	static Method setMobileDataEnabledMethod = null;

	public MobileDataManager(Context context)
	{
		try
		{
			mContext = context;
			m_conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			m_telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// On any other API level the method is never looked up and stays null, and only a log
			// entry is written.
			if( (readAbleAndroidVersion >= 9) && (readAbleAndroidVersion < 21) ) //android version 2.3 up to before 5.0
			{
				if(m_conManager != null)
				{
					try
					{
						setMobileDataEnabledMethod = m_conManager.getClass().getDeclaredMethod("setMobileDataEnabled",
								new Class[] { Boolean.TYPE });
						// Needed because setMobileDataEnabled is not public API.
						setMobileDataEnabledMethod.setAccessible(true);
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// The user sees a toast when the lookup failed or no connectivity service exists.
				if((setMobileDataEnabledMethod == null)|| (m_conManager == null))
				{
					Toast.makeText(context, "Error try again!!!", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				MyLogger.Log((short) 5, "3G cannot start: readAbleAndroidVersion: "+readAbleAndroidVersion);
			}
		}catch (Exception e) 
		{
			// Clearing every reference means a later switchState call falls through to its
			// remaining routes.
			m_telManager = null;
			m_conManager = null;
			setMobileDataEnabledMethod = null;
			MyLogger.Log((short) 27, "Error by starting Receiver: "+e.getMessage());
		}
	}

	public boolean switchState(boolean enable)
	{
		boolean bRes = false;
		
		// The WiMAX route takes precedence over the other two whenever a WiMAX network is
		// connected or connecting.
		if(is4G_available())
			bRes = LTEswich(enable);
		else if( (setMobileDataEnabledMethod != null) && (readAbleAndroidVersion >= 9) )
		{
			try
			{
				setMobileDataEnabledMethod.invoke(m_conManager, enable);
				bRes = true;
			}catch (Exception e) 
			{
				MyLogger.Log((short) 27, "Error while changing mobile data state!!! "+e.getMessage());
				e.printStackTrace();
				// Fetches the service and method again; this call still returns false, and only
				// the next call uses the refreshed method.
				m_conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				//try to get access again
				try
				{
					setMobileDataEnabledMethod = m_conManager.getClass().getDeclaredMethod("setMobileDataEnabled",
							new Class[] { Boolean.TYPE });
					setMobileDataEnabledMethod.setAccessible(true);
				}catch (Exception e2)
				{
					e2.printStackTrace();
				}
			}
		}else
		{
			// Reached on API 9 or above only when no method was cached, and then nothing runs and
			// false is returned.
			if( (m_telManager!= null) && (readAbleAndroidVersion<9) )
			{
				Class<?> cTelMan;
				try
				{
					cTelMan = m_telManager.getClass();
					Method getITelephony;
					getITelephony = cTelMan.getDeclaredMethod("getITelephony");
					getITelephony.setAccessible(true);
					Object oTelephony = getITelephony.invoke(m_telManager);
					Class<?> cTelephony = oTelephony.getClass();
					Method action;
					if(enable)
					{
						action = cTelephony.getMethod("enableDataConnectivity");
					}else
						action = cTelephony.getMethod("disableDataConnectivity");

					action.setAccessible(true);
					// The result is the boolean returned by the telephony call itself.
					bRes = (Boolean) action.invoke(oTelephony);
				}catch (Exception e) 
				{
				}
			}
		}

		return bRes;
	}

	/**
	 * Returns true once setWimaxEnabled is invoked without one of the four caught exception types;
	 * other exception types are not caught here.
	 */
	boolean LTEswich(boolean enable)
	{
		Object wimaxManager;
		boolean ret = false;
		try
		{
			wimaxManager = mContext.getSystemService("wimax");
			Method setWimaxEnabled = wimaxManager.getClass().getMethod("setWimaxEnabled", Boolean.TYPE);
			if(enable)
				setWimaxEnabled.invoke(wimaxManager, true);
			else
				setWimaxEnabled.invoke(wimaxManager, false);
			ret = true;
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static int getWimaxState(Context context)
	{
		Object wimaxService;
		int ret = 0;
		 try
		 {
			wimaxService = context.getSystemService("wimax");
			Method method = null;
			// Tries getWimaxState first, then getWimaxStatus; if neither exists or any step
			// throws, 0 is returned.
			try { method = wimaxService.getClass().getMethod("getWimaxState"); } catch (NoSuchMethodException e) {}
			if(method == null)
				method = wimaxService.getClass().getMethod("getWimaxStatus");
			
			ret = (Integer) method.invoke(wimaxService);
		} catch (Exception e)
		{
			e.printStackTrace();
		} 
		return ret;
	}

	// WiMAX network connected or connecting
	private boolean is4G_available()
	{
		// A null NetworkInfo for TYPE_WIMAX is treated as not available.
		NetworkInfo wimaxInfo = m_conManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		return wimaxInfo != null ? wimaxInfo.isConnectedOrConnecting() : false;
	}
	
} //end class
