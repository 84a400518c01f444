/*
 * Shows a fixed list of permission groups, each with how many of the packages from
 * AppUtils.listPackagePermissions request any of its permissions and how many hold one. Showing
 * the fragment (setMenuVisibility, or onResume while visible) starts loadPermissions when the list
 * is empty, and a pull to refresh starts it again. The load runs on the thread pool: it builds
 * fresh zeroed groups with buildPermissionList, counts them against the packages, then on the main
 * thread swaps in the new list as the fragment's permissions field. PermissionAdapter and the row
 * click handler both read that field, and tapping a row opens AllPermissionActivity with the
 * group's code.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends Fragment {

	/**
	 * Set in onCreateView; setupToolbar and showEmptyState find their views through it, so they
	 * can run only after onCreateView.
	 */
	private View rootView;
	/**
	 * The hosting activity, set in onCreateView; it stays null until then.
	 */
	private Context context = null;

	private Toolbar toolbar;
	private SwipeRefreshLayout swipeRefresh;
	private ListView listView;
	private PermissionAdapter adapter;
	private TextView emptyView;
	private ProgressBar progressBar;
	/**
	 * Starts empty and is replaced whole by each finished load, never filled in place; the adapter
	 * and the click handler index into whatever list it holds at the time.
	 */
	private List<RecordInfo> permissions = new ArrayList<>();

	/**
	 * Blocks a second load while one is queued or running, so two tasks never race to replace the
	 * list.
	 */
	private boolean loading = false;
	/**
	 * Last value given to setMenuVisibility; onResume loads only while this is true.
	 */
	private boolean menuVisible = false;
	public static int iconRes = R.drawable.ic_permission_tab;
	public static int titleRes = R.string.permissions;
	
	public static PermissionFragment newInstance() {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
	
	
    public void onHidden() {
		
	}

	public void onSessionEnd() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
		init();
	}

	private void init(){
	}

	/**
	 * Sets BGService.mainShown from whether usage-stats access is held; onResume repeats this so
	 * the flag is re-read each time the fragment resumes.
	 */
	private void loadBgSettings(){
		BGService.mainShown = 
				AppUtils.hasUsageStatsAccess(context);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Must come first, because loadBgSettings and setupViews both read context.
		this.context = this.getActivity();
		loadBgSettings();
		this.rootView = inflater.inflate(R.layout.fragment_permission, container, false);
		setupViews();
		return rootView;
	}

	private void setupViews() {
		setupToolbar();
		bindViews();
	}

	private void bindViews() {
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar); 
    	
		emptyView = (TextView) rootView.findViewById(R.id.emptyView);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
		
		listView = (ListView) rootView.findViewById(R.id.lvPermission);
		// The list shows emptyView whenever the adapter's count is zero.
		listView.setEmptyView(emptyView);
		
		// The adapter is handed the current list, but its getCount and getView read the
		// permissions field directly, so a list swapped in later appears after
		// notifyDataSetChanged.
		adapter = new PermissionAdapter(context, R.layout.apps_permission_list_row);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removes header rows from the position so it indexes permissions; with no headers
				// the position is unchanged.
				position = position - listView.getHeaderViewsCount();
				
				RecordInfo info = permissions.get(position);

				Intent intent = new Intent();
			    intent.setClass(context, AllPermissionActivity.class);
			    // The group code tells AllPermissionActivity which group to show, e.g. "camera".
			    intent.putExtra("code", info.code);
			    startActivity(intent);
			}
		});

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPermissions();
			}
		});
	}
	
	/**
	 * When the fragment becomes visible and nothing is loaded yet, this starts the first load; a
	 * list that is already filled is not reloaded here, only a pull to refresh does that.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		this.menuVisible = menuVisible;

		if (permissions != null){
			if (this.menuVisible && permissions.size() == 0) {
				loadPermissions();
			}
		}
	}

	private void loadPermissions(){
		try {
			// Returns at once while a task is queued or runs, since loading is set in
			// onPreExecute and cleared in onPostExecute.
			if (this.loading) return;

			AsyncTask<Integer, Integer, Void> task = new AsyncTask<Integer, Integer, Void>() {
				// Counts are built in this task's own fresh list and published to the fragment
				// only in onPostExecute, so the adapter never shows a list that is still being
				// counted.
				public ArrayList<RecordInfo> permissions;

				@Override
				protected void onPreExecute() {

					// Rows can't be tapped while loading; onPostExecute enables them again.
					listView.setEnabled(false);
					swipeRefresh.setRefreshing(true);

					emptyView.setText("");
					loading = true;
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Integer... params) {
					
					List<AppPackageInfo> packages = AppUtils.listPackagePermissions(context);
					permissions = buildPermissionList(context);

					try {
						// count, per permission group, the packages requesting it and those holding it
						for (RecordInfo permissionInfo: permissions){
							for (int p = 0; p != packages.size(); p++){
								AppPackageInfo packageInfo = packages.get(p);
								// Reset for each package, so each package adds at most one to a
								// group. Example: a package requesting both COARSE and FINE
								// location matches COARSE first, total rises by 1, the inner break
								// and the check below end the search, and FINE is never counted.
								boolean hasPermission = false;
								for (String requestedPermission : permissionInfo.permissions){
									for (int r = 0; r != packageInfo.requestedPermissions.length; r++){
										if (packageInfo.requestedPermissions[r].equals(requestedPermission)){
											permissionInfo.total++;

											// Flags are read at the same index r, so
											// permissionFlags must line up with
											// requestedPermissions. On M and later, an app counts
											// as granted if it targets an older SDK (granted at
											// install) or has the grant bit set. Before M every
											// requested permission counts as granted, so grantedCount
											// equals total there.
											boolean granted = packageInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M
													|| (packageInfo.permissionFlags[r] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
											// Before M, runtime grants don't exist, so every match
											// counts as granted.
											if (!AppUtils.isMarshmallowOrLater()){
												granted = true;
											}
											if (granted){
												permissionInfo.grantedCount++;
											}
											hasPermission = true;
											break;
										}
									}
									
									if (hasPermission) break;
								}

							}

						}
					} catch (Exception e) {
						// Counts reached before an exception are kept, and the partly counted list
						// is still published.
						e.printStackTrace();
					}
					
					loading = false;
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try { 
						listView.setEnabled(true);

						// The activity may have gone while counting ran, so the list and views are
						// touched only if it is still there and not finishing.
						final Activity activity = getActivity();
						if (activity != null && !activity.isFinishing()) {
							// Swaps the field to the new list; the adapter picks it up at the next
							// notify.
							PermissionFragment.this.permissions = this.permissions;
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							showEmptyState();

							swipeRefresh.setRefreshing(false);
							// Returns to the top so the refreshed list is seen from its first
							// group.
							listView.smoothScrollToPosition(0);
						}

						// Hidden whether or not the activity is still there.
						progressBar.setVisibility(View.GONE);

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Cleared on the main thread once the results are shown, which lets the next
					// refresh start.
					loading = false;
					super.onPostExecute(result);
				}
			};

			// Runs on the shared thread pool rather than the default serial executor, so the load
			// does not wait behind other AsyncTasks; the argument 0 is not read.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} catch (Exception ex) {
			ex.printStackTrace();

		}

	}
	

	/**
	 * Builds the fixed groups in display order with zeroed counts. Each call returns a fresh list,
	 * so counts never carry over between loads. Each code is what AllPermissionActivity receives
	 * as "code".
	 */
	public static ArrayList<RecordInfo> buildPermissionList(Context context){
		ArrayList<RecordInfo> permissions = new ArrayList<RecordInfo>();
		
		RecordInfo location = new RecordInfo();
		location.code = "location";
		location.title = context.getString(R.string.app_permission_location);
		location.summary = context.getString(R.string.app_permission_location_desc);
		// A group may list several permissions; a package counts toward it if it requests any one
		// of them.
		location.permissions.add("android.permission.ACCESS_COARSE_LOCATION");
		location.permissions.add("android.permission.ACCESS_FINE_LOCATION");
		location.total = 0;
		location.grantedCount = 0;
		location.iconRes = R.drawable.ic_location;
		permissions.add(location);
		
		RecordInfo mic = new RecordInfo();
		mic.code = "mic";
		mic.title = context.getString(R.string.app_permission_mic);
		mic.summary = context.getString(R.string.app_permission_mic_desc);
		mic.permissions.add("android.permission.RECORD_AUDIO");
		mic.total = 0;
		mic.grantedCount = 0;
		mic.iconRes = R.drawable.ic_mic;
		permissions.add(mic);
		
		RecordInfo camera = new RecordInfo();
		camera.code = "camera";
		camera.title = context.getString(R.string.app_permission_camera);
		camera.summary = context.getString(R.string.app_permission_camera_desc);
		camera.permissions.add("android.permission.CAMERA");
		camera.total = 0;
		camera.grantedCount = 0;
		camera.iconRes = R.drawable.ic_cameara;
		permissions.add(camera);

		RecordInfo calllog = new RecordInfo();
		calllog.code = "calllog";
		calllog.title = context.getString(R.string.app_permission_call_log);
		calllog.summary = context.getString(R.string.app_permission_call_log_desc);
		calllog.permissions.add("android.permission.READ_CALL_LOG");
		calllog.permissions.add("android.permission.WRITE_CALL_LOG");
		calllog.total = 0;
		calllog.grantedCount = 0;
		calllog.iconRes = R.drawable.ic_call_log;
		permissions.add(calllog);
		
		RecordInfo callphone = new RecordInfo();
		callphone.code = "callphone";
		callphone.title = context.getString(R.string.app_permission_call_phone);
		callphone.summary = context.getString(R.string.app_permission_call_phone_desc);
		callphone.permissions.add("android.permission.CALL_PHONE");
		callphone.total = 0;
		callphone.grantedCount = 0;
		callphone.iconRes = R.drawable.ic_call_phone;
		permissions.add(callphone);

		RecordInfo phone = new RecordInfo();
		phone.code = "phone";
		phone.title = context.getString(R.string.app_permission_phone_state);
		phone.summary = context.getString(R.string.app_permission_phone_state_desc);
		phone.permissions.add("android.permission.READ_PHONE_STATE");
		phone.permissions.add("android.permission.READ_PHONE_NUMBERS");
		phone.total = 0;
		phone.grantedCount = 0;
		phone.iconRes = R.drawable.ic_phone_state;
		permissions.add(phone);
		
		RecordInfo contacts = new RecordInfo();
		contacts.code = "contacts";
		contacts.title = context.getString(R.string.app_permission_contacts);
		contacts.summary = context.getString(R.string.app_permission_contacts_desc);
		contacts.permissions.add("android.permission.READ_CONTACTS");
		contacts.permissions.add("android.permission.WRITE_CONTACTS");
		contacts.total = 0;
		contacts.grantedCount = 0;
		contacts.iconRes = R.drawable.ic_contacts;
		permissions.add(contacts);
		
		RecordInfo sms = new RecordInfo();
		sms.code = "sms";
		sms.title = context.getString(R.string.app_permission_sms);
		sms.summary = context.getString(R.string.app_permission_sms_desc);
		sms.permissions.add("android.permission.READ_SMS");
		sms.permissions.add("android.permission.SEND_SMS");
		sms.total = 0;
		sms.grantedCount = 0;
		sms.iconRes = R.drawable.ic_sms;
		permissions.add(sms);
		
		RecordInfo calendar = new RecordInfo();
		calendar.code = "calendar";
		calendar.title = context.getString(R.string.app_permission_calendar);
		calendar.summary = context.getString(R.string.app_permission_calendar_desc);
		calendar.permissions.add("android.permission.READ_CALENDAR");
		calendar.permissions.add("android.permission.WRITE_CALENDAR");
		calendar.total = 0;
		calendar.grantedCount = 0;
		calendar.iconRes = R.drawable.ic_calendar;
		permissions.add(calendar);

		RecordInfo storage = new RecordInfo();
		storage.code = "Storage";
		storage.title = context.getString(R.string.app_permission_storage);
		storage.summary = context.getString(R.string.app_permission_storage_desc);

		storage.permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		storage.permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		storage.total = 0;
		storage.grantedCount = 0;
		storage.iconRes = R.drawable.ic_permission_storage;
		permissions.add(storage);

		RecordInfo internet = new RecordInfo();
		internet.code = "internet";
		internet.title = context.getString(R.string.app_permission_internet);
		internet.summary = context.getString(R.string.app_permission_internet_desc);

		internet.permissions.add("android.permission.INTERNET");
		internet.permissions.add("android.permission.INTERNET");
		internet.total = 0;
		internet.grantedCount = 0;
		internet.iconRes = R.drawable.ic_internet;
		permissions.add(internet);
		
		return permissions;
	}

	/**
	 * Sets the no_info text, which the list shows only when it has no rows.
	 */
	private void showEmptyState() {
		emptyView = (TextView) rootView.findViewById(R.id.emptyView);
		emptyView.setText(getString(R.string.no_info));

		if (emptyView != null) {
			String text = getString(R.string.no_info);

			emptyView.setText(text);
		}
	}

	/**
	 * Refreshes the usage-access flag and the toolbar, then loads if the fragment is visible and
	 * the list is null or empty.
	 */
	@Override
	public void onResume() {
		super.onResume();
		BGService.mainShown = 
				AppUtils.hasUsageStatsAccess(context);
		setupToolbar();
		if (this.menuVisible){
			if (permissions == null){
				loadPermissions();
			}else{
				if (permissions.size() == 0){
					loadPermissions();
				}
			}
		}
	}

	/**
	 * Needs rootView and context, so it can run only after onCreateView.
	 */
	public void setupToolbar(){
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(context.getString(R.string.permissions));
	}
	
	/**
	 * A non-static inner class, so it reads the fragment's current permissions field rather than
	 * the list given to its constructor.
	 */
	class PermissionAdapter extends ArrayAdapter<RecordInfo> {

        Context context;
        int layoutResourceId;

        public PermissionAdapter(Context context, int layresource) {
            super(context, layresource, permissions);
            this.context = context;
            this.layoutResourceId = layresource;

        }

		@Override
        public View getView(int position, View row, ViewGroup parent) {
            ViewHolder holder;
            if (row == null) {

                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            else {
                holder = (ViewHolder) row.getTag();
            }

            RecordInfo permission = permissions.get(position);
            holder.name.setText(permission.title);
            holder.description.setText(permission.summary);

            
            // From M on it shows granted over total, e.g. "3 / 5"; before M only the total is
            // shown, since grantedCount would equal it.
            if (AppUtils.isMarshmallowOrLater()){
            	holder.status.setText(permission.grantedCount + " / " + permission.total);	
            }else{
            	holder.status.setText("" + permission.total);	
            }

            
            holder.icon.setImageResource(permission.iconRes);
            // Tints every group icon the same opaque gray.
            holder.icon.setColorFilter(0xff444444);
            
            return row;
        }

		@Override
		public int getCount() {
			// Reads the fragment's field, so the count follows whichever list was swapped in last.
			return permissions == null ? 0 : permissions.size();
		}
    }

    /**
     * Stored in each row's tag, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public TextView name;
        public TextView description;
        public TextView status;
        
        public ImageView icon;
        
        public ViewHolder(View v) {
            this.name = (TextView) v.findViewById(R.id.tvName);
            this.description = (TextView) v.findViewById(R.id.tvDescription);
            this.status = (TextView) v.findViewById(R.id.tvStatus);
            this.icon = (ImageView) v.findViewById(R.id.image);
            
        }
    }
}
