/*
 * Keeps the app's settings in the default SharedPreferences and mirrors each one in a public
 * static field that the rest of the program reads directly. A setting pairs a key string with a
 * static field whose initializer acts as its default. getInstance builds the single instance and
 * records the application context. loadPreferences then copies each stored value into its field,
 * passing the field's current value as the fallback for a missing key. Each setter writes through
 * a static save helper and then updates the matching field, so the stored and in-memory values
 * move together. detectLanguage derives separate language flags from the current locale rather
 * than from stored data.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The constructor is private, so getInstance is the only way to get an instance; everything the
 * program reads is static state.
 */
public class AppPreferences {
	/**
	 * Key for the page last viewed. Its field lastViewPageNum is declared further down and starts
	 * at 0, which getLastViewPageNum returns until a page number is saved.
	 */
	public static String lastViewPageNumKey = "sp_last_view_page_num";
	
	/**
	 * Keys for three module switches whose fields (moduleAppTraffic, moduleCallLog, moduleStorage)
	 * all start true.
	 */
	public static String moduleAppTrafficKey = "sp_module_app_traffic";
	public static String moduleCallLogKey = "sp_module_call_log";
	public static String moduleStorageKey = "sp_module_storage";

	/**
	 * Key for moduleInstall, the only module switch that starts false; this class reads it but
	 * defines no setter for it.
	 */
	public static String moduleInstallKey = "sp_module_install";
	/**
	 * Key for the preferSubscriberId string, whose field is declared near mobileSubscriberIdList
	 * and starts empty.
	 */
	public static String preferSubscriberIdKey = "sp_prefer_subscriber_id";
	
	/**
	 * Keys for the traffic view's type, sort and time-range indices, whose fields start at 0, 0
	 * and 1.
	 */
	public static String trafficTypeIndexKey = "sp_traffic_type_index";
	public static String trafficSortIndexKey = "sp_traffic_sort_index";
	public static String trafficTimeRangeIndexKey = "sp_traffic_time_range_index";
	/**
	 * Keys for two free-form strings, hideList and historyIgnorePackageFilter; this class stores
	 * and returns them whole and never parses them.
	 */
	public static String hideListKey = "sp_hidelist";
	public static String historyIgnorePackageFilterKey = "sp_history_ignore_package_filter";
	
	/**
	 * Keys for the call-log filter and chart distribution mode indices and for historyModeNum and
	 * storageModeIndex, all ints whose fields start at 0.
	 */
	public static String callLogFilterIndexKey = "sp_call_log_filter_index";
	public static String callLogChartDistributionModeIndexKey = "sp_call_log_chart_distribution_mode_index";
	public static String historyModeNumKey = "sp_history_mode_num";
	public static String storageModeIndexKey = "sp_storage_mode_index";
	/**
	 * The stored value is found only by this exact key text, which differs from the field name
	 * askUpgrade. Changing the string would leave existing saved values unread, and getAskUpgrade
	 * would fall back to the field's value, true at start.
	 */
	public static String askUpgradeKey = "sp_ask_upgrade1";
	/**
	 * Key for lastTimeOpenStore, the only setting stored as a long, through saveLong and getLong.
	 */
	public static String lastTimeOpenStoreKey = "sp_last_time_open_store_time_num";
	
	public static String modulePermissionKey = "sp_module_permission";

	/**
	 * Each static field below is both the value the program reads and the fallback a getter passes
	 * to SharedPreferences. Its initializer is therefore the default used while the key has never
	 * been written.
	 */
	public static boolean exit = false;
	public static String exitKey = "sp_exit";
	public static boolean indicator = true;
	public static String indicatorKey = "sp_indicator";
	public static boolean autoStart = true;
	public static String autoStartKey = "sp_auto_start";
		
	/**
	 * firstLaunch has a getter but no setter in this class, so it stays true unless something else
	 * writes firstLaunchKey.
	 */
	public static boolean firstLaunch = true;
	public static String firstLaunchKey = "sp_first_launch";
	
	/**
	 * Purchase flag that starts false and is changed only through setBuyRemoveAd here.
	 */
	public static boolean buyRemoveAd = false;
	public static String buyRemoveAdKey = "sp_buy_remove_ad";
	
	
	/**
	 * Usage module switches; each starts true and has its own key and getter/setter pair.
	 */
	public static boolean moduleAppsGrid = true;
	public static boolean moduleAppsPieChart = true;
	public static boolean moduleAppsBarChart = true;
	
	/**
	 * Further module switches; all start true except moduleInstall.
	 */
	public static boolean moduleAppsHistory = true;
	public static boolean moduleCallChart = true;
	public static boolean moduleCallLog = true;
	public static boolean moduleAppTraffic = true;
	public static boolean moduleStorage = true;
	public static boolean moduleInstall = false;
	public static boolean modulePermission = true;

