/*
 * Main screen of the app: it loads the saved preferences and language, fills in defaults on first
 * run, builds a five-page ViewPager with a title indicator, and handles the action-bar menu
 * (language, info, bug report, homepage). On each start it checks whether a separate pro package
 * is installed. If so, pro mode is activated across two starts by comparing a key derived from the
 * device ID or model with a key file in the app's files directory. State lives in static fields
 * and one shared SharedPreferences editor, so the static helpers work only after onCreate has set
 * them. A change log dialog appears once per new versionCode.
 */
package de.zalnoria.internetcom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import de.zalnoria.gui.GeneralView;
import de.zalnoria.gui.LogView;
import de.zalnoria.gui.ProView;
import de.zalnoria.gui.ScreenOffView;
import de.zalnoria.gui.ScreenOnView;
import de.zalnoria.utils.BugReporter;
import de.zalnoria.utils.MyLogger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class InternetTimerActivity extends ActionBarActivity  {
	/**
	 * Static fields are assigned in onCreate and read by the static helpers (refresh,
	 * loadLanguage, isServiceRunning, showInfoDialoge), so those helpers need onCreate to have run
	 * first.
	 */
	static ViewPager pager;
	static Activity act;
	static Context c;
	static ActionBar actionBar;
	static final int lang = 1;
	ConnectivityManager connService = null;
	public static boolean proEnabled = false;
	static TextView tvMain;
	static ViewPagerAdapter adapter; 
	static String app_ver = " v";
    static private SharedPreferences mPrefs;
	/**
	 * One editor is shared by every method here. Values put by one method are written by whichever
	 * commit on this editor runs next.
	 */
	SharedPreferences.Editor editor;
	static TitlePageIndicator indicator;

    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        actionBar = getSupportActionBar();
        
        // c and mPrefs must be set before loadLanguage, which reads both.
        c = this;
        // MODE_MULTI_PROCESS reloads preferences written by other processes of the app.
        mPrefs = getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
		editor = mPrefs.edit();
		// The saved locale is applied before setContentView so the layout is inflated with the
		// chosen language's resources.
		loadLanguage();
        setContentView(R.layout.main);
        MyLogger.setEnabled(mPrefs.getBoolean("log", false));

        act = this;
        
        // The default of true makes initShared_Prefs run on a fresh install. initShared_Prefs then
        // stores false, so it runs only once.
        boolean firstStart = mPrefs.getBoolean("firstStart", true);
		
        if(firstStart)
		{
        	initShared_Prefs();		
		}
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.notify_panel_notification_icon_bg_tile));
        actionBar.setTitle("IC FREE");
        // A stored low-battery percentage above 50 is reset to 15 and the low-battery option is
        // turned off. These puts are only staged and are saved by the next commit on the shared
        // editor.
        if(mPrefs.getInt("lowBatPerc", 15) > 50)
        {
        	editor.putInt("lowBatPerc", 15);
        	editor.putBoolean("lowBat", false);
        }
		
		pager = (ViewPager) findViewById(R.id.viewpager);
		// The five page views are placed in the adapter's static fields before the adapter is
		// built and attached to the pager.
		ViewPagerAdapter.generalView = new GeneralView(this, pager);	//Page 1	- Pos 0
		ViewPagerAdapter.screenOnView = new ScreenOnView(this, pager);	//Page 2	- Pos 1
		ViewPagerAdapter.screenOffView = new ScreenOffView(this, pager);//Page 3	- Pos 2
		ViewPagerAdapter.proView = new ProView(this, pager);			//Page 4	- Pos 3
		ViewPagerAdapter.logView = new LogView(this, pager);			//Page 5	- Pos 4
		
		adapter = new ViewPagerAdapter(this);
		
		indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		indicator.setBackgroundResource(R.drawable.bottom_bar);
		
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int pos) {
				// Show the "up" button on every page except the first
				if(pos != 0)
				{
					setHomeActionbarButton(true);
				}
				else
				{
					setHomeActionbarButton(false);
				}
				
			}			
		});
		
		// For the free version, a start-notification counter below 2 is raised to 2 and saved at
		// once.
		if(mPrefs.getInt("startNotification", 0) < 2 && !proEnabled)  
		{
			editor.putInt("startNotification", 2); 
			editor.commit();
		}
		
		// The stored version is compared with the current versionCode. showChangeLog saves the
		// current code, so the dialog shows once per version. If getVersion fails it returns 0,
		// and the dialog does not show.
		if(mPrefs.getInt("changeLog", 0) < getVersion())  
		{
			showChangeLog();
		}
		
    }
	
	@Override
    protected void onStart() {
		super.onStart();
		try
		{
			// The pro check needs two starts. On the first start, the flag is false and pro is
			// off, so the else branch sets the flag and sends the broadcast. On the next start,
			// the flag is true, so firstProStart compares the keys.
			boolean appExists = AppExists("de.zalnoria.internetcompro");
			if(appExists) 
			{    				
				if(mPrefs.getBoolean("firstCheckIfProActive", false))
				{
					firstProStart();
				}	
				proEnabled = mPrefs.getBoolean("pro", false);
			
				if( proEnabled )
				{  
					actionBar.setTitle("IC PRO");
					actionBar.setLogo(R.drawable.logo_pro_72);
				}
				else
				{
					editor.putBoolean("firstCheckIfProActive", true);
					editor.commit();
					// An explicit broadcast goes to the MessageReceiver class inside the pro
					// package, addressed by package and class name.
					Intent i = new Intent("de.zalnoria.internetcompro.enableVisibility");
					i.setClassName("de.zalnoria.internetcompro", "de.zalnoria.internetcompro.MessageReceiver");
					c.sendBroadcast(i);
				}
			
			}
			// Any exception in the check is caught and ignored, leaving the title and proEnabled
			// as far as the check got.
			editor.commit();
		}
		catch(Exception e)
		{
			
		}
	}
	
	    
	/**
	 * Writes the default settings in one commit and sets firstStart to false.
	 */
	void initShared_Prefs()
	{
		editor.putBoolean("3g", true);
		editor.putBoolean("wifi", true);
		editor.putInt("S_Off_startOnScreenOn", 15);
		editor.putBoolean("stopInternet", true);
		
		// startOnScreenOn defaults to 1 when that other package is installed, otherwise to 2.
		if(!AppExists("com.jiubang.goscreenlock"))
		{
			editor.putInt("startOnScreenOn", 2);
		} 
		else
			editor.putInt("startOnScreenOn", 1);
		
		editor.putInt("S_Off_Interval", 30);
		editor.putInt("S_Off_Duration", 60);
		editor.putBoolean("ScreenOnStart", true);
		editor.putBoolean("S_Off_startInternet", true);
		editor.putBoolean("firstStart", false);
		editor.putBoolean("vibration", false);
		editor.putBoolean("startAtBoot", true);
		editor.putBoolean("log", false);
		editor.commit();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        // The free or pro menu is chosen by the value of proEnabled at the moment the menu is
        // created.
        if(!proEnabled)
           inflater.inflate(R.menu.menu, menu);
        else
        	inflater.inflate(R.menu.menu_pro, menu);
        return super.onCreateOptionsMenu(menu);
   }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);     
        // Every item id falls through to return true, including ids that match no case.
        switch (item.getItemId()) {
        // All three home ids jump back to page 0.
        case android.R.id.home:
        case R.id.home:
        case R.id.homeAsUp:
        	pager.setCurrentItem(0);
        	break;
        case R.id.action_bugreport:
        	showReportDialog();
        	break;
        case R.id.action_info:
        	showInfoDialoge();
        	break;
        case R.id.action_lang:
        	final CharSequence[] items = {"Deutsch", "English", "Spain", "Russian", "Bulgarian"};
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Language");
        	builder.setItems(items, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int item) {
        	    	Resources res = getApplicationContext().getResources();
                 
            	 // Change locale settings in the app.
                 DisplayMetrics dm = res.getDisplayMetrics();
                 android.content.res.Configuration conf = res.getConfiguration();
                 
                 // The dialog index maps to a locale code in the same order as items. For example,
                 // index 2 gives "es".
                 if(item == 0)
                 {
                	 conf.locale = new Locale("de");
                	 editor.putString("language", "de");
                 }
                 else if(item == 1)
                 {
                	 conf.locale = new Locale("en");
                	 editor.putString("language", "en");
                 }   
                 else if(item == 2)
                 {
                	 conf.locale = new Locale("es");
                	 editor.putString("language", "es");
                 } 
                 else if(item == 3)
                 {
                	 conf.locale = new Locale("ru");
                	 editor.putString("language", "ru");
                 } 
                 else if(item == 4)
                 {
                	 conf.locale = new Locale("bg");
                	 editor.putString("language", "bg");
                 }  
                 // langChanged marks that a language was picked by hand. Without it, loadLanguage
                 // keeps the device locale on later starts.
                 editor.putBoolean("langChanged", true);
                 
                 editor.commit(); 
                 
                 res.updateConfiguration(conf, dm);
    		   //Refresh the pages
    		   refresh(); 
        	    }
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        	break;
        case R.id.action_homepage:
        	String url = "http://ic-homepage.example/wordpress/";
        	Intent i = new Intent(Intent.ACTION_VIEW);
        	i.setData(Uri.parse(url));
        	startActivity(i);
        	break;
        }      
       return true;
	}
	
	/**
	 * Shows or hides the action bar's up arrow. It needs actionBar, which is set in onCreate.
	 */
	public static void setHomeActionbarButton(boolean on)
	{
		actionBar.setDisplayHomeAsUpEnabled(on);
	}
		
	@Override
  	protected void onRestart() {
  		super.onRestart();
  	}
	
	/**
	 * Rebuilds every page after a language or logging change. Resetting firstTime and setting the
	 * adapter again recreates the pages with the new resources.
	 */
	public static void refresh()
   {
	   loadLanguage();
	   MyLogger.setEnabled(mPrefs.getBoolean("log", false));
	   ViewPagerAdapter.firstTime = true;
	   adapter.notifyDataSetChanged();
	   pager.setAdapter(adapter);
	   //Refresh Top Title
	   pager.setCurrentItem(1);
	   pager.setCurrentItem(0);
   }
	
	static boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE removes the limit on how many running services are returned. The loop
	    // matches by fully qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("de.zalnoria.internetcom.ReceiverService".equals(service.service.getClassName())) {
	            return true; //Service is running
	        }
	    }
	    return false; //Service not running
	}
	
	static void showInfoDialoge()
	{
		//Display version number
		try {
			// app_ver is cleared before the lookup. If the package name is not found, the title
			// shows "Info " with no version.
			app_ver = "";
			app_ver += c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; 
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle("Info " + app_ver);
		builder.setMessage(c.getString(R.string.info));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show(); 
	}
	
	void showReportDialog()
	{
		BugReporter bugReporter = new BugReporter(c);
		bugReporter.showDialog();
	}
	
	/**
	 * Runs the pro activation check and shows its result in a dialog. It also stores diagnostic
	 * values in the preferences.
	 */
	void firstProStart()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pro Activation");
		
		//get IMEI
		TelephonyManager m_telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);				
		// The device ID is stored and then passed to genKey, which uses it when it is non-null and
		// non-empty.
		editor.putString("IMEI", m_telephonyManager.getDeviceId());
		String proKey = genKey(m_telephonyManager.getDeviceId(), Build.MODEL);
		String localKey = getLocalKey();
		
		// Activation needs both the pro package to be installed and the generated key to exactly
		// match the first line of the key file.
		if(AppExists("de.zalnoria.internetcompro") & proKey.equals(localKey)) 
		{
			proEnabled = true;
			editor.putBoolean("pro", true);
			editor.putBoolean("firstCheckIfProActive", false);
			builder.setMessage("Activation Successfull");
		}
		else
		{
			// On failure the flag stays true, so the check runs again on the next onStart.
			editor.putBoolean("firstCheckIfProActive", true);
			// The message reports the exact match and a match with the generated key lowercased.
			// The file's key is not changed in either comparison.
			builder.setMessage("Error while Activation" + 
								"\nInfo: Keys Similarity: " + proKey.equals(localKey) + 
								"\nKeys Similarity (low): " + proKey.toLowerCase().equals(localKey));

			proEnabled = false;
			editor.putBoolean("pro", false);
			editor.putBoolean("App exists", AppExists("de.zalnoria.internetcompro"));
			editor.putBoolean("Keys similarity", proKey.equals(localKey));
		}
		editor.commit();
		
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show(); 
		
		// The day defaults run whether activation succeeded or not. Each set is written once,
		// guarded by its own FirstTime flag.
		try
		{
			//first time setup of the day settings
			if(mPrefs.getBoolean("nmDaysFirstTime", true))
			{
				// Seven flags, nmday0 to nmday6 (and pmday0 to pmday6 below), all start enabled.
				for(int i = 0; i < 7; i++)
				{
					editor.putBoolean("nmday" + i, true);
				}
				editor.putBoolean("nmDaysFirstTime", false);
				editor.commit();
			}
			
			if(mPrefs.getBoolean("pmDaysFirstTime", true))
			{
				for(int i = 0; i < 7; i++)
				{
					editor.putBoolean("pmday" + i, true);
				}
				editor.putBoolean("pmDaysFirstTime", false);
				editor.commit();
			}
		}
		catch(Exception E)
		{
			
		}
	}
	
	
	
	/**
	 * Builds a key with one letter per character of the input. The device ID is used when present;
	 * otherwise the model name is used.
	 */
	String genKey(String IMEI, String modelName)
	{
		String result = "";

		//Info: Wenn er key nicht mit IMEI eingibt, dann wird das Model genutzt
		
		String s_keyInput = modelName;
		
		if(IMEI != null && !IMEI.equals(""))
			s_keyInput = IMEI;
		
		try
    	{	
			// If the chosen input is null, length() throws. The catch records the error and "" is
			// returned.
			int lenght = s_keyInput.length();
	 		int Zahlen[] = new int[lenght];
	 		int Zahlen1[] = new int[lenght];
	 		int Zahlen2[] = new int[lenght];
	 		String temp = "";
	 		int summe = 0;
	     	
	     	for(int i = 0; i < lenght; i++)
	     	{
		 		//Zahl auslesen auslesen
		 		temp = s_keyInput.substring(i,i + 1); 
		 		// Characters that are not digits count as 0. Both the key and the sum depend only
		 		// on the digit characters and on the input length.
		 		try { Zahlen[i] = Integer.parseInt(temp);  }	
		 		catch (Exception e) {  Zahlen[i] = 0; }
		 		summe += Zahlen[i];
	     	}
	     	
	     	for(int i = 0; i < lenght; i++)
	     		Zahlen1[i] = Zahlen[i]*i+summe;	//Einfügen der SummenPos
	     		
	     	for(int i = 0; i < lenght; i++)
	     	{ //Addition der Zahlen
	     		// Each value is added to its right-hand neighbour, and the last wraps around to
	     		// the first. For "12" this gives 3+5=8 and 5+3=8.
	     		if(i != lenght-1)
	     			Zahlen2[i] = Zahlen1[i]+Zahlen1[i+1];		
	     		else
		     		Zahlen2[i] = Zahlen1[i]+Zahlen1[0];		
	     	}
	     	for(int i = 0; i < lenght; i++)
	     	{
	     		// Taking the value mod 57 and adding 65 maps it to a character from 'A' (65) up to
	     		// 'y' (121). For "12", 8%57+65=73 gives 'I', so the key is "II".
	     		result = result + (char)((Zahlen2[i] % 57) + 65);
	     	}
    	}
    	catch(Exception E)
    	{
    		editor.putString("key gen Error", result + "  " + s_keyInput);
    	}
		editor.commit();
		return  result;
	}
	
	/**
	 * Returns the first line of pro.key in this app's files directory, only when the pro package
	 * is installed. Otherwise it returns "". The result and whether the file exists are stored for
	 * diagnosis.
	 */
	String getLocalKey()
	{
		String readString = "";
		try
		{
			if(AppExists("de.zalnoria.internetcompro")) 
			{
				FileReader input = new FileReader( getFilesDir() + "/pro.key");
				BufferedReader bufRead = new BufferedReader(input);
				
				// readLine returns null for an empty file, so the returned value can be null.
				readString = bufRead.readLine();
				editor.putBoolean("key exists", true);
				bufRead.close();
			}
		}
		catch (FileNotFoundException e) 
		{
			editor.putBoolean("key exists", false);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		editor.putString("key local", readString);
		editor.commit();
		return readString;
	}
	
	/**
	 * Both buttons store 1 in the start-notification counter. "Get Pro" also opens the pro
	 * package's store page through a market URI.
	 */
	void showNotification()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Information");
		builder.setMessage(getString(R.string.StartNotification));   
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("startNotification", 1);
				editor.commit();				
			}
		});
		
		builder.setNegativeButton("Get Pro", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("startNotification", 1);
				editor.commit();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + "de.zalnoria.internetcompro"));
				startActivity(intent);						
			}
		});
		builder.show();
	}
	
	void showChangeLog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change Log");
		
		TextView tv = new TextView(c); 
		tv.setLinksClickable(true);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Newlines are turned into <br> because Html.fromHtml collapses plain line breaks.
        // LinkMovementMethod makes the anchor in the text clickable.
        tv.setText(Html.fromHtml(changeLog().replaceAll("\n", "<br>")));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(10, 3, 10, 3);
		
     // wrap the text in a scroll view
        ScrollView sv = new ScrollView(c);
        sv.setLayoutParams(lp1);
        sv.addView(tv, lp1);
		
        builder.setView(sv);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		builder.show();
		// Storing the current versionCode keeps the dialog from showing again until the version
		// rises.
		editor.putInt("changeLog", getVersion());
		editor.commit();	
	}
	
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is not installed, which gives
	 * false here.
	 */
	boolean AppExists(String AppPackage)
	{
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		
		try {	
			packageManager.getPackageInfo(AppPackage, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	static void loadLanguage()
	{
		// Only a language chosen in the menu is applied. The saved code replaces both the JVM
		// default locale and the resources' configuration, with "en" as the fallback.
		if(mPrefs.getBoolean("langChanged", false))
		{
			String languageToLoad  = mPrefs.getString("language", "en");
		    Locale locale = new Locale(languageToLoad);
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    c.getResources().updateConfiguration(config,
		      c.getResources().getDisplayMetrics());
		}
	}
	/**
	 * Returns the installed versionCode, or 0 if the lookup fails.
	 */
	public int getVersion(){
		  int v=0;
		  try{
		   v= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		  }catch(android.content.pm.PackageManager.NameNotFoundException e){}
		   return v;
	}
	
	public String getVersionName(){
		  String v ="";
		  try{
			   v= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			  }catch(android.content.pm.PackageManager.NameNotFoundException e){}
			   return v;
	}
	
	String changeLog()
	{
		StringBuilder sb = new StringBuilder();	
		
		// getDisplayLanguage names the language in the default locale itself, so a German default
		// gives "Deutsch" and selects the German text. Every other language gets the English text.
		if(Locale.getDefault().getDisplayLanguage().equals("Deutsch"))
		{
			sb.append("v3.2.8\n");
			sb.append("- Entferne Weiterleitung zur Bezahlten Version\n\n");
			sb.append("v3.2.7\n");
			sb.append("- Entferne SMS Funktionalität wegen Play Story Compliancy\n\n");
			sb.append("v3.2.6\n");
			sb.append("- Support für Android Lollipop\n");
			sb.append("- Viele allgemeine Bugfixes\n\n");
			sb.append("v3.2.5\n");
			sb.append("- Nacht Modus Bug welcher den Flugmodus startet beim Beenden vom NM wurde gefixt\n");
			sb.append("- Einige allgemeine Bugfixes\n\n");
			sb.append("v3.2.4\n");
			sb.append("- Einige Bugfixes\n\n");
			sb.append("v3.2.3\n");
			sb.append("- Integration von Bugsense\n\n");
			sb.append("v3.2.2\n");
			sb.append("- Änderung an der Nacht Modus Logik: von \"Deaktiviere Module in NM\" zu \"NM Module\"\n\n");
			sb.append("v3.2.1\n");
			sb.append("- Verbesserungen an der Nacht Modus Logik\n\n");
			sb.append("v3.2.0\n");
			sb.append("- Hinzugefügt wurden Wochenend-Zeiteinteilung für Nacht-und Peak-Modus\n");
			sb.append("- Die Möglichkeit mobile Daten zu aktivieren erst wenn Wifi nicht entdeckt werden kann, wurde hinzugefügt (langer Tastendruck auf 3G-Modul)\n");
			sb.append("- Probleme mit der Anzeige der Informationen von Task-Manager im Tab Summary wurden behoben\n");
			sb.append("- Behoben: Verschiedene Fehler in Nacht und in Peak-Modus\n");
			sb.append("- Verbesserungen an Logik und Performance\n\n");
			sb.append("v3.1.0\n");
			sb.append("- GUI Fixes für Android 2.2 und 2.3 \n");
			sb.append("- Tablet layout Support wurde hinzugefügt\n");
			sb.append("- Wechsel zum ActionBar\n");
			sb.append("- Flugzeugmodus für CM in Nacht Modus Menü ist wieder freigeschaltet\n");
			sb.append("- Hinzugefügt wurde ein Widget zum Starten und Stoppen vom IC Service ohne die App zu öffnen\n");
			sb.append("- Das Inet startet sich nicht mehr automatisch nach Anrufen\n");
			sb.append("- PM Probleme wurden behoben\n");
			sb.append("- Verbesserung des Aussehens und des Gefühls vom Profil Management\n");
			sb.append(" \n");
			
			sb.append("v3.0.3\n");
			sb.append("- Webseite über Internet Commadner  <a href=\"http://ic-homepage.example/wordpress/\">link</a>\n");
			sb.append("- Nacht Modus Bug wurde gefixt\n\n");
			sb.append("v3.0.2\n");
			sb.append("- Stop Internet beim Ausschalten des Bildschirms Bug wurde gefixt\n\n");
			sb.append("v3.0.1\n");
			sb.append("- Wifi Permission fix für Android 4.2 Tablets\n");
			sb.append("- Wifi Kontextmenü bei long click\n");
			sb.append("- Verbesserung der Geschwindigkeit vom Log-Tab\n");
			sb.append("* Anti-Thief Option hinzugefügt. Aktiviert alle Internet-Verbindungen und beendet IC \u200b\u200bdanach\n");
			sb.append("* NM / PM UI-Optimierungen\n");
			sb.append("* White list Verbesserungen (TuneIn Radio)\n");
		}
		else
		{
			sb.append("v3.2.8\n");
			sb.append("- Remove app internal redirect to payed version\n\n");
			sb.append("v3.2.7\n");
			sb.append("- Remove SMS functionality because of Play Story Compliancy\n\n");
			sb.append("v3.2.6\n");
			sb.append("- Support for Android Lollipop\n");
			sb.append("- Many general bug fixes\n\n");
			sb.append("v3.2.5\n");
			sb.append("- Night Mode Bug which starts the Airplane mode on the end on NM is fixed\n");
			sb.append("- Few general bug fixes\n\n");
			sb.append("v3.2.4\n");
			sb.append("- Few bug fixes\n\n");
			sb.append("v3.2.3\n");
			sb.append("- Bugsense integration\n\n");
			sb.append("v3.2.2\n");
			sb.append("- Changes in night mode logic: from \"Deactivate modules in NM\" to \"NM Modules\"\n\n");
			sb.append("v3.2.1\n");
			sb.append("- Improvements in the night mode logic\n\n");
			sb.append("v3.2.0\n");
			sb.append("- Added weekend specific timings for Night and Peak mode\n");
			sb.append("- Added an functionality to start mobile data only if Wifi is not available (long press on 3G module)\n");
			sb.append("- Issues with displaying the Task Manager information in tab Summary as fixed\n");
			sb.append("- Fixed various bug in Night and in Peak mode\n");
			sb.append("- Improved logic and performance in general \n\n");
			sb.append("v3.1.0\n");
			sb.append("- GUI fixes for Android 2.2 and 2.3 \n");
			sb.append("- Added specific tablet layout\n");
			sb.append("- Switch to ActionBar instead of own imitation\n");
			sb.append("- Enabled Airplain funtionality for CM in Night Mode menu\n");
			sb.append("- Added a widget for starting and stopping IC without opening the app\n");
			sb.append("- Fixed bug for awlays starting the Inet modules after call\n");
			sb.append("- Fixed problems with PM\n");
			sb.append("- Improve the look and feel of the Profile Management\n");
			sb.append(" \n");
			
			sb.append("v3.0.3\n");
			sb.append("- Webpage about Internet Commadner <a href=\"http://ic-homepage.example/wordpress/\">link</a> \n");
			sb.append("- Night Mode bug is fixed\n\n");
			sb.append("v3.0.2\n");
			sb.append("- Stop internet on screen off bug is fixed\n\n");
			sb.append("v3.0.1\n");
			sb.append("- Wifi permission fix for 4.2 tables\n");
			sb.append("- Wifi long click menu\n");
			sb.append("- Log tab speed improvement\n");
			sb.append("* Anti-Thief option added. Activates all Internet connections and stops IC afterwards\n");
			sb.append("* NM/PM UI optimizations\n");
			sb.append("* White list improvements (Tunein Radio)\n");
		}
		
		return sb.toString() ;
	}
}
