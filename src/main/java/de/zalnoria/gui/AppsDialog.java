/*
 * Shows a dialog that lists user-installed apps with checkboxes and stores each app's checked
 * state as a boolean in a SharedPreferences file, keyed by package name. showAppsList builds and
 * shows the dialog, then starts a worker thread that runs getInstalledApps and places an
 * AppArrayAdapter into the volatile listAdapter field. The showApps runnable polls that field on
 * the handler's thread. Once the field is set, it hides the progress bar, attaches the adapter and
 * enables the buttons. A click on a row and a click on its checkbox both update the App object and
 * commit the new state at once.
 */
package de.zalnoria.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalnoria.internetcom.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsDialog extends Activity {

	/**
	 * The buttons of this dialog. They are only assigned when displayButtons is true.
	 */
	Button okButton, cancelButton;
	AlertDialog ad;

	Context context;
	AlertDialog.Builder alert;
	ProgressBar pb;
	
	Collator collator;
	ListView mainListView;
	View layout;
	/**
	 * Written by the getInfos worker thread and read by showApps on the handler's thread; volatile
	 * makes the assignment visible across the two threads. A value of null means loading is still
	 * in progress.
	 */
	volatile ArrayAdapter<App> listAdapter = null;
	boolean checkInetPermission = false;
	boolean displayButtons = false;

	SharedPreferences mPrefs;
	/**
	 * Shared by App.toggleChecked and the row checkbox listener, so both write to the preference
	 * file named in the constructor.
	 */
	SharedPreferences.Editor editor;
	App[] apps;

	@SuppressLint("InlinedApi")
	public AppsDialog(Context c, String prefName, boolean checkInetPermission, boolean displayButtons) {
		context = c;
		// The preference file name comes from the caller, so several dialogs can keep separate
		// selections of apps.
		mPrefs = c.getSharedPreferences(prefName, MODE_MULTI_PROCESS);
		editor = mPrefs.edit();
		this.checkInetPermission = checkInetPermission;
		this.displayButtons = displayButtons;
	}

	/**
	 * Built during construction, so it binds to the constructing thread's Looper; the object must
	 * therefore be created on a thread that has one, normally the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Runs on the thread started in showAppsList. The package scan stays off the UI thread, and
	 * only the finished adapter is published through listAdapter.
	 */
	Runnable getInfos = new Runnable() {
		public void run() {
			ArrayList<App> appList = getInstalledApps();
			listAdapter = new AppArrayAdapter(context, appList);
		}
	};

	/**
	 * The first check runs 250 ms after loading starts, and each later check runs 150 ms after the
	 * previous one until the adapter exists. For example, a scan that takes 600 ms is picked up on
	 * the fourth check, at about 700 ms.
	 */
	Runnable showApps = new Runnable() {
		public void run() {
			if (listAdapter != null) {
				pb.setVisibility(View.GONE);
				ad.setTitle("Choose Apps");
				mainListView.setAdapter(listAdapter);
				alert.setView(layout);
				if (displayButtons) {
					okButton.setEnabled(true);
					cancelButton.setEnabled(true);
				}
			} else {
				handler.postDelayed(showApps, 150);
			}
		}
	};

	void showAppsList() {
		alert = new AlertDialog.Builder(context);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling, for example with the back key, also notifies ProView, just as OK
				// does below.
				ProView.updateWhiteListApps();
			}
		});
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.listview, null);

		mainListView = (ListView) layout.findViewById(R.id.mainListView);
		pb = (ProgressBar) layout.findViewById(R.id.loadingProgress);

		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				App app = listAdapter.getItem(position);
				app.toggleChecked();
				// The holder was attached as the row's tag in AppArrayAdapter.getView, so the
				// checkbox is refreshed without another view lookup.
				AppViewHolder viewHolder = (AppViewHolder) item.getTag();
				viewHolder.getCheckBox().setChecked(app.isChecked());
			}
		});

		if (displayButtons) {
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ProView.setTaskKillerAppsEnabled();
				}
			});
			// A null listener means Cancel only dismisses the dialog. Choices already made stay
			// saved, because every toggle is committed at once.
			alert.setNegativeButton(context.getString(R.string.cancel), null);
		}
		alert.setView(layout);

		ad = alert.create();
		ad.show();
		// AlertDialog.getButton returns the buttons only after show(). They stay disabled until
		// showApps finds the list loaded.
		if (displayButtons) {
			okButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
			cancelButton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
			okButton.setEnabled(false);
			cancelButton.setEnabled(false);
		}

		// Polling starts right after the worker thread so the dialog can show its progress bar
		// while apps are scanned.
		Thread t1 = new Thread(getInfos);
		t1.start();
		handler.postDelayed(showApps, 250);
	}

	public Object onRetainNonConfigurationInstance() {
		return apps;
	}

	/**
	 * Returns the apps in two blocks: the checked apps sorted by label, followed by the unchecked
	 * apps sorted by label. For example, if B is checked and A and C are not, the result is B, A,
	 * C.
	 */
	public ArrayList<App> getInstalledApps() {
		ArrayList<App> appList = new ArrayList<App>();
		ArrayList<App> checkedeAppList = new ArrayList<App>();
		ArrayList<App> uncheckedAppList = new ArrayList<App>();

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo rInfo : packages) {
			String name = pm.getApplicationLabel(rInfo).toString();
			String strPackage = rInfo.packageName;
			if (checkInetPermission) {
				// When checkInetPermission is set, an app without the INTERNET permission is
				// skipped unless its package name contains the literal substring tested here.
				if (pm.checkPermission("android.permission.INTERNET", strPackage) == PackageManager.PERMISSION_DENIED && !strPackage.contains("tunein")) {
					continue;
				}
			}
			// Only apps whose APK lies under /data/app/ are kept, which leaves out apps installed
			// in the system image.
			if (!rInfo.sourceDir.startsWith("/data/app/")) {
				continue;
			}
			// A package with no stored entry starts unchecked.
			boolean checked = mPrefs.getBoolean(strPackage, false);
			App app = new App(name, strPackage, rInfo.loadIcon(pm), checked);
			if (checked) {
				// The App built above serves only for this lookup; the list receives a new
				// instance with the same values.
				if (!packageContainedInList(checkedeAppList, app)) {
					checkedeAppList.add(new App(name, strPackage, rInfo.loadIcon(pm), checked));
				}
			} else {
				if (!packageContainedInList(uncheckedAppList, app)) {
					uncheckedAppList.add(new App(name, strPackage, rInfo.loadIcon(pm), checked));
				}
			}
		}
		Collections.sort(checkedeAppList, comp);
		Collections.sort(uncheckedAppList, comp);
		appList.addAll(checkedeAppList);
		appList.addAll(uncheckedAppList);
		return appList;
	}

	/**
	 * Returns true when the list already holds the same package name. Once the list has at least
	 * one entry, it also returns true for any app whose lower-cased label starts with "internet
	 * commander", so such an app is not added. An empty list always gives false.
	 */
	boolean packageContainedInList(ArrayList<App> apps, App app) {
		boolean contained = false;
		for (App singleapp : apps) {
			if (singleapp.strPackage.equals(app.strPackage) || app.name.toLowerCase().startsWith("internet commander")) {
				contained = true;
				break;
			}
		}
		return contained;
	}

	/**
	 * Uses String.compareTo, which is case-sensitive and compares character codes, not the
	 * collator. For example, "Zebra" sorts before "apple" because 'Z' (90) is less than 'a' (97).
	 */
	Comparator<App> comp = new Comparator<App>() {
		@Override
		public int compare(App lhs, App rhs) {
			String name1 = lhs.getName();
			String name2 = rhs.getName();
			int compare = name1.compareTo(name2);
			if (compare > 0)
				return +1;
			if (compare < 0)
				return -1;
			return 0;
		}
	};

	private class AppViewHolder {
		private CheckBox checkBox;
		private TextView textView;
		private ImageView imageView;

		public AppViewHolder(TextView textView, CheckBox checkBox, ImageView imageView) {
			this.checkBox = checkBox;
			this.textView = textView;
			this.imageView = imageView;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public TextView getTextView() {
			return textView;
		}

		public ImageView getImageView() {
			return imageView;
		}
	}

	/**
	 * Rows are recycled: each inflated row gets one AppViewHolder and one click listener, and each
	 * bind only repoints them to the current App.
	 */
	private class AppArrayAdapter extends ArrayAdapter<App> {

		private LayoutInflater inflater;

		public AppArrayAdapter(Context context, List<App> appList) {
			super(context, R.layout.simplerow, R.id.rowTextView, appList);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			App app = getItem(position);
			CheckBox checkBox;
			TextView textView;
			ImageView imageView;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.simplerow, null);
				textView = (TextView) convertView.findViewById(R.id.rowTextView);
				checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);
				imageView = (ImageView) convertView.findViewById(R.id.ivState);
				convertView.setTag(new AppViewHolder(textView, checkBox, imageView));
				// The listener reads its App from the checkbox tag rather than capturing one, so
				// it stays correct after the row is reused for another position.
				checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						App app = (App) cb.getTag();
						app.setChecked(cb.isChecked());
						editor.putBoolean(app.getPackage(), cb.isChecked());
						editor.commit();
					}
				});
			} else {
				AppViewHolder viewHolder = (AppViewHolder) convertView.getTag();
				checkBox = viewHolder.getCheckBox();
				textView = viewHolder.getTextView();
				imageView = viewHolder.getImageView();
			}
			// The tag must be set on every bind, whether the row is new or reused; otherwise the
			// listener would update the app previously shown in this row. setChecked does not fire
			// the OnClickListener, so binding writes nothing to the preferences.
			checkBox.setTag(app);
			checkBox.setChecked(app.isChecked());
			textView.setText(app.getName());
			imageView.setImageDrawable(app.getIcon());
			return convertView;
		}
	}

	private class App {

		private String name = "";
		private boolean checked = false;
		private String strPackage = "";
		private Drawable icon;

		public App(String name, String strPackage, Drawable icon, boolean checked) {
			this.name = name;
			this.checked = checked;
			this.strPackage = strPackage;
			this.icon = icon;
		}

		public String getName() {
			return name;
		}

		public String getPackage() {
			return strPackage;
		}

		public Drawable getIcon() {
			return icon;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public String toString() {
			return name;
		}

		/**
		 * Saves the inverted state first and then flips the field, so the preferences and the
		 * object end up with the same value.
		 */
		public void toggleChecked() {
			editor.putBoolean(this.getPackage(), !checked);
			editor.commit();
			checked = !checked;
		}
	}
}