	/**
	 * Language flags have no keys and are never stored. detectLanguage recomputes them on each
	 * loadPreferences, and every branch there leaves exactly one of the five true.
	 */
	public static boolean isDefaultLanguage = true;
	public static boolean isChinese = false;
	public static boolean isJapanese = false;
	public static boolean isRussian = false;
	public static boolean isSpanish = false;

	
	public static String moduleAppsGridKey = "sp_module_apps_grid";
	
	public static String moduleAppsPieChartKey = "sp_module_apps_pie_chart";
	public static String moduleAppsBarChartKey = "sp_module_apps_bar_chart";
	
	public static String moduleAppsHistoryKey = "sp_module_apps_history";
	public static String moduleCallChartKey = "sp_module_call_chart";
	
	
	/**
	 * Starts empty and is loaded by getAccountName; no setter for it is defined here.
	 */
	public static String accountName = "";
	public static String accountNameKey = "sp_account_name";
	
	/**
	 * Sort order for the main grid; its worked default is traced at getMainGridSortOrder.
	 */
	public static int mainGridSortOrder = 1;
	public static String mainGridSortOrderKey = "sp_main_grid_sort_order_num";
	
	/**
	 * System apps start included and uninstalled apps start excluded; both have setters.
	 */
	public static boolean includeSystemApps = true;
	public static String includeSystemAppsKey = "sp_include_system_apps";
	public static boolean includeUninstalledApps = false;
	public static String includeUninstalledAppsKey = "sp_include_uninstalled_apps";
	/**
	 * Starts false and has only a getter here.
	 */
	public static boolean includeGridMe = false;
	public static String includeGridMeKey = "sp_include_grid_me";
		
	/**
	 * Usage and call distribution chart indices both start at 1.
	 */
	public static int distributionChartIndex = 1;
	public static String distributionChartIndexKey = "sp_distribution_chart_index";
	
	public static int distributionCallChartIndex = 1;
	public static String distributionCallChartIndexKey = "sp_distribution_call_chart_index";
	
	/**
	 * Current page number; its key lastViewPageNumKey sits at the top of the class.
	 */
	public static int lastViewPageNum = 0;
	/**
	 * Starts true and has only a getter here.
	 */
	public static boolean mainUsageGridView = true;
	public static String mainUsageGridViewKey = "sp_main_usage_grid_view";
	
	/**
	 * The accessors for this setting are getMainUsageQueryRange and setMainUsageQueryRange, whose
	 * names drop the word Index.
	 */
	public static int mainUsageQueryRangeIndex = 1;
	public static String mainUsageQueryRangeIndexKey = "sp_main_usage_query_range_index";
	public static boolean includeLauncherApps = false;
	public static String includeLauncherAppsKey = "sp_include_launcher_apps";
	/**
	 * Read and written by getCallChartType and setCallChartType under callChartTypeIndexKey.
	 */
	public static int callChartTypeIndex = 0;
	public static String callChartTypeIndexKey = "sp_call_chart_type_index";
	
	/**
	 * The call query range index starts at 3, unlike the usage range index, which starts at 1.
	 */
	public static int callQueryRangeIndex = 3;
	public static String callQueryRangeIndexKey = "sp_call_query_range_index";

	/**
	 * Starts true and has only a getter here.
	 */
	public static boolean showStoreIcon = true;
	public static String showStoreIconKey = "sp_show_store_icon";
	/**
	 * Stored under preferSubscriberIdKey, declared near the top.
	 */
	public static String preferSubscriberId = "";

	/**
	 * Kept as one string and replaced whole by its setter.
	 */
	public static String mobileSubscriberIdList = "";
	public static String mobileSubscriberIdListKey = "sp_mobile_subscriber_id_list";
	
	public static int trafficTypeIndex = 0;
	public static int trafficSortIndex = 0;
	public static int trafficTimeRangeIndex = 1;
	public static String hideList = "";
	public static String historyIgnorePackageFilter = "";
	public static int callLogFilterIndex = 0;
	public static int callLogChartDistributionModeIndex = 0;
	public static int historyModeNum = 0;
	public static int storageModeIndex = 0;
	/**
	 * getLastTimeOpenStore returns this 0 until setLastTimeOpenStore writes a value.
	 */
	public static long lastTimeOpenStore = 0;
	public static boolean buyFullApp = false;
	public static String buyFullAppKey = "sp_buy_full_app";

	public static boolean askRate = true;
	public static String askRateKey = "sp_ask_rate";

	public static boolean askUpgrade = true;

