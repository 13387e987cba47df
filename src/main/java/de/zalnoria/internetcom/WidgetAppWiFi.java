/*
 * A home-screen widget that shows whether Wi-Fi is enabled and switches it when tapped. A tap
 * sends a CLICKWiFi broadcast back to onReceive, which vibrates, redraws the widget without
 * changing the icon, and flips Wi-Fi through WifiManager. Wi-Fi state broadcasts then set the
 * icon: enabling counts as on and disabling as off.
 */
package de.zalnoria.internetcom;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.RemoteViews;

public class WidgetAppWiFi extends AppWidgetProvider
{

	/**
	 * The tap action, attached by asignarClick and matched in onReceive.
	 */
	public static final String CLICKWiFi     = "de.zalnoria.internetcom.WidgetApp.CLICKWiFi";
	
	static Context c;
	
	static Handler taskHandler = new Handler();
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		c=context;
		if (isWifiEnabled(context))
			updateLayout(context,1);
		else
			updateLayout(context,0);	

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION))
		{
			// A missing extra gives UNKNOWN, which matches neither branch, so the icon stays as it
			// is.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING)
				updateLayout(context,1);
			else if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING)
				updateLayout(context,0);
		}
		else if (intent.getAction().equals(CLICKWiFi))
		{			
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);			
			vibrator.vibrate(35);

			// A value of 2 sets no icon and only reattaches the click. The new icon comes from the
			// WIFI_STATE_CHANGED broadcast that follows the switch.
			updateLayout(context,2);
				switchWifistate(context);

		}		
		
		else
			super.onReceive(context, intent);
	}
	
	
	private void updateLayout(Context context, int onoff)
	{
		try {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetwifi);
			
			// 1 shows on and 0 shows off; any other value leaves the layout's default image.
			if (onoff==1)
				views.setImageViewResource(R.id.Icono, R.drawable.wifi_on);
			else if (onoff==0)
				views.setImageViewResource(R.id.Icono, R.drawable.wifi_off);
			
			
			ComponentName widget = new ComponentName(context, WidgetAppWiFi.class);
			AppWidgetManager appManager = AppWidgetManager.getInstance(context);
			  asignarClick(context,views);
			  
			appManager.updateAppWidget(widget, views);
		} 
		catch (Exception e)
		{}
		
	}
	
	 private void asignarClick(Context context, RemoteViews views) {

         // Intent con la accion CLICKWiFi, recibido en onReceive
         Intent click_intent = new Intent(CLICKWiFi);

         // PendingIntent que envia el broadcast del click
         PendingIntent pending_intent = PendingIntent.getBroadcast(context,
                        0, click_intent, 0);

         // Lo asignamos al layout del widget con setOnClickPendingIntent
         views.setOnClickPendingIntent(R.id.WidgetLayoutWifi, pending_intent);
  }

	/**
	 * Flips the radio based on whether Wi-Fi is enabled, not whether it is connected. It returns
	 * the requested state.
	 */
	private boolean switchWifistate(Context context) {
		boolean bRes = isWifiEnabled(context);

		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (bRes)
			wifi.setWifiEnabled(false);
		else
			wifi.setWifiEnabled(true);
		
		return !bRes;
	}

	boolean isWifiEnabled(Context context) {		
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// WifiManager reports true only in the ENABLED state, so ENABLING counts as off here.
		return wifi.isWifiEnabled();
	}


}
