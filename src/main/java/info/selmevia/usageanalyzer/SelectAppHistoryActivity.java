/*
 * Lets the user tick apps whose packages are stored as the history ignore filter in
 * AppPreferences. onCreate runs setupViews first, which saves the PackageManager and finds the
 * list view, then loadApps, which depends on both. loadApps lists home-screen apps, then launcher
 * apps, then all other installed packages, each package once, and initialises the checked array
 * from the stored filter at matching indexes. HistoryAppListAdapter binds rows to checked, and the
 * save button writes the ticked packages back as a semicolon-terminated string before finishing.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SelectAppHistoryActivity extends AppCompatActivity {

	private ListView listView;
	private TextView emptyView;
	/**
	 * Static and therefore shared across instances; set in setupViews and read in loadApps.
	 */
	private static PackageManager packageManager;
	
	
	
	private Context context = this;
	private FloatingActionButton fabSave;
	/**
	 * True only while getView sets a checkbox from code, so the listener ignores that change and
	 * only real taps update checked.
	 */
	private boolean ignoreCheckEvents = false;
	/**
	 * Semicolon-terminated list produced by saveSelection and stored by persistSelection.
	 */
	private String selectedPackages = "";
	/**
	 * Tracks packages already added to appList so an app found by several queries is listed once.
	 */
	private Hashtable<String,Boolean> seenPackages = new Hashtable<String,Boolean>();
	public ArrayList<ApplicationInfo> candidateApps = null;
	public ArrayList<ApplicationInfo> extraApps = null;
	private ArrayList<ApplicationInfo> appList = null;
	private ArrayAdapter<ApplicationInfo> adapter = null;
	/**
	 * Parallel to appList, one flag per index; static, so each new loadApps replaces the array for
	 * all instances.
	 */
	private static boolean[] checked;
	/**
	 * Index where apps found by neither the home nor the launcher query begin; getView shows the
	 * others heading on that row.
	 */
	private int othersPosition = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stays the result unless changed later; the save path here does not set a different one.
		setResult(Activity.RESULT_CANCELED);
		
		AppUtils.setupActivity(context, this);
		
        // setupViews must run first: loadApps reads packageManager and sets the adapter on
        // listView.
        setupViews();
        loadApps();
	}
	
    private void loadApps() {
        Intent launcherSearch = new Intent(Intent.ACTION_MAIN, null);
        launcherSearch.addCategory(Intent.CATEGORY_LAUNCHER);
        
        Intent homeSearch = new Intent(Intent.ACTION_MAIN, null);
        homeSearch.addCategory(Intent.CATEGORY_HOME);
               
        
        // Home-category apps are queried so they can be placed at the top, before launcher apps.
        List<ResolveInfo> homeApplications = packageManager.queryIntentActivities(homeSearch, 0);
        List<ResolveInfo> launcherApplications = packageManager.queryIntentActivities(launcherSearch, 0);
  
        List<ApplicationInfo> allApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        
        

        appList = new ArrayList<ApplicationInfo>();
        for (ResolveInfo resolveInfo : homeApplications) {
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                if (!seenPackages.containsKey(packageName)) {
                    appList.add(resolveInfo.activityInfo.applicationInfo);
                    seenPackages.put(packageName, true);
                }
            }        
        }	
        
        
        for (ResolveInfo resolveInfo : launcherApplications) {
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                if (!seenPackages.containsKey(packageName)) {
                    appList.add(resolveInfo.activityInfo.applicationInfo);
                    seenPackages.put(packageName, true);
                }
            }        
        }
        
        // Size after the first two groups; for example 5 home or launcher packages make
        // othersPosition 5, so the others heading sits on row 5.
        othersPosition = appList.size();
        if (othersPosition<0)
        {
        	othersPosition = 0;
        }
        

        // now, add all other apps which are not in both homeApplications or launcherApplications
        for (ApplicationInfo application : allApplications) {
            String packageName = application.packageName;
            if (!seenPackages.containsKey(packageName)) {
                appList.add(application);
                seenPackages.put(packageName, true);
            }        
        }

        seenPackages.containsKey("com.android.launcher");
        
        // Seeds an empty filter through AppPreferences when none is loaded yet, before matching
        // below.
        if (AppPreferences.historyIgnorePackageFilter == null)
        {
        	AppPreferences.getInstance(context).setHistoryIgnorePackageFilter("");
        }
        // Example: stored filter "a.b;c.d;" and c.d at index 7 gives a search for ";c.d;" in
        // ";a.b;c.d;", which matches, so checked[7] starts true.
        checked = new boolean[appList.size()];
        for (int i = 0; i != checked.length; i++) {

        	String packageName = appList.get(i).packageName;
        	// Matching ";name;" in ";" + the list rather than the bare name keeps "com.a" from
        	// matching a stored "com.ab;" or "org.com.a;".
        	if ( (";" + AppPreferences.historyIgnorePackageFilter).contains(";" + packageName + ";") )
        	{
        		checked[i] = true;
        	}
        	else
        	{
        		checked[i] = false;
        	}
        }

        // Built over appList, so row positions are the same indexes used in appList and checked.
        adapter = new HistoryAppListAdapter(this, R.layout.select_app_list_item_history, appList );
        listView.setAdapter(adapter);
   
    }

    private void setupViews() {
    	 packageManager = getPackageManager();
         setContentView(R.layout.activity_select_app);
         this.setTitle(getString(R.string.exclusion_list_history));
         
         listView = (ListView) findViewById(R.id.lvMain);
         emptyView = (TextView) findViewById(R.id.emptyView);

        
        listView.setEmptyView(emptyView);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        
        View footerView = inflater.inflate(R.layout.dummy_footer_medium, null);
        // Non-selectable footer (last argument false) placed after all app rows, so it does not
        // move their positions.
        listView.addFooterView(footerView, null, false);	
        
        
        fabSave = (FloatingActionButton)findViewById(R.id.fabSave);
		// Saves, detaches the adapter and finishes without setting a new result, so the caller
		// still receives the RESULT_CANCELED set in onCreate.
		fabSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				saveSelection();
				clearAdapter();
				finish();
			}
		});
    }
    /**
     * Joins the packages of ticked rows in appList order, each followed by ";"; ticks on rows 1
     * and 3 holding p.q and r.s give "p.q;r.s;", and no ticks give an empty string that empties
     * the filter.
     */
    protected void saveSelection() {
		StringBuffer sb = new StringBuffer();
        // When appList was never built, nothing is stored and the existing filter stays.
        if (appList != null) 
        {
        	for (int i = 0; i != checked.length; i++) {

        		if (checked[i]) 
        		{
        			sb.append(appList.get(i).packageName + ";");
        		}

        	}	

        	this.selectedPackages = sb.toString();
        	persistSelection();
        }
	}
    /**
     * Converts a null selection to an empty string so setHistoryIgnorePackageFilter never receives
     * null.
     */
    private void persistSelection() {
    	if (this.selectedPackages == null)
    	{
    		selectedPackages = "";
    	}
    	
    	AppPreferences.getInstance(context).setHistoryIgnorePackageFilter(this.selectedPackages);

		
	}

	/**
	 * Detaches the adapter and drops the candidate lists; appList and checked stay in place.
	 */
	public void clearAdapter() {
		if (this.listView != null)
		{
			listView.setAdapter(null);
		}
		
		this.candidateApps = null;
		this.extraApps = null;
		
		this.adapter = null;
		
		System.gc();

	}
	
    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    
    /**
     * Binds each row to one app: icon, label, optional group heading and a checkbox backed by
     * checked at the same position.
     */
    class HistoryAppListAdapter extends ArrayAdapter<ApplicationInfo> {
		private final ArrayList<ApplicationInfo> items;
		
		Context context;
		int layoutRes;

		public HistoryAppListAdapter(Context context, int resource,
				ArrayList<ApplicationInfo> items) {
			super(context, resource, items);
			this.items = items;
			this.context = context;
			this.layoutRes = resource;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryAppViewHolder holder = null;
						
			// View holder pattern: fresh rows get a holder in their tag, recycled rows reuse
			// theirs, so the code below must reset every field.
			if (convertView == null) {
				convertView = View.inflate(getContext(), layoutRes, null);
				holder = new HistoryAppViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (HistoryAppViewHolder) convertView.getTag();
			}

			try
			{
				final String packageName = this.items.get(position).packageName;
				// Stored before any async load starts so an older task still running for this
				// recycled row can detect the mismatch.
				holder.packageName = packageName;
				// Placeholder text and icon until the real label and icon arrive.
				holder.label.setText("...");
				holder.icon.setImageResource(R.drawable.ic_other_apps_large);
				holder.icon.setVisibility(View.VISIBLE);

				// With no package name the default icon is shown and the label stays "...".
				if (holder.packageName == null || holder.packageName.equals("")) 
				{	
					holder.icon.setImageResource(R.drawable.ic_default_app_icon);

				} 
				else
				{

					// Cached icon: the row is completed synchronously on the UI thread.
					if ( MainActivity.iconCache.get(packageName) != null)
					{
						Drawable icon = MainActivity.iconCache.get(packageName);
						holder.icon.setImageDrawable(icon);


						String label = AppUtils.getAppLabel(context, packageName);
						holder.label.setText(label);
					}
					else
					{
						try
						{
							// Uncached icon: lookup runs on the thread pool, letting many rows
							// load at once, and the result is applied on the UI thread.
							new AsyncTask<HistoryAppViewHolder, Void, Void>() {
								public String label = "";
								public Drawable icon = null;
								public String packageName = "";
								HistoryAppViewHolder holder = null;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
								}

								@Override
								protected Void doInBackground(HistoryAppViewHolder... params) {
									return loadIcon(params);
								}

								@Override
								protected void onPostExecute(Void result) 
								{
									applyIcon(result);
								}

								protected Void loadIcon(HistoryAppViewHolder... params) 
								{
									try {
										// While the activity is finishing, nothing is loaded and
										// holder stays null, so applyIcon leaves the row alone.
										if ( SelectAppHistoryActivity.this != null && !SelectAppHistoryActivity.this.isFinishing() )
										{

											// Remembers which package the row showed when loading
											// began, for the comparison in applyIcon.
											this.holder = params[0];
											this.packageName = this.holder.packageName;
											this.label = packageName;
											this.label = AppUtils.getAppLabel(context, packageName);

											if ( MainActivity.iconCache.get(packageName) != null)
											{
												this.icon = MainActivity.iconCache.get(packageName);
											}
											else
											{
												this.icon = AppUtils.getAppIcon(context, packageName);
												if (this.icon != null) 
												{
													// Only found icons enter the shared cache; a package
													// with none is looked up again on every bind.
													MainActivity.iconCache.put(packageName, this.icon);
												}
											}

										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}

									return null;
								}

								protected void applyIcon(Void result) 
								{
									super.onPostExecute(result);
									// the row may have been recycled for another package meanwhile
									if ( this.holder != null)
									{
										if (this.holder.packageName.equals(packageName))
										{
											if (this.icon != null) {
												holder.icon.setImageDrawable(this.icon);
												holder.icon.setVisibility(View.VISIBLE);
											} else {
												holder.icon.setImageResource(R.drawable.ic_other_apps_large);
												holder.icon.setVisibility(View.VISIBLE);
											}		

											holder.label.setText(this.label);
										}
									}

								}

							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				}
				
				
				// Row 0 shows the first heading and othersPosition the second; if othersPosition
				// is 0, the first branch takes precedence and only one heading appears.
				if ( position == 0)
				{
					holder.groupLabel.setText(this.context.getString(R.string.installed_apps));
					holder.groupLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					if ( position == othersPosition)
					{
						holder.groupLabel.setText(this.context.getString(R.string.others));
						holder.groupLabel.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.groupLabel.setVisibility(View.GONE);
					}
				}
				
				
				CheckBox checkBox = holder.checkBox;
				
				// keep the recycled row's old listener from firing while binding
				ignoreCheckEvents = true;
				checkBox.setChecked(checked[position]);
				ignoreCheckEvents = false;
				
				// Set on every bind, replacing the recycled row's listener and capturing this
				// position, so a tap writes the flag of the app now displayed.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if ( ignoreCheckEvents == false)
						{
							Log.d("usageAnalyzer", "CHECKED: " + position);
							checked[position] = isChecked;	
						}
					}
				});

			}
			catch (Exception e){
			}
			
			return convertView;
		}

		/**
		 * Returns only the app count; the list view accounts for the footer separately.
		 */
		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			} else {
				return items.size();
			}
		}

	}
    
	/**
	 * Holds the row's child views so lookups by id happen once per inflated row.
	 */
	static class HistoryAppViewHolder {
        public ImageView icon;
        public TextView groupLabel;
        public TextView label;
		public CheckBox checkBox;
		
		/**
		 * Package currently bound to the row; rewritten on each bind and checked by the icon task.
		 */
		public String packageName = "";

        public HistoryAppViewHolder(View base) {
            label = (TextView) base.findViewById(R.id.text);
            groupLabel = (TextView) base.findViewById(R.id.tvGroupName);
            icon = (ImageView) base.findViewById(R.id.image);
            checkBox = (CheckBox)base.findViewById(R.id.cbHide);
        }
    }

    
    
    
}
