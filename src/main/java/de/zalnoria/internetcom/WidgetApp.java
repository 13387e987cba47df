/*
 * A home-screen widget that shows whether mobile data is on and switches it when tapped. A tap
 * sends a CLICK3G broadcast back to onReceive, which vibrates, starts a blinking icon unless Wi-Fi
 * is connected, and asks MobileDataManager for the opposite state. Connectivity broadcasts for
 * mobile networks stop the blink and set the final icon. If no such broadcast arrives, the blink
 * runnable gives up on its own and shows a toast. The runnable, its RemoteViews, the context and
 * the counter are statics shared by every call.
 */
package de.zalnoria.internetcom;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.zalnoria.utils.MobileDataManager;

public class WidgetApp extends AppWidgetProvider {

	/**
	 * The tap action: asignarClick puts it on the click PendingIntent, and onReceive matches it.
	 */
	public static final String CLICK3G = "de.zalnoria.internetcom.WidgetApp.CLICK";

	/**
	 * Used only by the blink runnable; updateLayout replaces it with a fresh RemoteViews on every
	 * call.
	 */
	static RemoteViews views_;
	/**
	 * The most recent context, read by the blink runnable and by handleConnectionChange.
	 */
	static Context c;

	/**
	 * Created when the class loads and bound to the looper of that thread, which for broadcast
	 * receivers is the main thread.
	 */
	static Handler taskHandler = new Handler();
	/**
	 * Counts blink runs. Zero also means no blink is in progress, which updateLayout checks before
	 * starting one.
	 */
	static int iconChanges = 0;
	static Runnable refresh3G;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		views_ = new RemoteViews(context.getPackageName(), R.layout.widget);
		c = context;
		refresh3G = new Runnable() {
			@Override
			public void run() {
				if (views_ == null)
					views_ = new RemoteViews(c.getPackageName(),
							R.layout.widget);

				// Runs 0 to 9 alternate the on and off icons; runs 10 to 14 show the real mobile
				// state.
				if (iconChanges < 10) {
					if (iconChanges % 2 == 0)
						views_.setImageViewResource(R.id.Icono,
								R.drawable.data_on);
					else
						views_.setImageViewResource(R.id.Icono,
								R.drawable.data_off);
				} else {
					boolean bRes = is3gEnabled(c);
					if (bRes)
						views_.setImageViewResource(R.id.Icono,
								R.drawable.data_on);
					else
						views_.setImageViewResource(R.id.Icono,
								R.drawable.data_off);
				}
				ComponentName widget = new ComponentName(c, WidgetApp.class);
				AppWidgetManager appManager = AppWidgetManager.getInstance(c);
				// Pushes the icon change straight to every instance of this widget.
				appManager.updateAppWidget(widget, views_);

				// The runnable reposts until a run with iconChanges at 14, so 15 runs 550 ms
				// apart, about 7.7 s in all, before it stops and shows the toast.
				if (iconChanges < 14) {
					iconChanges++;
					taskHandler.postDelayed(refresh3G, 550);
				} else {
					iconChanges = 0;
					taskHandler.removeCallbacks(refresh3G);
					Toast.makeText(c, "Mobile data not available!!!",
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// Sets the icon from the current mobile state. A value of 1 or 0 also cancels any blink.
		if (is3gEnabled(context))
			updateLayout(context, 1);
		else
			updateLayout(context, 0);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		c = context;

		if (intent.getAction().equals(CLICK3G)) {
			Vibrator vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(35);
			// After a process restart the blink runnable is made again, as by a widget update.
			if (refresh3G == null)
				onUpdate(context, AppWidgetManager.getInstance(context), null);
			// With Wi-Fi connected no blink is started, but the data switch below still runs.
			if (!isWifiEnabled(context))
				updateLayout(context, 2);
			else
				Toast.makeText(context,
						"Data can not start because WIFI is active!!!",
						Toast.LENGTH_SHORT).show();
			switchAPNstate(context);

		} else if (intent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION))
			handleConnectionChange((NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
		else
			super.onReceive(context, intent);
	}

	/**
	 * A value of 1 shows the on icon and 0 the off icon; both cancel the blink and reset its
	 * counter. Any other value starts the blink only if none is running. Exceptions are swallowed.
	 */
	private void updateLayout(Context context, int onoff) {
		try {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			views_ = new RemoteViews(context.getPackageName(), R.layout.widget);

			if (onoff == 1) {
				views.setImageViewResource(R.id.Icono, R.drawable.data_on);
				taskHandler.removeCallbacks(refresh3G);
				iconChanges = 0;
			} else if (onoff == 0) {
				views.setImageViewResource(R.id.Icono, R.drawable.data_off);
				taskHandler.removeCallbacks(refresh3G);
				iconChanges = 0;
			} else {
				// The zero check keeps a second tap during a blink from starting a second chain of
				// runnables.
				if (iconChanges == 0)
					taskHandler.post(refresh3G);
			}

			ComponentName widget = new ComponentName(context, WidgetApp.class);
			AppWidgetManager appManager = AppWidgetManager.getInstance(context);
			// A full update replaces the widget's views, so the click intent must be attached
			// again each time.
			asignarClick(context, views);

			appManager.updateAppWidget(widget, views);
		} catch (Exception e) {
		}
	}

	private void asignarClick(Context context, RemoteViews views) {
		// Intent con la accion CLICK3G, recibido en onReceive
		Intent click_intent = new Intent(CLICK3G);

		// PendingIntent que envia el broadcast del click
		PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0,
				click_intent, 0);

		// Lo asignamos al layout del widget con setOnClickPendingIntent
		views.setOnClickPendingIntent(R.id.WidgetLayout, pending_intent);
	}

	/**
	 * Reads the current state and requests the opposite. It returns the requested state, not a
	 * confirmed one.
	 */
	private boolean switchAPNstate(Context context) {
		boolean bRes = is3gEnabled(context);

		MobileDataManager mobileDataManager = new MobileDataManager(context);
		mobileDataManager.switchState(!bRes);

		return !bRes;
	}

	/** Retorna verdadero o falso si el 3g esta encendido o no */
	boolean is3gEnabled(Context context) {
		// CONNECTING counts as enabled. A missing service or any exception, such as a null
		// NetworkInfo, gives false.
		boolean bRes = false;
		ConnectivityManager m_conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (m_conManager != null)
			try {
				NetworkInfo mobile = m_conManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo.State mobileState = mobile.getState();
				if (mobileState == NetworkInfo.State.CONNECTED
						|| mobileState == NetworkInfo.State.CONNECTING)
					bRes = true;
				else
					bRes = false;
			} catch (Exception e) {
			}
		return bRes;
	}

	boolean isWifiEnabled(Context context) {
		// Unlike the mobile check, only CONNECTED counts here, so Wi-Fi that is still connecting
		// does not block the blink.
		boolean bRes = false;
		ConnectivityManager m_conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (m_conManager != null)
			try {
				NetworkInfo wifi = m_conManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State wifiState = wifi.getState();
				if (wifiState == NetworkInfo.State.CONNECTED)
					bRes = true;
				else
					bRes = false;
			} catch (Exception e) {
			}

		return bRes;
	}

	/**
	 * Only mobile or WiMAX events change the icon: CONNECTED shows on and DISCONNECTED shows off.
	 * Intermediate states leave a running blink alone. Wi-Fi flags are computed but never acted
	 * on, and any other type name returns.
	 */
	void handleConnectionChange(NetworkInfo network) {
		boolean bool3G = false;
		boolean bool3GDis = false;
		boolean boolWIFI = false;
		boolean boolWIFIDis = false;
		boolean boolConnected = false;
		int iType = 0;

		String sName = network.getTypeName();
		if (sName != null) {

			// Mobile is matched by type name without regard to case or by the WiMAX type, while
			// Wi-Fi below must be exactly "WIFI".
			if (sName.equalsIgnoreCase("mobile") || network.getType() == ConnectivityManager.TYPE_WIMAX)
			{
				iType = 1;
				if (network.getState() == NetworkInfo.State.CONNECTED) {
					bool3G = true;
					boolConnected = true;
				} else
					bool3G = false;

				if (network.getState() == NetworkInfo.State.DISCONNECTED) {
					bool3GDis = true;
					boolConnected = false;

				} else
					bool3GDis = false;
			} else if (sName.equals("WIFI")) {
				iType = 2;
				if (network.getState() == NetworkInfo.State.CONNECTED) {
					boolWIFI = true;
					boolConnected = true;
				} else
					boolWIFI = false;

				if (network.getState() == NetworkInfo.State.DISCONNECTED) {
					boolWIFIDis = true;
					boolConnected = false;
				} else
					boolWIFIDis = false;
			} else
				return;

			// Uses the static c, which onReceive sets before it calls this method.
			if (boolConnected) {
				if (iType == 1) {
					updateLayout(c, 1);
				}
			} else if (bool3GDis) {
				updateLayout(c, 0);
			}
		}
	}
}