	public static int chartDistributionModeIndex = 0;
	public static String chartDistributionModeIndexKey = "sp_chart_distribution_mode_index";
	/**
	 * The three widget flags start false and have getters but no setters in this class.
	 */
	public static boolean widgetAdded = false;
	public static String widgetAddedKey = "sp_widget_added";
	public static boolean compactWidget = false;
	public static String compactWidgetKey = "sp_compact_widget";
	public static boolean hideCenterTitle = false;
	public static String hideCenterTitleKey = "sp_hide_center_title";
	
	/**
	 * Default SharedPreferences used by the getters. The setters instead go through the static
	 * helpers with appContext, which reach the same default preferences file, so a getter sees a
	 * setter's write.
	 */
	private SharedPreferences preferences;
	/**
	 * Single instance, created on the first getInstance call.
	 */
	private static AppPreferences instance;
	
	/**
	 * Keeps the application context, which lasts as long as the process, in a static field for
	 * later use by the setters and detectLanguage.
	 */
	private AppPreferences(Context context){
		AppPreferences.appContext = context.getApplicationContext();
		preferences = getPreferences(context);
	}
	
	// Sets the language flags from the language of the current locale.
	public static void detectLanguage(Context context)
	{
		// If reading the configuration throws, the stack trace is printed and the flags fall back
		// to the default-language state.
		try
		{
			Configuration config = context.getResources().getConfiguration();
			// Only the language part of the locale is compared, so the region does not matter.
			// zh_TW and zh_CN both give "zh" and set isChinese, while a language outside the four,
			// such as "fr", takes the last branch.
			Locale locale = config.locale;
			if (locale.getLanguage().toString().equals("zh"))
			{
				// Every branch assigns all five flags, so none is left set from an earlier call.
				AppPreferences.isDefaultLanguage = false;
				AppPreferences.isChinese = true;
				AppPreferences.isJapanese = false;
				AppPreferences.isRussian = false;
				AppPreferences.isSpanish = false;
			}
			else if (locale.getLanguage().toString().equals("ja"))
			{
				AppPreferences.isDefaultLanguage = false;
				AppPreferences.isChinese = false;
				AppPreferences.isJapanese = true;
				AppPreferences.isRussian = false;
				AppPreferences.isSpanish = false;
			}
			else if (locale.getLanguage().toString().equals("ru"))
			{
				AppPreferences.isDefaultLanguage = false;
				AppPreferences.isChinese = false;
				AppPreferences.isJapanese = false;
				AppPreferences.isRussian = true;
				AppPreferences.isSpanish = false;
			}
			else if (locale.getLanguage().toString().equals("es"))
			{
				AppPreferences.isDefaultLanguage = false;
				AppPreferences.isChinese = false;
				AppPreferences.isJapanese = false;
				AppPreferences.isRussian = false;
				AppPreferences.isSpanish = true;
			}
			else
			{
				AppPreferences.isDefaultLanguage = true;
				AppPreferences.isChinese = false;
				AppPreferences.isJapanese = false;
				AppPreferences.isRussian = false;
				AppPreferences.isSpanish = false;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			AppPreferences.isDefaultLanguage = true;
			AppPreferences.isChinese = false;
			AppPreferences.isJapanese = false;
			AppPreferences.isRussian = false;
			AppPreferences.isSpanish = false;
		}

	}

	/**
	 * Builds the instance on the first call only; later calls ignore their context and return the
	 * same object. It must run before any setter or loadPreferences, since those use appContext,
	 * which only the constructor sets.
	 */
	public static AppPreferences getInstance(Context context){
		if(instance == null){
			instance = new AppPreferences(context);
		}
		return instance;
	}

	/**
	 * Application context set by the constructor. Setters pass it to the save helpers, and
	 * loadPreferences passes it to detectLanguage.
	 */
	private static Context	appContext		= null;
	
	// Reads every stored value into the static fields.
	public void loadPreferences()
	{
		// Each getter falls back to its field's current value, so a key that was never saved
		// leaves the field at its initializer. Calling this on a fresh install therefore keeps
		// every default.
		AppPreferences.firstLaunch = getFirstLaunch();
		AppPreferences.askRate = getAskRate();
		AppPreferences.accountName = getAccountName();
		AppPreferences.exit = getExit();
		AppPreferences.indicator = getIndicator();
		AppPreferences.autoStart = getAutoStart();
		
		AppPreferences.mainGridSortOrder = getMainGridSortOrder();
		
		AppPreferences.includeSystemApps = getIncludeSystemApps();
		AppPreferences.includeUninstalledApps = getIncludeUninstalledApps();
		AppPreferences.mainUsageGridView = getMainUsageGridView();
		AppPreferences.mainUsageQueryRangeIndex = getMainUsageQueryRange();
		
		AppPreferences.includeLauncherApps = getIncludeLauncherApps();
		AppPreferences.includeGridMe = getIncludeGridMe();
		AppPreferences.distributionChartIndex = getDistributionChartIndex();
		AppPreferences.showStoreIcon = getShowStoreIcon();
		
		AppPreferences.distributionCallChartIndex = getDistributionCallChartIndex();
		AppPreferences.callChartTypeIndex = getCallChartType();
		AppPreferences.callQueryRangeIndex = getCallQueryRange();
		
		AppPreferences.lastViewPageNum = getLastViewPageNum();
		
		AppPreferences.preferSubscriberId = getPreferSubscriberId();
		AppPreferences.mobileSubscriberIdList = getMobileSubscriberIdList();
		
		AppPreferences.trafficTypeIndex = getTrafficTypeIndex();
		AppPreferences.trafficSortIndex = getTrafficSortIndex();
		AppPreferences.trafficTimeRangeIndex = getTrafficTimeRangeIndex();
		AppPreferences.hideList = getHideList();
		AppPreferences.historyIgnorePackageFilter = getHistoryIgnorePackageFilter();
		AppPreferences.callLogFilterIndex = getCallLogFilterIndex();
		AppPreferences.callLogChartDistributionModeIndex = getCallLogChartDistributionModeIndex();
		AppPreferences.historyModeNum = getHistoryModeNum();
		AppPreferences.storageModeIndex = getStorageModeIndex();
		AppPreferences.askUpgrade = getAskUpgrade();
		AppPreferences.lastTimeOpenStore = getLastTimeOpenStore();
		
		AppPreferences.moduleAppsGrid = getModuleAppsGrid();
		
		AppPreferences.moduleAppsPieChart = getModuleAppsPieChart();
		AppPreferences.moduleAppsBarChart = getModuleAppsBarChart();
		AppPreferences.moduleAppsHistory = getModuleAppsHistory();
		
		AppPreferences.moduleCallChart = getModuleCallChart();
		
		AppPreferences.moduleCallLog = getModuleCallLog();
		AppPreferences.moduleAppTraffic = getModuleAppTraffic();
		AppPreferences.moduleStorage = getModuleStorage();
		AppPreferences.moduleInstall = getModuleInstall();
		AppPreferences.modulePermission = getModulePermission();
		
		AppPreferences.buyRemoveAd = getBuyRemoveAd();
		AppPreferences.buyFullApp = getBuyFullApp();
		
		AppPreferences.chartDistributionModeIndex = getChartDistributionModeIndex();
		AppPreferences.widgetAdded = getWidgetAdded();
		AppPreferences.compactWidget = getCompactWidget();
		AppPreferences.hideCenterTitle = getHideCenterTitle();
		
		// Language flags are set last and depend only on the locale, not on stored values.
		AppPreferences.detectLanguage(appContext);
		
		if (AppPreferences.firstLaunch)
		{
		}
		
	}
	
	/**
	 * Every read and write in this class goes through this default preferences file.
	 */
	public static SharedPreferences getPreferences(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	/**
	 * Each save helper opens a new editor, writes one key and calls commit, which writes to disk
	 * on the calling thread; its boolean result is ignored. A key must keep one type, since
	 * reading a key written as a boolean with getInt or getString throws ClassCastException.
	 */
	public static void saveBoolean(Context ctx, String key, boolean value)
	{
		SharedPreferences.Editor editor = getPreferences(ctx).edit();
		editor.putBoolean(key, value);			
		editor.commit();
	}
	
	/**
	 * Stores the int as given; no index or page number is range-checked here.
	 */
	public static void saveInt(Context ctx, String key, int value)
	{
		SharedPreferences.Editor editor = getPreferences(ctx).edit();
		editor.putInt(key, value);			
		editor.commit();
	}
	
	/**
	 * Only setLastTimeOpenStore writes through this helper in this class.
	 */
	public static void saveLong(Context ctx, String key, long value)
	{
		SharedPreferences.Editor editor = getPreferences(ctx).edit();
		editor.putLong(key, value);			
		editor.commit();
	}
	
	/**
	 * Passing null makes the editor remove the key. A later getter then returns its fallback,
	 * which by then is the null the setter put in the static field.
	 */
	public static void saveString(Context ctx, String key, String value)
	{
		SharedPreferences.Editor editor = getPreferences(ctx).edit();
		editor.putString(key, value);			
		editor.commit();
	}
		
	/**
	 * Returns the stored flag, or the current firstLaunch field, true at start, when the key is
	 * absent.
	 */
	public boolean getFirstLaunch()
	{
		boolean b = preferences.getBoolean(firstLaunchKey, AppPreferences.firstLaunch);
		return b;
	}

	
	public boolean getBuyRemoveAd()
	{
		boolean b = preferences.getBoolean(buyRemoveAdKey, AppPreferences.buyRemoveAd);
		return b;
	}

	/**
	 * Storage is written first and then the field. Because commit's result is not checked, the
	 * field changes even if the write did not succeed; the other setters follow the same pattern.
	 */
	public void setBuyRemoveAd(boolean buyRemoveAd)
	{
		AppPreferences.saveBoolean(appContext, buyRemoveAdKey, buyRemoveAd);
		AppPreferences.buyRemoveAd = buyRemoveAd;
	}

	/**
	 * Returns the stored name or, if none was saved, the current accountName, which starts empty.
	 */
	public String getAccountName()
	{
		String s = preferences.getString(accountNameKey, AppPreferences.accountName);
		return s;
	}
	
	/**
	 * Falls back to true until setAskRate stores a value.
	 */
	public boolean getAskRate()
	{
		boolean b = preferences.getBoolean(askRateKey, AppPreferences.askRate);
		return b;
	}
	public void setAskRate(boolean askRate)
	{
		AppPreferences.saveBoolean(appContext, askRateKey, askRate);
		AppPreferences.askRate = askRate;
	}
	
	
	public boolean getExit()
	{
		boolean b = preferences.getBoolean(exitKey, AppPreferences.exit);
		return b;
	}
	
	/**
	 * Persists the flag and mirrors it, so code reading the exit field sees it without calling
	 * getExit.
	 */
	public void setExit(boolean b)
	{
		AppPreferences.saveBoolean(appContext, exitKey, b);  
		AppPreferences.exit = b;
	}
	
	/**
	 * Falls back to true; this class defines no setter for the indicator.
	 */
	public boolean getIndicator()
	{
		boolean b = preferences.getBoolean(indicatorKey, AppPreferences.indicator);
		return b;
	}
	
	/**
	 * Falls back to true; this class defines no setter for autoStart.
	 */
	public boolean getAutoStart()
	{
		boolean b = preferences.getBoolean(autoStartKey, AppPreferences.autoStart);
		return b;
	}

	
	/**
	 * Falls back to false until setBuyFullApp stores true.
	 */
	public boolean getBuyFullApp()
	{
		boolean b = preferences.getBoolean(buyFullAppKey, AppPreferences.buyFullApp);
		return b;
	}

	public void setBuyFullApp(boolean buyFullApp)
	{
		AppPreferences.saveBoolean(appContext, buyFullAppKey, buyFullApp);
		AppPreferences.buyFullApp = buyFullApp;
	}


	/**
	 * Example: on a fresh install the key is absent, so this returns the field's 1. After
	 * setMainGridSortOrder(3), both the stored value and the field are 3, and this returns 3.
	 */
	public int getMainGridSortOrder()
	{
		int v = preferences.getInt(mainGridSortOrderKey, AppPreferences.mainGridSortOrder);
		return v;
	}
	
	/**
	 * Updates storage and the field together, so readers of mainGridSortOrder see the new order
	 * without reloading.
	 */
	public void setMainGridSortOrder(int mainGridSortOrder)
	{
		AppPreferences.saveInt(appContext, mainGridSortOrderKey, mainGridSortOrder);  
		AppPreferences.mainGridSortOrder = mainGridSortOrder;
	}
	
	public boolean getIncludeSystemApps()
	{
		boolean b = preferences.getBoolean(includeSystemAppsKey, AppPreferences.includeSystemApps);
		return b;
	}
	
	public void setIncludeSystemApps(boolean includeSystemApps)
	{
		AppPreferences.saveBoolean(appContext, includeSystemAppsKey, includeSystemApps);  
		AppPreferences.includeSystemApps = includeSystemApps;
	}
	
	public boolean getIncludeUninstalledApps()
	{
		boolean b = preferences.getBoolean(includeUninstalledAppsKey, AppPreferences.includeUninstalledApps);
		return b;
	}
	
	public void setIncludeUninstalledApps(boolean b)
	{
		AppPreferences.saveBoolean(appContext, includeUninstalledAppsKey, b);  
		AppPreferences.includeUninstalledApps = b;
	}
	
	public boolean getMainUsageGridView()
	{
		boolean b = preferences.getBoolean(mainUsageGridViewKey, AppPreferences.mainUsageGridView);
		return b;
	}
	
	/**
	 * Reads mainUsageQueryRangeIndexKey and falls back to 1.
	 */
	public int getMainUsageQueryRange()
	{
		int v = preferences.getInt(mainUsageQueryRangeIndexKey, AppPreferences.mainUsageQueryRangeIndex);
		return v;
	}
	
	public void setMainUsageQueryRange(int index)
	{
		AppPreferences.saveInt(appContext, mainUsageQueryRangeIndexKey, index);  
		AppPreferences.mainUsageQueryRangeIndex = index;
	}
	
	public boolean getIncludeLauncherApps()
	{
		boolean b = preferences.getBoolean(includeLauncherAppsKey, AppPreferences.includeLauncherApps);
		return b;
	}
	
	public void setIncludeLauncherApps(boolean includeLauncherApps)
	{
		AppPreferences.saveBoolean(appContext, includeLauncherAppsKey, includeLauncherApps);  
		AppPreferences.includeLauncherApps = includeLauncherApps;
	}
	
	/**
	 * Falls back to 1 on a fresh install.
	 */
	public int getDistributionChartIndex()
	{
		int v = preferences.getInt(distributionChartIndexKey, AppPreferences.distributionChartIndex);
		return v;
	}
	
	public void setDistributionChartIndex(int distributionChartIndex)
	{
		AppPreferences.saveInt(appContext, distributionChartIndexKey, distributionChartIndex);  
		AppPreferences.distributionChartIndex = distributionChartIndex;
	}

	
	public boolean getShowStoreIcon()
	{
		boolean b = preferences.getBoolean(showStoreIconKey, AppPreferences.showStoreIcon);
		return b;
	}
	
	public boolean getIncludeGridMe()
	{
		boolean b = preferences.getBoolean(includeGridMeKey, AppPreferences.includeGridMe);
		return b;
	}
	
	public int getDistributionCallChartIndex()
	{
		int v = preferences.getInt(distributionCallChartIndexKey, AppPreferences.distributionCallChartIndex);
		return v;
	}
	
	public void setDistributionCallChartIndex(int index)
	{
		AppPreferences.saveInt(appContext, distributionCallChartIndexKey, index);  
		AppPreferences.distributionCallChartIndex = index;
	}
	
	
	/**
	 * Reads callChartTypeIndexKey and falls back to 0.
	 */
	public int getCallChartType()
	{
		int v = preferences.getInt(callChartTypeIndexKey, AppPreferences.callChartTypeIndex);
		return v;
	}
	
	public void setCallChartType(int chartTypeIndex)
	{
		AppPreferences.saveInt(appContext, callChartTypeIndexKey, chartTypeIndex);  
		AppPreferences.callChartTypeIndex = chartTypeIndex;
	}


	/**
	 * Falls back to 3 on a fresh install.
	 */
	public int getCallQueryRange()
	{
		int v = preferences.getInt(callQueryRangeIndexKey, AppPreferences.callQueryRangeIndex);
		return v;
	}
	
	public void setCallQueryRange(int index)
	{
		AppPreferences.saveInt(appContext, callQueryRangeIndexKey, index);  
		AppPreferences.callQueryRangeIndex = index;
	}
	

	/**
	 * Module getters below all follow one rule: return the stored flag, or the field's current
	 * value when the key is absent.
	 */
	public boolean getModuleAppsGrid()
	{
		boolean b = preferences.getBoolean(moduleAppsGridKey, AppPreferences.moduleAppsGrid);
		return b;
	}
	
	public void setModuleAppsGrid(boolean value)
	{
		AppPreferences.saveBoolean(appContext, moduleAppsGridKey, value);  
		AppPreferences.moduleAppsGrid = value;
	}

	
	public boolean getModuleAppsPieChart()
	{
		boolean b = preferences.getBoolean(moduleAppsPieChartKey, AppPreferences.moduleAppsPieChart);
		return b;
	}
	
	public void setModuleAppsPieChart(boolean value)
	{
		AppPreferences.saveBoolean(appContext, moduleAppsPieChartKey, value);  
		AppPreferences.moduleAppsPieChart = value;
	}

	public boolean getModuleAppsBarChart()
	{
		boolean b = preferences.getBoolean(moduleAppsBarChartKey, AppPreferences.moduleAppsBarChart);
		return b;
	}
	
	public void setModuleAppsBarChart(boolean value)
	{
		AppPreferences.saveBoolean(appContext, moduleAppsBarChartKey, value);  
		AppPreferences.moduleAppsBarChart = value;
	}

	public boolean getModuleAppsHistory()
	{
		boolean b = preferences.getBoolean(moduleAppsHistoryKey, AppPreferences.moduleAppsHistory);
		return b;
	}
	
	public void setModuleAppsHistory(boolean value)
	{
		AppPreferences.saveBoolean(appContext, moduleAppsHistoryKey, value);  
		AppPreferences.moduleAppsHistory = value;
	}

	public boolean getModuleCallChart()
	{
		boolean b = preferences.getBoolean(moduleCallChartKey, AppPreferences.moduleCallChart);
		return b;
	}
	
	public void setModuleCallChart(boolean value)
	{
		AppPreferences.saveBoolean(appContext, moduleCallChartKey, value);  
		AppPreferences.moduleCallChart = value;
	}


	public int getLastViewPageNum()
	{
		int v = preferences.getInt(lastViewPageNumKey, AppPreferences.lastViewPageNum);
		return v;
	}
	
	/**
	 * Each call commits to disk, so saving on every page change writes each time.
	 */
	public void setLastViewPageNum(int value)
	{
		AppPreferences.saveInt(appContext, lastViewPageNumKey, value);  
		AppPreferences.lastViewPageNum = value;
	}
	
	
	public boolean getModuleAppTraffic()
	{
		boolean b = preferences.getBoolean(moduleAppTrafficKey, AppPreferences.moduleAppTraffic);
		return b;
	}
	
	public void setModuleAppTraffic(boolean moduleAppTraffic)
	{
		AppPreferences.saveBoolean(appContext, moduleAppTrafficKey, moduleAppTraffic);  
		AppPreferences.moduleAppTraffic = moduleAppTraffic;
	}

	public String getPreferSubscriberId()
	{
		String s = preferences.getString(preferSubscriberIdKey, AppPreferences.preferSubscriberId);
		return s;
	}
	
	public void setPreferSubscriberId(String s)
	{
		AppPreferences.saveString(appContext, preferSubscriberIdKey, s);  
		AppPreferences.preferSubscriberId = s;
	}
	
	public String getMobileSubscriberIdList()
	{
		String s = preferences.getString(mobileSubscriberIdListKey, AppPreferences.mobileSubscriberIdList);
		return s;
	}
	
	/**
	 * Replaces the whole stored list string; there is no append.
	 */
	public void setMobileSubscriberIdList(String s)
	{
		AppPreferences.saveString(appContext, mobileSubscriberIdListKey, s);  
		AppPreferences.mobileSubscriberIdList = s;
	}
	
	public int getTrafficTypeIndex()
	{
		int v = preferences.getInt(trafficTypeIndexKey, AppPreferences.trafficTypeIndex);
		return v;
	}
	
	public void setTrafficTypeIndex(int value)
	{
		AppPreferences.saveInt(appContext, trafficTypeIndexKey, value);  
		AppPreferences.trafficTypeIndex = value;
	}

	
	public int getTrafficSortIndex()
	{
		int v = preferences.getInt(trafficSortIndexKey, AppPreferences.trafficSortIndex);
		return v;
	}
	
	public void setTrafficSortIndex(int value)
	{
		AppPreferences.saveInt(appContext, trafficSortIndexKey, value);  
		AppPreferences.trafficSortIndex = value;
	}
	
	
	public int getTrafficTimeRangeIndex()
	{
		int v = preferences.getInt(trafficTimeRangeIndexKey, AppPreferences.trafficTimeRangeIndex);
		return v;
	}
	
	public void setTrafficTimeRangeIndex(int value)
	{
		AppPreferences.saveInt(appContext, trafficTimeRangeIndexKey, value);  
		AppPreferences.trafficTimeRangeIndex = value;
	}

	
	public String getHideList()
	{
		String s = preferences.getString(hideListKey, AppPreferences.hideList);
		return s;
	}
	
	/**
	 * Replaces the whole hide list; callers must pass the complete new string.
	 */
	public void setHideList(String s)
	{
		AppPreferences.saveString(appContext, hideListKey, s);  
		AppPreferences.hideList = s;
	}
	
	public String getHistoryIgnorePackageFilter()
	{
		String s = preferences.getString(historyIgnorePackageFilterKey, AppPreferences.historyIgnorePackageFilter);
		return s;
	}
	
	public void setHistoryIgnorePackageFilter(String s)
	{
		AppPreferences.saveString(appContext, historyIgnorePackageFilterKey, s);  
		AppPreferences.historyIgnorePackageFilter = s;
	}
	
	
	public boolean getModuleCallLog()
	{
		boolean b = preferences.getBoolean(moduleCallLogKey, AppPreferences.moduleCallLog);
		return b;
	}
	
	public void setModuleCallLog(boolean b)
	{
		AppPreferences.saveBoolean(appContext, moduleCallLogKey, b);  
		AppPreferences.moduleCallLog = b;
	}


	public int getCallLogFilterIndex()
	{
		int v = preferences.getInt(callLogFilterIndexKey, AppPreferences.callLogFilterIndex);
		return v;
	}
	
	public void setCallLogFilterIndex(int index)
	{
		AppPreferences.saveInt(appContext, callLogFilterIndexKey, index);  
		AppPreferences.callLogFilterIndex = index;
	}
	
	
	/**
	 * Uses its own key, separate from chartDistributionModeIndexKey, so the two distribution modes
	 * are saved independently.
	 */
	public int getCallLogChartDistributionModeIndex()
	{
		int v = preferences.getInt(callLogChartDistributionModeIndexKey, AppPreferences.callLogChartDistributionModeIndex);
		return v;
	}
	
	public void setCallLogChartDistributionModeIndex(int index)
	{
		AppPreferences.saveInt(appContext, callLogChartDistributionModeIndexKey, index);  
		AppPreferences.callLogChartDistributionModeIndex = index;
	}	
	
	/**
	 * Reads chartDistributionModeIndexKey and falls back to 0, independent of the call-log mode.
	 */
	public int getChartDistributionModeIndex()
	{
		int v = preferences.getInt(chartDistributionModeIndexKey, AppPreferences.chartDistributionModeIndex);
		return v;
	}
	
	public void setChartDistributionModeIndex(int index)
	{
		AppPreferences.saveInt(appContext, chartDistributionModeIndexKey, index);
		AppPreferences.chartDistributionModeIndex = index;
	}
	
	/**
	 * Falls back to false; this class has no setter for this flag or the two that follow.
	 */
	public boolean getWidgetAdded()
	{
		boolean b = preferences.getBoolean(widgetAddedKey, AppPreferences.widgetAdded);
		return b;
	}
	
	public boolean getCompactWidget()
	{
		boolean b = preferences.getBoolean(compactWidgetKey, AppPreferences.compactWidget);
		return b;
	}
	
	public boolean getHideCenterTitle()
	{
		boolean b = preferences.getBoolean(hideCenterTitleKey, AppPreferences.hideCenterTitle);
		return b;
	}
	
	public boolean getModuleStorage()
	{
		boolean b = preferences.getBoolean(moduleStorageKey, AppPreferences.moduleStorage);
		return b;
	}
	
	public void setModuleStorage(boolean b)
	{
		AppPreferences.saveBoolean(appContext, moduleStorageKey, b);  
		AppPreferences.moduleStorage = b;
	}
	
	
	/**
	 * Falls back to 0 until setHistoryModeNum stores a value.
	 */
	public int getHistoryModeNum()
	{
		int v = preferences.getInt(historyModeNumKey, AppPreferences.historyModeNum);
		return v;
	}
	
	public void setHistoryModeNum(int value)
	{
		AppPreferences.saveInt(appContext, historyModeNumKey, value);  
		AppPreferences.historyModeNum = value;
	}
	

	/**
	 * Falls back to false, the only module switch with that default.
	 */
	public boolean getModuleInstall()
	{
		boolean b = preferences.getBoolean(moduleInstallKey, AppPreferences.moduleInstall);
		return b;
	}
	
	
	public int getStorageModeIndex()
	{
		int v = preferences.getInt(storageModeIndexKey, AppPreferences.storageModeIndex);
		return v;
	}
	
	public void setStorageModeIndex(int value)
	{
		AppPreferences.saveInt(appContext, storageModeIndexKey, value);  
		AppPreferences.storageModeIndex = value;
	}	
	
	/**
	 * Reads the key held in askUpgradeKey and falls back to the askUpgrade field, true at start.
	 */
	public boolean getAskUpgrade()
	{
		boolean b = preferences.getBoolean(askUpgradeKey, AppPreferences.askUpgrade);
		return b;
	}

	public void setAskUpgrade(boolean askUpgrade)
	{
		AppPreferences.saveBoolean(appContext, askUpgradeKey, askUpgrade);
		AppPreferences.askUpgrade = askUpgrade;
	}	
	
	
	/**
	 * Uses getLong to match saveLong; reading this key with getInt would throw ClassCastException.
	 */
	public long getLastTimeOpenStore()
	{
		long l = preferences.getLong(lastTimeOpenStoreKey, AppPreferences.lastTimeOpenStore);
		return l;
	}

	/**
	 * Stores whatever long it is given; this class neither supplies a clock value nor checks the
	 * range.
	 */
	public void setLastTimeOpenStore(long lastTimeOpenStore)
	{
		AppPreferences.saveLong(appContext, lastTimeOpenStoreKey, lastTimeOpenStore);
		AppPreferences.lastTimeOpenStore = lastTimeOpenStore;
	}	

	
	/**
	 * Falls back to true until setModulePermission stores a value.
	 */
	public boolean getModulePermission()
	{
		boolean b = preferences.getBoolean(modulePermissionKey, AppPreferences.modulePermission);
		return b;
	}

	public void setModulePermission(boolean modulePermission)
	{
		AppPreferences.saveBoolean(appContext, modulePermissionKey, modulePermission);
		AppPreferences.modulePermission = modulePermission;
	}

}
