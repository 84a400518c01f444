/*
 * Shows device storage as one list: summary rows for internal and, when present, separate external
 * space, followed by each installed app sorted by APK file size, largest first. loadStorageList
 * fills the shared static storageList with the summary rows. startLoadTask then runs loadAppList
 * off the UI thread and swaps in a new list with the summary rows in front. StorageAdapter reads
 * storageList on every call, so replacing the reference is enough for the view to pick up new
 * rows. Menu visibility drives loading: nothing loads until the fragment is visible and has a
 * context.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chaoji.useing.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class StorageFragment extends Fragment {
	/**
	 * Each load goes through the static loadTask and the static storageList, so they are shared by
	 * every instance of this fragment.
	 */
	public static int position = 0;
	/**
	 * Set in onPreExecute and cleared when the task ends or fails; while it is true, startLoadTask
	 * starts no second load.
	 */
	private boolean loading = false;
	public static int iconRes = R.drawable.ic_storage;
	public static int titleRes = R.string.storage;
	private Context context;

	private TextView loadingView;
	private TextView emptyView;
	private boolean visible = false;
	private Toolbar toolbar;
	private View headerView;

	private ListView listView;
	private View rootView;

	private StorageAdapter adapter;

	/**
	 * Kept static so a new call to startLoadTask can cancel a load still running from an earlier
	 * call before it starts its own.
	 */
	private static AsyncTask<Integer, Void, Void> loadTask;
	public static List<StorageItem> storageList = new ArrayList<StorageItem>();

	private static Hashtable<String, AppInfo> appCache = new Hashtable<String, AppInfo>();
	private static Hashtable<String, AppInfo> mediaCache = new Hashtable<String, AppInfo>();

	private PackageManager packageManager;

	private Menu menu;
	/**
	 * Largest APK length seen so far, used as the 100% mark for row progress bars; it only grows
	 * and is never reset between loads.
	 */
	private long maxSize = -999;
	private long totalSize = 0;

	public static StorageFragment newInstance() {
		StorageFragment fragment = new StorageFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initArguments();
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);

		this.visible = visible;
		
		if (context != null) {
			if (this.visible) {
				// load app list;
				if (storageList == null) {
					loadStorageList();
					
					startLoadTask();
				} else if (storageList.size() == 0 || storageList.size() == 2
						|| storageList.size() == 4
						|| storageList.size() == 6) {
					Log.d("usageAnalyzer", "***  menuVisible - storageList: "
							+ storageList.size());
					// A size of 0 means the summary rows are gone, so they are rebuilt before
					// loading; otherwise the existing summary rows are reused.
					if (storageList.size() == 0)
						loadStorageList();

					startLoadTask();
				}

			} else {
				if (storageList != null && loadingView != null) {
					if (storageList.size() == 2
							|| storageList.size() == 4
							|| storageList.size() == 6)
						loadingView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		prepareContext();

		rootView = inflater.inflate(R.layout.fragment_storage, container, false);
		
		headerView = inflater.inflate(R.layout.storage_list_row_header, null);

		setupViews();

		return rootView;
	}

	private void setupViews() {
		initViews();
	}

	/**
	 * The header view must already be inflated in onCreateView, because the toolbar lives inside
	 * it and not in rootView.
	 */
	private void initViews() {
		loadingView = (TextView) rootView.findViewById(R.id.tvLoading);
		emptyView = (TextView) rootView.findViewById(R.id.emptyView);
		listView = (ListView) rootView.findViewById(R.id.lvStorage);
		
		toolbar = (Toolbar) headerView.findViewById(R.id.toolbar);
		toolbar.setTitle(context.getString(R.string.action_storage_apps));
	
		// Clearing before inflating keeps menu items from being added twice when the view is
		// created again.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.storage_menu);
		menu = toolbar.getMenu();
		
		updateMenuChecks(menu);
    	
    	toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
  		      @Override
  		      public boolean onMenuItemClick(MenuItem menuItem) {
  		         
  		    	  // Only the stored mode index changes here; MainActivity's helper refresh is what
  		    	  // switches the visible content, and updateMenuChecks then moves the check mark.
  		    	  if (menuItem.getItemId() == R.id.action_storage_apps) {
  		    		  AppPreferences.getInstance(context).setStorageModeIndex(0);
  		    	  } else if (menuItem.getItemId() == R.id.action_storage_media) {
  		    		  AppPreferences.getInstance(context).setStorageModeIndex(1);
  		    	  }
  		    	  
  		    	  
  		    	if (getActivity() != null && ((MainActivity) getActivity()).mainHelper != null)
  		    		((MainActivity) getActivity()).mainHelper.refresh();
  		    	
  		    	updateMenuChecks(menu);
  		    	
  		         return false;
  		      }
  		});

		listView.setEmptyView(emptyView);
		listView.addHeaderView(headerView);

		LayoutInflater minflater = LayoutInflater.from(context);
		View myFooterView = minflater.inflate(R.layout.dummy_footer, null);
		listView.addFooterView(myFooterView, null, false);

		{
			// The summary rows must be in storageList before startLoadTask, because loadAppList
			// puts the current storageList in front of the sorted app rows.
			loadStorageList();
			long ms1 = System.currentTimeMillis();
			startLoadTask();
			long ms2 = System.currentTimeMillis();
			Log.d("usageAnalyzer", "*** storage load time: " + (ms2 - ms1) + "");
		}

		adapter = new StorageAdapter(context, R.layout.storage_list_row);

		listView.setAdapter(adapter);

		setupItemClick();
	}

	/**
	 * Reads the static AppPreferences.storageModeIndex, so the check mark follows the stored mode
	 * and not the item just tapped; any index other than 0 or 1 checks nothing.
	 */
	private void updateMenuChecks(Menu menu) {
		try {
		    	  if (menu != null) {
					MenuItem actionStorageApps = menu.findItem(R.id.action_storage_apps);
					MenuItem actionStorageMedia = menu.findItem(R.id.action_storage_media);
					
					if (AppPreferences.storageModeIndex == 0) {
						if (actionStorageApps != null)
							actionStorageApps.setChecked(true);
					} else if (AppPreferences.storageModeIndex == 1) {
						if (actionStorageMedia != null)
							actionStorageMedia.setChecked(true);
					}
		    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int moved_position, long id) {

				if (context != null) {
					try {
						// ListView positions count the header view, so it is subtracted to index
						// storageList; the footer is added as not selectable.
						int position = moved_position
								- listView.getHeaderViewsCount();

						String pkg = storageList.get(position).packageName;
						// Rows with an empty package name are summary rows and open nothing.
						if (pkg.equals(""))
							return;

						StorageItem ai = storageList.get(position);

						if (!AppUtils.isPackageInstalled(pkg, context)) {
							Toast.makeText(context,
									context.getString(R.string.app_uninstalled),
									Toast.LENGTH_SHORT).show();

							return;
						}

						openAppSummary(context, ai, false,
								new ArrayList<StorageItem>());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

		});
	}

	/**
	 * Starts AppSummaryStorageActivity with the package name as the "packageName" extra. It
	 * returns without starting anything when the context or item is null, or when no AppInfo can
	 * be loaded for the package.
	 */
	public static void openAppSummary(Context context, StorageItem storageItem,
			boolean showToolbar, ArrayList<StorageItem> storageItemList) {
		if (context == null || storageItem == null)
			return;

		AppUtils.getPackagePermissionDetails(context, storageItem.packageName);

		AppInfo app = AppUtils.getAppInfoWithIcon(context, storageItem.packageName);
		AppUtils.findApplicationInfo(context, storageItem.packageName);

		if (app == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setClass(context, AppSummaryStorageActivity.class);
		intent.putExtra("packageName", storageItem.packageName);
		
		context.startActivity(intent);
	}

	/**
	 * Clears and refills storageList with two internal-storage rows, plus two external rows only
	 * when external storage is mounted and AppUtils reports it is not the same size as internal.
	 * So the list has 2 or 4 rows, and any app rows from an earlier load are dropped.
	 */
	private void loadStorageList() {
		if (storageList == null)
			storageList = new ArrayList<StorageItem>();

		storageList.clear();

		StorageItem internalTotal = new StorageItem();
		internalTotal.name = context.getString(R.string.internal_memory_total);
		internalTotal.description = AppUtils.getDataTotalSpace();
		// Sizes descend from Long.MAX_VALUE, one step per summary row.
		internalTotal.size = Long.MAX_VALUE;

		StorageItem internalFree = new StorageItem();
		internalFree.name = context.getString(R.string.internal_memory_free);
		internalFree.description = (AppUtils.getDataAvailableSpace() + " / " + AppUtils
				.getDataAvailablePercent());
		internalFree.size = Long.MAX_VALUE - 1;

		StorageItem externalTotal = new StorageItem();
		externalTotal.name = context.getString(R.string.external_memory_total);
		externalTotal.description = AppUtils.getExternalTotalSpace();
		externalTotal.size = Long.MAX_VALUE - 2;

		StorageItem externalFree = new StorageItem();
		externalFree.name = context.getString(R.string.external_memory_free);
		externalFree.description = AppUtils.getExternalAvailableSpace()
				+ " / "
				+ AppUtils.getExternalAvailablePercent();
		externalFree.size = Long.MAX_VALUE - 3;

		storageList.add(internalTotal);
		storageList.add(internalFree);

		if (AppUtils.isExternalStorageMounted() && !AppUtils.isSameStorageSize()) {
			storageList.add(externalTotal);
			storageList.add(externalFree);
		}

	}

	private void startLoadTask() {
		if (this.context == null)
			return;
		
		if (this.visible == false)
			return;
		
		
		
		if (loading) {
			return;
		}

		try {

			// A running load from an earlier call is cancelled, so only the newest task delivers
			// its result.
			if (loadTask != null && !loadTask.isCancelled())
				loadTask.cancel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			loadTask = new AsyncTask<Integer, Void, Void>() {
				public ArrayList<StorageItem> result;

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);

					try {
						// Replacing the reference is enough, because StorageAdapter's getCount and
						// getView read storageList directly instead of the list passed to its
						// constructor.
						if (result != null)
							storageList = result;

						if (adapter != null)
							adapter.notifyDataSetChanged();

						loadingView.setVisibility(View.GONE);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						loading = false;
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					loading = true;

					if (context != null) {
						if (packageManager == null)
							packageManager = context.getPackageManager();

						// Queries the installed apps here only to show their count in the loading
						// label.
						List<ApplicationInfo> packages = packageManager
								.getInstalledApplications(
										PackageManager.GET_META_DATA);

						loadingView.setText(context.getString(
								R.string.loading_x_apps_info, packages.size()));
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					loading = false;

					try {
						if (result != null)
							storageList = result;

						if (adapter != null)
							adapter.notifyDataSetChanged();

						loadingView.setVisibility(View.GONE);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				protected Void doInBackground(Integer... longs) {

					try {
						Log.d("usageAnalyzer", "*** delayAppStorageListLoad...");
						result = loadAppList();

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						loading = false;
					}
					return null;
				}

			}.execute(1);
		} catch (Exception e) {
			e.printStackTrace();
			loading = false;
		}

	}

	public void refresh() {

	}

	/**
	 * Returns null without a context and an empty list when the fragment is not visible. Otherwise
	 * it builds one row per installed app, sized by the length of its publicSourceDir file, sorts
	 * the rows by size in descending order, and then puts the current storageList rows in front.
	 * An empty result still replaces storageList in onPostExecute, and a size of 0 makes the next
	 * setMenuVisibility(true) rebuild and reload.
	 */
	public ArrayList<StorageItem> loadAppList() {
		if (this.context == null)
			return null;

		if (packageManager == null)
			packageManager = context.getPackageManager();

		ArrayList<StorageItem> list = new ArrayList<StorageItem>();

		if (this.visible) {

			List<ApplicationInfo> packages = packageManager
					.getInstalledApplications(
							PackageManager.GET_META_DATA);
			totalSize = 0;
			for (ApplicationInfo packageInfo : packages) {

				File file = new File(packageInfo.publicSourceDir);
				// File.length() gives 0 for a path that cannot be read, so such an app gets a
				// zero-size row.
				long length = file.length();

				StorageItem si = new StorageItem();
				si.packageName = packageInfo.packageName;
				si.subText = "";
				si.valueText = "-";
				si.sizeText = AppUtils.formatBytes(length, 2);
				si.size = length;
				si.displaySize = AppUtils.formatBytes(length, 2);

				if (si.size > maxSize)
					maxSize = si.size;
				
				totalSize += si.size;

				list.add(si);
			}

			try {
				if (list.size() > 0)
					Collections.sort(list, new Comparator<StorageItem>() {

						@Override
						public int compare(StorageItem bi1, StorageItem bi2) {
							return compareSize(bi1, bi2);
						}

						public int compareSize(StorageItem bi1, StorageItem bi2) {

							// Reversed comparison: larger sizes come first, e.g. 30 MB before 12
							// MB.
							if (bi1.size < bi2.size)
								return 1;
							else if (bi1.size > bi2.size)
								return -1;
							else
								return 0;
						}
					});
			} catch (Exception e) {
				e.printStackTrace();
			}

			list.addAll(0, storageList);
		}

		return list;
	}

	/**
	 * Backed by the static storageList instead of its own copy, so getCount and getView always
	 * show whatever list the latest load assigned.
	 */
	class StorageAdapter extends ArrayAdapter<StorageItem> {

		int layoutRes;
		Context context;

		public StorageAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId, storageList);
			this.context = context;
			this.layoutRes = textViewResourceId;
		}

		@Override
		public int getCount() {
			if (storageList == null)
				return 0;
			else
				return storageList.size();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			RowViewHolder holder = null;
			if (v == null) {
				v = View.inflate(getContext(), layoutRes, null);
				holder = new RowViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (RowViewHolder) v.getTag();
			}

			StorageItem info = storageList.get(position);
			holder.packageName = info.packageName;

			// Negative sizes are clamped to 0 before the progress bar is computed.
			if (info.size < 0)
				info.size = 0;
			
			if (info.packageName.equals("")) {
				holder.nameView.setText(info.name);
				holder.descriptionView.setText(info.description);
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.ic_storage);
				holder.icon.setColorFilter(Color.GRAY);

				holder.progressBar.setVisibility(View.GONE);
			} else {
				// Scales the row against the largest app, e.g. 5 MB with maxSize 20 MB gives 25;
				// the 180-degree rotation flips the bar's direction.
				int progress = (maxSize != 0) ? (int) (((double) info.size / (double) maxSize) * 100) : 0;
				
				holder.progressBar.setProgress(progress);
				holder.progressBar.setRotation(180.0f);

				holder.progressBar.setVisibility(View.VISIBLE);

				holder.icon.setColorFilter(null);
				

				if (info.name.equals("")) {
					holder.nameView.setText(info.packageName);
				} else {
					holder.nameView.setText(info.name);
				}

				holder.descriptionView.setText(info.displaySize);

				// The icon stays invisible and keeps its space until the background lookup sets
				// it.
				holder.icon.setVisibility(View.INVISIBLE);

				if (holder.packageName != null
						&& !holder.packageName.equals("")) {
					try {

						new AsyncTask<RowViewHolder, Void, Void>() {
							public Drawable icon = null;
							public AppInfo appInfo = null;
							public String pkg = "";
							RowViewHolder holder = null;

							@Override
							protected void onPostExecute(Void aVoid) {
								super.onPostExecute(aVoid);

								if (holder != null) {
									// The holder may have been reused for another row while the
									// lookup ran; the result is applied only if the holder still
									// shows the same package.
									if (appInfo != null
											&& holder.packageName
													.equals(appInfo.packageName)) {
										if (appInfo.label.equals("")) {
											holder.nameView
													.setText(appInfo.packageName);
										} else {
											holder.nameView
													.setText(appInfo.label);
										}

										if (icon == null) {
											holder.icon.setVisibility(View.INVISIBLE);
										} else {
											holder.icon.setImageDrawable(icon);
											holder.icon.setVisibility(View.VISIBLE);
										}
									}
								}

							}

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
							}

							@Override
							protected Void doInBackground(RowViewHolder... arrayHolder) {
								try {
									if (getActivity() == null)
										return null;

									if (getActivity().isFinishing())
										return null;

									holder = arrayHolder[0];
									pkg = holder.packageName;
									
									// Uses MainActivity's shared caches first and stores new
									// lookups in them, so each package's info and icon are loaded
									// once across rows.
									if (MainActivity.appInfoCache.get(pkg) != null)
										appInfo = MainActivity.appInfoCache.get(pkg);
									else
									{
										appInfo = AppUtils.getAppInfo(context,
												holder.packageName);

										if (appInfo != null)
										{
											MainActivity.appInfoCache.put(pkg, appInfo);
										}
									}

									if (appInfo != null) {
										if (MainActivity.iconCache.get(pkg) != null)
											icon = MainActivity.iconCache.get(pkg);
										else
										{
											icon = AppUtils.getAppIcon(context,
													appInfo.packageName);
											
											if (icon != null)
											{
												MainActivity.iconCache.put(pkg, icon);
											}
										}
									} else {
										icon = AppUtils.getAppIcon(context, pkg);
										
										if (icon != null)
										{
											MainActivity.iconCache.put(pkg, icon);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;

							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								holder);

					} catch (Exception e) {
						e.printStackTrace();

						// If the task cannot be started, the label and icon are loaded on the
						// calling thread instead.
						AppInfo app = AppUtils
								.getAppInfo(context, holder.packageName);
						if (app != null) {
							holder.nameView.setText(app.label);

							holder.icon.setImageDrawable(AppUtils.getAppIcon(context,
									info.packageName));
							holder.icon.setVisibility(View.VISIBLE);
						}
					}
				}
			}



			return v;
		}

	}

	private void prepareContext() {

	}

	private void initArguments() {

	}

	static class RowViewHolder {
		public TextView nameView;
		public TextView descriptionView;
		public ImageView icon;
		public ProgressBar progressBar;

		/**
		 * Starts empty; getView sets it to the row's package, and the async icon task compares
		 * against it to skip stale results.
		 */
		public String packageName = "";

		public RowViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.image);
			nameView = (TextView) view.findViewById(R.id.tvName);
			descriptionView = (TextView) view.findViewById(R.id.tvDescription);
			progressBar = (ProgressBar) view
					.findViewById(R.id.rowProgressBarRegular);
		}
	}

	/**
	 * Holds the name, icon and layout views found in an inflated row, by their ids.
	 */
	static class AppViewHolder {
		public LinearLayout holderLayout;
		public TextView nameView;
		public ImageView iconView;

		public AppViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.tvName);
			iconView = (ImageView) view.findViewById(R.id.image);
			holderLayout = (LinearLayout) view.findViewById(R.id.holderLayout);
		}

	}

}
