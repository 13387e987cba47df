/*
 * A home-screen widget that starts or stops ReceiverService and shows its state as a grey (off),
 * yellow (in progress) or green (running) circle. On a tap it checks the running-service list,
 * starts or stops the service, shows yellow, and checks again after 2.5 s. An
 * IC_SERVICE_STATE_CHANGE broadcast redraws at once and cancels the pending check. Every drawing
 * helper uses the static mContext, so onUpdate and onReceive set it before they draw.
 */
package de.zalnoria.internetcom;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.RemoteViews;

public class WidgetIC extends AppWidgetProvider {

	public static final String CLICK_IC_WIDGET = "de.zalnoria.internetcom.WidgetApp.CLICKIC";
	public static final String IC_SERVICE_STATE_CHANGE = "IC_SERVICE_STATE_CHANGE";
	/**
	 * Holds the last result of the running-service scan; it is refreshed before each use.
	 */
	static boolean isServiceRunning = false;
	static Handler handler = new Handler();
	public static Context mContext;

	/**
	 * Byte codes chosen by the switch in updateWidget.
	 */
	final static byte state_off = 1;
	final static byte state_in_progress = 2;
	final static byte state_on = 3;

	/**
	 * A delayed recheck that reads mContext when it runs, not when it is posted.
	 */
	static Runnable checkServiceState = new Runnable() {
		@Override
		public void run() {
			setWidget4ServiceState(mContext);
		}
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		mContext = context;
		setWidget4ServiceState(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first so the standard widget broadcasts are still dispatched, then the custom
		// actions are checked.
		super.onReceive(context, intent);
		mContext = context;

		if (intent.getAction().equals(CLICK_IC_WIDGET)) {
			Vibrator vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(35);
			isServiceRunning = isServiceRunning(context);
			activateICService(!isServiceRunning, context);
			// A fallback redraw in case no state-change broadcast arrives within 2500 ms.
			handler.postDelayed(checkServiceState, 2500);
		} else if (intent.getAction().equals(IC_SERVICE_STATE_CHANGE)) {
			setWidget4ServiceState(context);
			// The state is already drawn, so the pending fallback check is cancelled.
			handler.removeCallbacks(checkServiceState);
		}

	}

	static void setWidget4ServiceState(Context context) {
		isServiceRunning = isServiceRunning(context);
		if (isServiceRunning) {			
			updateWidget(state_on);
		} else {
			updateWidget(state_off);
		}
	}

	private static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list; a match is by fully qualified class name
		// only.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("de.zalnoria.internetcom.ReceiverService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void activateICService(boolean state, Context context) {
		Intent i = new Intent(context, ReceiverService.class);
		if (state) {
			// On start the service gets the "serviceStarted" extra set to true; stopping sends the
			// same intent without it.
			i.putExtra("serviceStarted", true);
			context.startService(i);
		} else {
			context.stopService(i);
		}
		// Starting and stopping are asynchronous, so yellow is shown until a later check draws the
		// real state.
		updateWidget(state_in_progress);

	}

	private static void updateWidget(byte state) {
		try {

			RemoteViews views = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_ic);

			// A code outside the three states sets no image and keeps the layout's default.
			switch (state) {
			case state_off:
				views.setImageViewResource(R.id.ivState, R.drawable.circle_grey);
				break;
			case state_in_progress:
				views.setImageViewResource(R.id.ivState,
						R.drawable.circle_yellow);
				break;
			case state_on:
				views.setImageViewResource(R.id.ivState, R.drawable.circle_green);
				break;
			}

			assignClickListener(views);
			ComponentName widget = new ComponentName(mContext, WidgetIC.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
			manager.updateAppWidget(widget, views);
		} catch (Exception ex) {
			// Failures, such as mContext not being set yet, are printed rather than rethrown.
			ex.printStackTrace();
		}
	}



	static void assignClickListener(RemoteViews view) {
		Intent click_intent = new Intent(CLICK_IC_WIDGET);
		// Request code 0 and flags 0 match the same PendingIntent on every redraw.
		PendingIntent pending_intent = PendingIntent.getBroadcast(mContext, 0,
				click_intent, 0);
		view.setOnClickPendingIntent(R.id.ic_logo_widget, pending_intent);
	}

}
