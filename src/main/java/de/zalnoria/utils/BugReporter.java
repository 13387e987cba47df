/*
 * Collects a user's bug description in a dialog and, when the send button is pressed, builds a
 * plain-text report and hands it to an email chooser. The report is the typed text followed by OS
 * and device info, a dump of stored settings, whether a second package is installed, the files
 * directory path and the full MyLogger log. Every setting is read from the one preferences file
 * opened in the constructor, and each read supplies its own default. The context given to the
 * constructor is used to build the dialog, to look up packages and to start the chooser.
 */
package de.zalnoria.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Debug;
import android.widget.EditText;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BugReporter
{
	/**
	 * Used for the dialog, the package manager lookups, the files directory and starting the
	 * chooser activity.
	 */
	Context mContext;
	private SharedPreferences mPrefs;
	
	/**
	 * Suppresses lint's warning about an API-level constant, which MODE_MULTI_PROCESS triggers
	 * here.
	 */
	@SuppressLint("InlinedApi")
	public BugReporter(Context context)
	{
		mContext = context;
		// getSettings reads every value from this "InternetTimer" file.
		mPrefs = context.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
	}

	public void showDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Bug Description (English/German)");
		// Declared final so the anonymous click listener can read the typed text when the button
		// is pressed.
		final EditText editText = new EditText(mContext);
		editText.setMinLines(5);
		builder.setView(editText);

		builder.setPositiveButton("Send Bug", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Starts empty so the subject can still be built if the version lookup below
				// fails.
				String app_ver = ""; 
				// Sections are separated by blank lines, in this order: user text, OS info,
				// settings, pro-package check with files dir, full log.
				StringBuilder text = new StringBuilder(editText.getText().toString());
				text.append("\n\n"+OSInfo());
				text.append("\n\n"+getSettings());
				text.append("\n\nPro installed: "+AppExists("de.zalnoria.internetcompro")+"\n"+
						mContext.getFilesDir());
				text.append("\n\n"+MyLogger.getFullLog());

				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				String[] recipients = new String[] {"bugreport@mail.example"};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				// If this app's own package info is not found, app_ver stays empty and the subject
				// becomes "IC  bug report".
				try {
					app_ver = app_ver + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				} catch (NameNotFoundException e) {} 
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "IC "+ app_ver + " bug report");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
				emailIntent.setType("text/plain");
				// The chooser lets the user pick a mail app; the whole report travels as
				// EXTRA_TEXT with type text/plain.
				mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		});

		// Only a positive button is set, so dismissing the dialog sends nothing.
		builder.show();
	}

	/**
	 * Builds five sections (General, Screen on, Screen off, Pro, Misc), each starting on a new
	 * line, with comma-separated "label: value" pairs. An unset key prints its default: with no
	 * "Notification" stored, the output shows "notification: 3".
	 */
	String getSettings()
	{
		StringBuilder out = new StringBuilder();
		
		// No space or separator follows the heading, so the first pair appears as "General:3G:
		// false".
		out.append("General:");
		out.append("3G: "+mPrefs.getBoolean("3g", false)+
				", wifi: "+mPrefs.getBoolean("wifi", false)+
				", bluetooth: "+mPrefs.getBoolean("bluetooth", false));
		out.append(", notification: "+mPrefs.getInt("Notification", 3));
		out.append(", reboot: "+mPrefs.getBoolean("startAtBoot", true) );
		out.append(", low bat: "+mPrefs.getBoolean("lowBat", false)+
				", low percent: "+mPrefs.getInt("lowBatPerc", 15) );
		out.append(", usb: "+mPrefs.getBoolean("usb", false) );
		out.append(", tethering: "+mPrefs.getBoolean("tethering", true) );
		out.append(", sync: "+mPrefs.getBoolean("sync", false)+
				", syncPing: "+mPrefs.getBoolean("syncPing", false) );
		out.append(", log:"+mPrefs.getBoolean("log", false) );
		out.append("\nScreen on: ");
		out.append("Start Internet: "+mPrefs.getBoolean("ScreenOnStart", true));
		out.append(", Start on: "+mPrefs.getInt("startOnScreenOn", 2));
		out.append(", Delay: "+mPrefs.getInt("startOnScreenOnTime", 15) );

		out.append("\nScreen off: ");
		out.append("Stop Internet: "+mPrefs.getBoolean("stopInternet", true));
		out.append(", stop in: "+mPrefs.getInt("S_Off_startOnScreenOn", 15) );
		out.append(", start in standby: "+mPrefs.getBoolean("S_Off_startInternet", true) );
		out.append(", Interval: "+mPrefs.getInt("S_Off_Interval", 30) );
		out.append(", Duration: "+mPrefs.getInt("S_Off_Duration", 30) );

		out.append("\nPro: ");
		// Detailed night and peak mode values are listed only when "pro" is true; otherwise the
		// section reads "not active".
		if(mPrefs.getBoolean("pro", false))
		{
			out.append("Night mode: "+mPrefs.getBoolean("night_mode", false) );
			out.append(", Start: "+mPrefs.getString("nmHoursStart", "22")+":"+
					mPrefs.getString("nmMinsStart", "00") );
			out.append(", Stop hour: "+mPrefs.getString("nmHoursStop", "06")+":"+
					mPrefs.getString("nmMinsStop", "00") );
			out.append(", nmInet: "+mPrefs.getBoolean("NMnoInternet", true) );
			out.append(", nmBT: "+mPrefs.getBoolean("NMbluetooth", true) );
			out.append(", nmFM: "+mPrefs.getBoolean("NMfm", false) );
			out.append(", nmWifi: "+mPrefs.getBoolean("NMwifi", true) );
			// A day appears only when its flag is true. Weekday keys default to false and weekend
			// keys default to true. With no day keys stored, this loop adds nothing, while the
			// weekend loop below adds nmweDay0 through nmweDay6.
			for(int i=0; i<7; i++)
				if(mPrefs.getBoolean("nmday"+i, false))
					out.append(", nmDay"+i);
			
			out.append(", Start we: "+mPrefs.getString("nmweHoursStart", "xx")+":"+
					mPrefs.getString("nmweMinsStart", "xx") );
			out.append(", Stop we : "+mPrefs.getString("nmweHoursStop", "xx")+":"+
					mPrefs.getString("nmweMinsStop", "xx") );
			for(int i=0; i<7; i++)
				if(mPrefs.getBoolean("nmweday"+i, true))
					out.append(", nmweDay"+i);

			out.append(", Peak mode: "+mPrefs.getBoolean("peakModeOnOff", false) );
			out.append(", Start hour: "+mPrefs.getString("pmHoursStart", "22")+":"+
					mPrefs.getString("pmMinsStart", "00") );
			out.append(", Stop hour: "+mPrefs.getString("pmHoursStop", "06")+":"+
					mPrefs.getString("pmMinsStop", "00") );
			out.append(", pmInet: "+mPrefs.getBoolean("peakMode3g", true) );
			out.append(", pmBT: "+mPrefs.getBoolean("peakModeBluetooth", true) );
			out.append(", pmFM: "+mPrefs.getBoolean("PMfm", false) );
			out.append(", pmWifi: "+mPrefs.getBoolean("peakModeWifi", true) );
			for(int i=0; i<7; i++)
				if(mPrefs.getBoolean("pmday"+i, false))
					out.append(", pmDay"+i);
			
			out.append(", Start hour WE: "+mPrefs.getString("pmweHoursStart", "xx")+":"+
					mPrefs.getString("pmweMinsStart", "xx") );
			out.append(", Stop hour WE: "+mPrefs.getString("pmweHoursStop", "xx")+":"+
					mPrefs.getString("pmweMinsStop", "xx") );
			for(int i=0; i<7; i++)
				if(mPrefs.getBoolean("pmweday"+i, true))
					out.append(", pmweDay"+i);
			
			out.append(", Task killer: "+mPrefs.getBoolean("taskKillerOnOff", false));
			out.append(", TK mode: "+mPrefs.getInt("taskKillerMode", 1));
			out.append(", Check traffic: "+mPrefs.getBoolean("check_transfer", false));
			out.append(", White list: "+mPrefs.getBoolean("whiteListOnOff", false));
		}else
			out.append("not active");
	
		out.append("\nMisc: ");
		// The pro flag is printed here whichever branch ran above.
		out.append("Pro: "+mPrefs.getBoolean("pro", false));
		out.append(", Start notification: "+mPrefs.getInt("startNotification", 0));		
		out.append(", Lang changed: "+mPrefs.getBoolean("langChanged", false));
		out.append(", lang: "+mPrefs.getString("language", "en"));
		out.append(", first start: "+mPrefs.getBoolean("firstStart", true));
		out.append(", first pro start: "+mPrefs.getBoolean("firstCheckIfProActive", false));
		out.append(", IMEI: "+mPrefs.getString("IMEI", "0"));
		out.append(", Key similarity: "+mPrefs.getBoolean("Keys similarity", false));
		out.append(", Key gen error: "+mPrefs.getString("key gen Error", "empty"));
		out.append(", Local: "+mPrefs.getString("key local", "empty"));
		out.append(", Key exists: "+mPrefs.getBoolean("key exists", false));
		
		return out.toString();
	}
	
	/**
	 * Returns four newline-terminated lines: release name, SDK level, manufacturer with model, and
	 * the build ID.
	 */
	String OSInfo()
	{
		String info = "";
		
		info += "OS version: " + android.os.Build.VERSION.RELEASE+"\n";
		info += "OS version number: " + android.os.Build.VERSION.SDK_INT+"\n";
		info += "Device: " + Build.MANUFACTURER + " " + Build.MODEL+"\n";
		info += "OS Code Name: " + android.os.Build.ID+"\n";
		
		return info;
	}
	
	/**
	 * A successful getPackageInfo means the package is installed; NameNotFoundException is the
	 * only failure treated as "not installed".
	 */
	boolean AppExists(String AppPackage)
	{
		PackageManager packageManager = mContext.getPackageManager();
		boolean app_installed;
		try
		{
			packageManager.getPackageInfo(AppPackage, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * Lists total PSS, private dirty and shared dirty, in kB, for each running process whose name
	 * starts with "de.zalnoria.".
	 */
	String getMemory()
	{
		String out = "\n";
		

    	ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE); 
    	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();     	
    	activityManager.getMemoryInfo(memoryInfo);
    	
    	List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses(); 
    	// The TreeMap lists processes in ascending pid order; a repeated pid keeps the last
    	// process name seen.
    	Map<Integer, String> pidMap = new TreeMap<Integer, String>(); 
    	for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) 
    	{ 
    		pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName); 
    	} 
    	
    	Collection<Integer> keys = pidMap.keySet(); 

    	for(int key : keys) 
    	{ 
    		// Queries one pid per call, so every returned MemoryInfo belongs to the current key.
    		int pids[] = new int[1]; 
    		pids[0] = key; 

    		Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);

    		for(android.os.Debug.MemoryInfo pidMemoryInfo: memoryInfoArray)
    		{
    			// Only processes whose name has the "de.zalnoria." prefix are added to the output.
    			if(pidMap.get(pids[0]).startsWith("de.zalnoria."))
    			{
    				out += pidMap.get(pids[0]);

    				out += "\nMemory Total: " + pidMemoryInfo.getTotalPss();
    				out += "\nMemory Private: " + pidMemoryInfo.getTotalPrivateDirty();
    				out += "\nMemory Shared: " + pidMemoryInfo.getTotalSharedDirty();
    			}
    		} 
    	}
		
		return out;
	}
}
