/*
 * Places each of the three widget providers through ShadowAppWidgetManager and sends their click
 * broadcasts. Each test reads the drawable resource id on the widget's ImageView to see the state
 * it shows. The Launcher shadow routes an update addressed to a provider's ComponentName to every
 * widget of that provider, so such updates change the views read here. The class extends
 * EngineTest, so the same preferences and the Wi-Fi-on start state apply.
 */
package de.zalnoria.internetcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The three home-screen widgets, placed by the host. */
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends EngineTest {

	/** The launcher's part: an update for a provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		/**
		 * Passes the views on to the id-array overload with every widget id bound to the provider.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	/**
	 * getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
	 * compared with R.drawable constants.
	 */
	int image(int widgetId, int viewId) {
		ImageView view = (ImageView) widgets().getViewFor(widgetId).findViewById(viewId);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The state dot goes grey, then yellow once a click requests a start, then green when the
	 * service is running. A second click stops the service and shows yellow, and grey appears
	 * within 3 seconds once serviceRunning(false) is set.
	 */
	@Test
	public void serviceWidgetStartsAndStopsTheService() {
		int id = widgets().createWidget(WidgetIC.class, R.layout.widget_ic);
		assertEquals(R.drawable.circle_grey, image(id, R.id.ivState));
		broadcast(new Intent(WidgetIC.CLICK_IC_WIDGET));
		Intent start = shadowOf(app).getNextStartedService();
		assertTrue(start.getBooleanExtra("serviceStarted", false));
		assertEquals(R.drawable.circle_yellow, image(id, R.id.ivState));
		startIc();
		assertEquals(R.drawable.circle_green, image(id, R.id.ivState));

		broadcast(new Intent(WidgetIC.CLICK_IC_WIDGET));
		assertEquals(ReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.circle_yellow, image(id, R.id.ivState));
		serviceRunning(false);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(R.drawable.circle_grey, image(id, R.id.ivState));
	}

	/**
	 * A click switches Wi-Fi off, but the icon changes only when the WIFI_STATE_CHANGED broadcast
	 * reports DISABLED.
	 */
	@Test
	public void wifiWidgetTogglesWifiAndFollowsItsState() {
		int id = widgets().createWidget(WidgetAppWiFi.class, R.layout.widgetwifi);
		assertEquals(R.drawable.wifi_on, image(id, R.id.Icono));
		broadcast(new Intent(WidgetAppWiFi.CLICKWiFi));
		assertFalse(wifi.isWifiEnabled());
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_DISABLED));
		assertEquals(R.drawable.wifi_off, image(id, R.id.Icono));
	}

	@Test
	public void mobileDataWidgetBlinksAndEndsInItsToast() {
		// With Wi-Fi off, a data click makes the icon alternate between looper steps of 550 ms;
		// about 10 seconds later it ends with the "not available" toast and the data_on icon.
		wifi.setWifiEnabled(false);
		int id = widgets().createWidget(WidgetApp.class, R.layout.widget);
		broadcast(new Intent(WidgetApp.CLICK3G));
		ShadowLooper.idleMainLooper(550, TimeUnit.MILLISECONDS);
		int first = image(id, R.id.Icono);
		ShadowLooper.idleMainLooper(550, TimeUnit.MILLISECONDS);
		assertNotEquals(first, image(id, R.id.Icono));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("Mobile data not available!!!", ShadowToast.getTextOfLatestToast());

		assertEquals(R.drawable.data_on, image(id, R.id.Icono));
		// Clearing WidgetApp.c and sending a disconnected mobile network with its platform type
		// name switches the icon to data_off.
		WidgetApp.c = null; // a new process
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		// the platform's name of the type
		ReflectionHelpers.setField(mobile, "mTypeName", ConnectivityManager.getNetworkTypeName(ConnectivityManager.TYPE_MOBILE));
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
		assertEquals(R.drawable.data_off, image(id, R.id.Icono));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi reported as connected, a data click ends at once in the Wi-Fi toast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(new Intent(WidgetApp.CLICK3G));
		assertEquals("Data can not start because WIFI is active!!!", ShadowToast.getTextOfLatestToast());
	}
}
