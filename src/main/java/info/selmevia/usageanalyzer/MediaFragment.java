/*
 * Shows how much storage the device's media uses: audio, image, video and document files are
 * counted and sized, with one sub-row per file extension under each type. A background AsyncTask
 * runs loadCategories and publishes the result into the static mediaCategories list, which
 * MediaListAdapter reads directly. Tapping an extension sub-row loads that media type again, keeps
 * only files with that extension, and shows them in a dialog with thumbnails for images and
 * videos. onCreateView must run before reloadMedia does anything, because it sets the context and
 * views, and loading starts only while the fragment's menu is visible. A permission layout
 * replaces the list until the storage permissions are granted.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class MediaFragment extends Fragment
{
	public static int mediaIcon = R.drawable.ic_media;
	public static int mediaTitle = R.string.media;

	/**
	 * Flat list of rows: each type's header row comes first, followed by that type's extension
	 * sub-rows. It is static, so every instance and every adapter sees the same list. The load
	 * task replaces it with a new list and can leave it null when loading fails or is cancelled
	 * early.
	 */
	public static List<MediaCategory> mediaCategories = new ArrayList<MediaCategory>();
	private Context context;

	private View rootView;
	private View headerView;
    private TextView loadingText;
	private TextView emptyView;

	private SwipeRefreshLayout swipeRefresh;
	private ListView mediaList;
	private MediaListAdapter adapter;
	private boolean menuVisible = false;
	/**
	 * True from onPreExecute of a load until it finishes; reloadMedia and list clicks check it to
	 * skip work during a load.
	 */
	private boolean loading = false;
	private Toolbar toolbar;
	private Toolbar permissionToolbar;
	private Menu headerMenu;
    private Menu permissionMenu;

	private Button permissionButton;
	private RelativeLayout listLayout;
	private RelativeLayout permissionLayout;
	/**
	 * Default pixel size used until initThumbnailSize replaces it in onCreateView.
	 */
	private int thumbnailSize = 30;

	private PackageManager packageManager;

	/**
	 * Builds the fragment with an empty arguments bundle; nothing is read from it.
	 */
	public static MediaFragment newInstance()
	{
		MediaFragment fragment = new MediaFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onInit();
	}

	private void onInit()
	{
	}

	/**
	 * Pixel size for dialog thumbnails: 60 dp converted by AppUtils.dpToPxFloat and truncated by
	 * the int cast. It needs the context, so it is called from onCreateView and not from onCreate.
	 */
	private void initThumbnailSize()
    {
		thumbnailSize = (int) AppUtils.dpToPxFloat(context, 60.0F);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The host activity serves as the context; reloadMedia and hasPermission return early or
		// false while this is still null.
		context = getActivity();
		initThumbnailSize();
		rootView = inflater.inflate(R.layout.fragment_media, container, false);
		// Inflated with no parent because it is attached later as the ListView's header row.
		headerView = inflater.inflate(R.layout.media_list_row_header, null);
		initViews();
		return rootView;
	}

	@Override
	public void setMenuVisibility(boolean menuVisible)
	{
	    super.setMenuVisibility(menuVisible);
	    this.menuVisible = menuVisible;
	    
	    // mediaCategories is static, so once any instance has loaded it, later visibility changes
	    // do not reload; a load that ended without a list (null) reloads. Swipe-to-refresh and
	    // refresh() still force a reload.
	    if (menuVisible && (mediaCategories == null || mediaCategories.size() == 0))
	    {
	        Log.d("usageAnalyzer", "***  menuVisible");
			reloadMedia();
	    }
		else
		{
			// Reached when the fragment is hidden, or when the list already has rows. Only the
			// hidden case with a null or empty list shows the loading text, because a filled list
			// fails both inner tests.
			if (loadingText != null)
			{
				if (mediaCategories == null)
				{
					loadingText.setVisibility(View.VISIBLE);
				}
				else if (mediaCategories.size() == 0)
				{
					loadingText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Called from the load task's doInBackground, so it runs off the main thread. It builds the
	 * rows in a fixed order: audio, image, video, then work. Each type gets a header row carrying
	 * its total count and size, followed by its extension sub-rows sorted by categoryComparator.
	 */
	private ArrayList<MediaCategory> loadCategories()
	{
		ArrayList<MediaCategory> result = new ArrayList<MediaCategory>();

		// audio
		{
			MediaCategory category = new MediaCategory();
			// Each type is loaded twice, once with true and once with false, and the two lists are
			// joined; what the flag selects is decided inside MediaLoader.
			ArrayList<MediaItem> files = MediaLoader.loadAudio(context, true);
			files.addAll(MediaLoader.loadAudio(context, false));

			long totalSize = MediaLoader.totalSize(files);
			category.count = files.size();
			category.totalSize = totalSize;
			category.key = "audio";
			category.type = "audio";
			category.label = context.getString(R.string.audio);
			category.header = true;
			result.add(category);

			// Groups the files by extension into per-extension counts and byte totals. Hashtable
			// iteration order is not defined, so the sort below is what makes the row order
			// stable.
			Hashtable<String, UsageTimes> audioTypes = MediaLoader.groupByExtension(files);
			ArrayList<MediaCategory> types = new ArrayList<MediaCategory>();

			for (String key : audioTypes.keySet())
			{
				UsageTimes times = audioTypes.get(key);
				MediaCategory subCategory = new MediaCategory();
				subCategory.count = times.count;
				subCategory.totalSize = times.totalSize;
				subCategory.type = "audio";
				subCategory.key = key;
				subCategory.label = key.toUpperCase(Locale.US);
				// Extensions with a zero count get no row.
				if (subCategory.count > 0) types.add(subCategory);
			}
			// Sorted before appending, so each type's sub-rows sit directly under its own header.
			Collections.sort(types, categoryComparator);
			result.addAll(types);
		}

		// image
		{
			MediaCategory category = new MediaCategory();
			ArrayList<MediaItem> files = MediaLoader.loadImages(context, true);
			files.addAll(MediaLoader.loadImages(context, false));

			long totalSize = MediaLoader.totalSize(files);
			category.count = files.size();
			category.totalSize = totalSize;
			category.key = "image";
			category.type = "image";
			category.label = context.getString(R.string.image);
			category.header = true;
			result.add(category);

			Hashtable<String, UsageTimes> imageTypes = MediaLoader.groupByExtension(files);
			ArrayList<MediaCategory> types = new ArrayList<MediaCategory>();

			for (String key : imageTypes.keySet())
			{
				UsageTimes times = imageTypes.get(key);
				MediaCategory subCategory = new MediaCategory();
				subCategory.count = times.count;
				subCategory.totalSize = times.totalSize;
				subCategory.key = key;
				subCategory.label = key.toUpperCase(Locale.US);
				subCategory.type = "image";
				if (subCategory.count > 0) types.add(subCategory);
			}
			Collections.sort(types, categoryComparator);
			result.addAll(types);
		}

		// video
		{
			MediaCategory category = new MediaCategory();
			ArrayList<MediaItem> files = MediaLoader.loadVideos(context, true);
			files.addAll(MediaLoader.loadVideos(context, false));

			long totalSize = MediaLoader.totalSize(files);
			category.count = files.size();
			category.totalSize = totalSize;
			category.key = "video";
			category.label = context.getString(R.string.video);
			category.header = true;
			category.type = "video";
			result.add(category);

			Hashtable<String, UsageTimes> videoTypes = MediaLoader.groupByExtension(files);
			ArrayList<MediaCategory> types = new ArrayList<MediaCategory>();

			for (String key : videoTypes.keySet())
			{
				UsageTimes times = videoTypes.get(key);
				MediaCategory subCategory = new MediaCategory();
				subCategory.count = times.count;
				subCategory.totalSize = times.totalSize;
				subCategory.key = key;
				subCategory.label = key.toUpperCase(Locale.US);
				subCategory.type = "video";
				if (subCategory.count > 0) types.add(subCategory);
			}
			Collections.sort(types, categoryComparator);
			result.addAll(types);
		}

		// work
		{
			MediaCategory category = new MediaCategory();
			ArrayList<MediaItem> files = MediaLoader.loadDocuments(context, true);
			files.addAll(MediaLoader.loadDocuments(context, false));

			long totalSize = MediaLoader.totalSize(files);

			// Unlike the other three types, work gets no header at all when no documents are
			// found. Audio, image and video always add a header, which shows "(0)" with a blank
			// size when empty.
			if (files.size() > 0)
			{
				category.count = files.size();
				category.totalSize = totalSize;
				category.key = "work";
				category.label = context.getString(R.string.work);
				category.header = true;
				category.type = "work";
				result.add(category);

				Hashtable<String, UsageTimes> workTypes = MediaLoader.groupByExtension(files);
				ArrayList<MediaCategory> types = new ArrayList<MediaCategory>();

				for (String key : workTypes.keySet())
				{
					UsageTimes times = workTypes.get(key);
					MediaCategory subCategory = new MediaCategory();
					subCategory.count = times.count;
					subCategory.totalSize = times.totalSize;
					subCategory.key = key;
					subCategory.label = key.toUpperCase(Locale.US);
					subCategory.type = "work";
					if (subCategory.count > 0) types.add(subCategory);
				}
				Collections.sort(types, categoryComparator);
				result.addAll(types);
			}
		}

		return result;
	}

	/**
	 * Static so that a new fragment instance can still cancel a task started by an earlier one.
	 */
	private static AsyncTask<Integer, Void, Void> loadTask;
	private void reloadMedia()
	{
		// Returns early in three cases: before onCreateView has set context, while the fragment is
		// hidden, and while a load is queued or running.
		if (context == null) return;

		if (menuVisible == false) return;

		if (loading == true) return;

		try
		{
			// Cancels a previous task that is not already cancelled; cancel(true) also asks for
			// its thread to be interrupted.
			if (loadTask != null && !loadTask.isCancelled())
			{
				loadTask.cancel(true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
			// The task's Integer parameter is passed as 1 but doInBackground never reads it.
			loadTask= new AsyncTask<Integer, Void, Void>()
			{
				public ArrayList<MediaCategory> categories;

				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					// Set before the task is queued, so that a reload meanwhile is ignored. While
					// this is true, reloads and list clicks are ignored.
					loading = true;
					// Caches the PackageManager on first load only; the loading text is set only
					// when a context exists.
					if (context != null)
					{
						if (packageManager == null)
						{
							packageManager = context.getPackageManager();
						}
						loadingText.setText(context.getString(R.string.loading));
					}
				}
				@Override
				protected Void doInBackground(Integer... params)
				{
					try
					{
						Log.d("usageAnalyzer", "*** delayMediaListLoad...");
						// If this throws, categories stays null, and onPostExecute then publishes
						// null as the list.
						categories = loadCategories();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						loading = false;
					}
					return null;
				}

				@Override
				protected void onCancelled()
				{
					super.onCancelled();
					loading = false;
					try
					{
						// A task cancelled before loadCategories returned still holds null here.
						// Setting the list to null gives zero rows, and the next visible
						// setMenuVisibility call treats it as needing a reload.
						mediaCategories = categories;
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						loadingText.setVisibility(View.GONE);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				@Override
				protected void onPostExecute(Void aVoid)
				{
					super.onPostExecute(aVoid);
					try
					{
						// Runs on the main thread, so replacing the shared list and notifying the
						// adapter happen together, with no rendering in between.
						mediaCategories = categories;
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						loadingText.setVisibility(View.GONE);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						loading = false;
					}
				}
			}.execute(1);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			loading = false;
		}
	}

	private void initViews()
	{
		setupViews();
	}

	private void setupViews()
	{
        // All view lookups below must finish before updatePermissionView at the end, because it
        // touches listLayout and permissionLayout without null checks.
        loadingText = (TextView)rootView.findViewById(R.id.tvLoading);
		emptyView = (TextView)rootView.findViewById(R.id.emptyView);
		mediaList = (ListView)rootView.findViewById(R.id.lvMedia);
		swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);

        permissionToolbar = (Toolbar)rootView.findViewById(R.id.toolbar4Permission);

        // The header row's toolbar holds the storage-mode menu while the list is shown. The
        // permission layout has its own toolbar with the same menu, set up the same way.
        toolbar = (Toolbar) headerView.findViewById(R.id.toolbar);
		toolbar.setTitle(context.getString(R.string.media_store));
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.storage_menu);

		headerMenu = toolbar.getMenu();
		updateMenuChecked(headerMenu);
		setupToolbarMenu(toolbar);


        permissionToolbar.setTitle(context.getString(R.string.media_store));
        permissionToolbar.getMenu().clear();
        permissionToolbar.inflateMenu(R.menu.storage_menu);
        permissionMenu = permissionToolbar.getMenu();
        updateMenuChecked(permissionMenu);
        setupToolbarMenu(permissionToolbar);

		mediaList.setEmptyView(emptyView);
		// The header is added before setAdapter; on older Android versions, ListView rejects
		// addHeaderView once an adapter is set.
		mediaList.addHeaderView(headerView);
		View dummyView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
		// The footer is added as not selectable, so taps on it are ignored.
		mediaList.addFooterView(dummyView, null, false);

		long start = System.currentTimeMillis();
		// The elapsed time below only covers queuing the task, because the load itself runs in the
		// background. onPostExecute is posted to the main thread and runs after this method
		// returns, so the adapter created next already exists by then.
		reloadMedia();
		long time = System.currentTimeMillis() - start;
		Log.d("usageAnalyzer", "*** media load time: " + time + "ms");

		// The adapter reads the static mediaCategories on every getCount and getView call, so it
		// follows each replacement of the list.
		adapter = new MediaListAdapter(context, R.layout.media_list_row);
		mediaList.setAdapter(adapter);

		listLayout = (RelativeLayout)rootView.findViewById(R.id.listLayout);
		permissionLayout = (RelativeLayout)rootView.findViewById(R.id.permissionLayout);

		permissionButton = (Button)rootView.findViewById(R.id.btnPermission);
		permissionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestPermission();
			}
		});

		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Hides the spinner at once; if a load is already running, the reload request is
				// skipped.
				swipeRefresh.setRefreshing(false);
				reloadMedia();
			}
		});

		mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				try
				{
					if (!loading)
					{
						// List positions include the header view. With its single header, position
						// 1 maps to mediaCategories index 0. An index out of range throws and is
						// caught below.
						int offset = pos - mediaList.getHeaderViewsCount();
						MediaCategory category = mediaCategories.get(offset);
						if (category != null && context != null && !loading)
						{
							// Type header rows are not clickable; only extension sub-rows open the
							// file dialog.
							if (!category.header)
							{
								showCategoryFiles(category);
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

		updatePermissionView();
	}

	private void setupToolbarMenu(Toolbar toolbar)
    {
        if (toolbar != null)
        {
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Stores the chosen mode, 0 for apps and 1 for media. Returning false leaves
                    // the click open to other handling.
                    if (item.getItemId() == R.id.action_storage_apps)
                    {
                        AppPreferences.getInstance(context).setStorageModeIndex(0);
                    }
                    else if (item.getItemId() == R.id.action_storage_media)
                    {
                        AppPreferences.getInstance(context).setStorageModeIndex(1);
                    }

                    // The host must be MainActivity, or this cast throws. With no mainHelper set,
                    // only the stored preference changes.
                    if (getActivity() != null && ((MainActivity)getActivity()).mainHelper != null)
                    {
						((MainActivity)getActivity()).mainHelper.refresh();
                    }

					updateMenuChecked(headerMenu);

                    return false;
                }
            });
        }
    }

	/**
	 * Orders sub-rows by total size (largest first), then by count (largest first), then by label
	 * alphabetically. For example, MP3 with 5 MB and 7 files comes before OGG with 5 MB and 3
	 * files.
	 */
	private Comparator<MediaCategory> categoryComparator = new Comparator<MediaCategory>()
	{
		@Override
		public int compare(MediaCategory obj1, MediaCategory obj2)
		{
			return compareCategories(obj1, obj2);
		}
	    
	    public int compareCategories(MediaCategory obj1, MediaCategory obj2)
	    {
	    	if (obj1.totalSize > obj2.totalSize)
	    	{
	    		return -1;
	    	}
	    	else if (obj1.totalSize < obj2.totalSize)
	    	{
	    		return 1;
	    	}
	    	else
	    	{
	    		if (obj1.count > obj2.count)
	    		{
	    			return -1;
	    		}
	    		else if (obj1.count < obj2.count)
	    		{
	    			return 1;
	    		}
				else
				{
					return obj1.label.compareTo(obj2.label);
				}
	    	}
	    }
	    
	};

	/**
	 * Orders dialog files by size (largest first), then by path alphabetically, so equal sizes
	 * keep a fixed order.
	 */
	private Comparator<MediaItem> fileComparator = new Comparator<MediaItem>()
	{
		@Override
		public int compare(MediaItem obj1, MediaItem obj2)
		{
			return compareFiles(obj1, obj2);
		}

		public int compareFiles(MediaItem obj1, MediaItem obj2)
		{
			if (obj1.size > obj2.size)
			{
				return -1;
			}
			else if (obj1.size < obj2.size)
			{
				return 1;
			}
			else
			{
				return obj1.filePath.compareTo(obj2.filePath);
			}
		}
	};

	/**
	 * Loads the category's media type again on the thread that handled the click. It keeps the
	 * files whose lowercased extension equals the category key, sorts them with fileComparator,
	 * and shows them in a custom dialog.
	 */
	private void showCategoryFiles(final MediaCategory category)
	{
		if (context != null)
		{
			final ArrayList<MediaItem> fileItems = new ArrayList<MediaItem>();
			String ext = "";
			// A key of "others" leaves ext empty, so it matches files with no extension.
			// getFileExtension returning null for those files is mapped to "" below.
			if (category.key != null && !category.key.equals("others"))
			{
				ext = category.key.trim().toLowerCase(Locale.US);
			}

			ArrayList<MediaItem> items = new ArrayList<MediaItem>();

			// A type that matches none of these branches leaves items empty, and the dialog then
			// shows its empty view.
			if (category.type.equals("video"))
			{
				items = MediaLoader.loadVideos(context, true);
				items.addAll(MediaLoader.loadVideos(context, false));

			}
			else if (category.type.equals("audio"))
			{
				items = MediaLoader.loadAudio(context, true);
				items.addAll(MediaLoader.loadAudio(context, false));
			}
			else if (category.type.equals("image"))
			{
				items = MediaLoader.loadImages(context, true);
				items.addAll(MediaLoader.loadImages(context, false));
			}
			else if (category.type.equals("apk"))
			{
				items = MediaLoader.loadFilesByExtension(context, true, "apk");
				items.addAll(MediaLoader.loadFilesByExtension(context, false, "apk"));
			}
			else if (category.type.equals("work"))
			{
				items = MediaLoader.loadDocuments(context, true);
				items.addAll(MediaLoader.loadDocuments(context, false));
			}

			// For example, with category key "mp3", a file named "Song.MP3" yields "mp3" after
			// trimming and lowercasing, so it is kept.
			for (int i = 0; i != items.size(); i ++)
			{
				MediaItem item = items.get(i);
				String filePath = item.filePath;
				File f = new File(filePath);
				String fileName = f.getName();
				String fileExt = MediaLoader.getFileExtension(fileName);
				if (fileExt == null) fileExt = "";
				fileExt = fileExt.trim().toLowerCase(Locale.US);
				if (fileExt.equals(ext))
				{
					fileItems.add(item);
				}
			}

			Collections.sort(fileItems, fileComparator);
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.mediafile_popup_dialog, null);

			final TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
			ImageView ivLogo = (ImageView) v.findViewById(R.id.logo);

			TextView emptyView = (TextView)v.findViewById(R.id.emptyView);
			ListView listView = (ListView)v.findViewById(R.id.lvSubmedia);
			listView.setEmptyView(emptyView);
			View dummyView = inflater.inflate(R.layout.dummy_footer, null);
			// This list has no header, so click positions index fileItems directly; the footer is
			// added as not selectable.
			listView.addFooterView(dummyView, null, false);
			if (category.type.equals("audio"))
			{
				ivLogo.setImageResource(R.drawable.ic_audio);
			}
			else if (category.type.equals("video"))
			{
				ivLogo.setImageResource(R.drawable.ic_video);
			}
			else if (category.type.equals("image"))
			{
				ivLogo.setImageResource(R.drawable.ic_image);
			}
			else if (category.type.equals("image"))
			{
				ivLogo.setImageResource(R.drawable.ic_apk);
			}
			else if (category.type.equals("work"))
			{
				ivLogo.setImageResource(R.drawable.ic_work);
			}
			// A white tint is applied to whichever icon was set; if no branch matched, the
			// layout's own image is tinted.
			ivLogo.setColorFilter(Color.WHITE);

			final SubMediaAdapter adapter = new SubMediaAdapter(context, R.layout.submedia_list_row, fileItems, category.type);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					try
					{
						// Taps on apk files do nothing. Other files open through ACTION_VIEW with
						// a file Uri and the item's MIME type. A missing viewer app throws, and
						// the catch below handles it.
						if (!category.type.equals("apk"))
						{
							MediaItem mt = fileItems.get(pos);
							File f = new File(mt.filePath);
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(f), mt.mimeType);
							startActivity(intent);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});

			String title = context.getString(R.string.file_type) + " : " + category.key;
			String okButton = context.getString(R.string.ok);
			String cancelButton = context.getString(R.string.cancel);

			tvTitle.setText(title);

			// Both button listeners are empty. AppUtils.showCustomDialogNegative builds the dialog
			// around the inflated view, and the value 16 is passed through to it.
			DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			};

			DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{}
			};

			AppUtils.showCustomDialogNegative(context, okButton, cancelButton, okClick, cancelClick, 16, v);
		}
	}

	/**
	 * Adapter for the file dialog. Its rows show title, path and size, plus a thumbnail loaded in
	 * the background for image and video files.
	 */
	class SubMediaAdapter extends ArrayAdapter<MediaItem>
	{
		Context context;
		int layoutRes;
		String mediaType = "";

		public SubMediaAdapter(Context context, int resource, ArrayList<MediaItem> submedia, String mediaType)
		{
			super(context, resource, submedia);
			this.context = context;
			this.layoutRes = resource;
			this.files = submedia;
			this.mediaType = mediaType;
		}

		public int getCount()
		{
			if (files == null) return 0;
			return files.size();
		}

		/**
		 * This initializer runs before the constructor body, which then replaces the list with the
		 * submedia list it was given.
		 */
		public ArrayList<MediaItem> files = new ArrayList<MediaItem>();

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			SubMediaViewHolder holder;
			if (row == null)
			{
				row = View.inflate(getContext(), layoutRes, null);
				holder = new SubMediaViewHolder(row);
				row.setTag(holder);
			}
			else
			{
				holder = (SubMediaViewHolder) row.getTag();
			}

			// Works on this list rather than the ArrayAdapter's own copy; both start from the same
			// submedia list.
			final MediaItem item = files.get(position);
			holder.nameView.setText(item.title);
			holder.subtitleView.setText(item.filePath);
			String size = AppUtils.formatBytesDecimal(item.size, 2);
			holder.descriptionView.setText(size);

			// Records which media id the row now shows. A thumbnail task started for an earlier
			// binding compares against this value before drawing.
			holder.fileId = item.mediaId;

			if (mediaType.equals("image"))
			{
				// The image view is resized to thumbnailSize, and a placeholder icon is set first,
				// so a recycled row does not keep the previous file's thumbnail.
				holder.imageView.getLayoutParams().height = thumbnailSize;
				holder.imageView.getLayoutParams().width = thumbnailSize;

				holder.imageView.setImageResource(R.drawable.ic_file);

				File file = new File(item.filePath);
				if (file.exists() && file.canRead())
				{

					// The holder is passed in as a parameter. For example, suppose a row bound to
					// media id 42 is recycled for id 57 before its task ends. Then holder.fileId
					// is 57, and the bitmap for 42 is dropped. Image tasks use AsyncTask's default
					// executor.
					new AsyncTask<SubMediaViewHolder, Void, Void>()
					{
						private SubMediaViewHolder holder;
						public Bitmap thumbnail = null;

						@Override
						protected void onPreExecute()
						{
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(SubMediaViewHolder... params)
						{
							// This field shadows the outer holder but refers to the same object
							// passed to execute.
							holder = params[0];
							thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
									SubMediaAdapter.this.context.getContentResolver(), item.mediaId,  MediaStore.Images.Thumbnails.MICRO_KIND, null);
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid)
						{
							super.onPostExecute(aVoid);
							// the row may have been recycled for another file meanwhile
							if (thumbnail != null)
							{
								if (holder.fileId == item.mediaId	)
								{
									holder.imageView.setImageBitmap(thumbnail);
								}
							}
						}
					}.execute(holder);
				}
				else
				{
					// Files that are missing or unreadable get a fixed icon and no thumbnail task.
					holder.imageView.setImageResource(R.drawable.ic_image);
				}
			}
			else if (mediaType.equals("video"))
			{

				holder.imageView.getLayoutParams().height = thumbnailSize;
				holder.imageView.getLayoutParams().width = thumbnailSize;

				holder.imageView.setImageResource(R.drawable.ic_video_file);

				File file = new File(item.filePath);
				if (file.exists() && file.canRead())
				{
					// Video thumbnails go to the thread pool executor, so several rows can load at
					// once. They use the same fileId check as the image tasks.
					new AsyncTask<SubMediaViewHolder, Void, Void>()
					{
						private SubMediaViewHolder holder;
						public Bitmap thumbnail = null;

						@Override
						protected void onPreExecute()
						{
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(SubMediaViewHolder... params)
						{
							holder = params[0];
							thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
									SubMediaAdapter.this.context.getContentResolver(), item.mediaId,  MediaStore.Video.Thumbnails.MICRO_KIND,null);

							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid)
						{
							super.onPostExecute(aVoid);
							if (thumbnail != null)
							{
								if (holder.fileId == item.mediaId)
								{
									holder.imageView.setImageBitmap(thumbnail);
								}
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
				} else
				{
					holder.imageView.setImageResource(R.drawable.ic_video_file);
				}
			}
			else
			{
				// Other types keep the layout's default image size and show a generic file icon.
				holder.imageView.setImageResource(R.drawable.ic_file);
			}

			return row;
		}
	}

	static class SubMediaViewHolder
	{
		public TextView nameView;
		public TextView subtitleView;
		public TextView descriptionView;
		public ImageView imageView;
		/**
		 * -1 until a row is bound, so no media id from a finished task matches an unbound row.
		 */
		public long fileId = -1;

		public SubMediaViewHolder(View row)
		{
			nameView = (TextView) row.findViewById(R.id.tvName);
			descriptionView = (TextView) row.findViewById(R.id.tvDescription);
			subtitleView = (TextView) row.findViewById(R.id.tvSubtitle);
			imageView = (ImageView) row.findViewById(R.id.image);
		}
	}

	/**
	 * Adapter for the main list. It ignores its own item storage and reads the static
	 * mediaCategories on every call, returning zero rows while that list is null.
	 */
	class MediaListAdapter extends ArrayAdapter<MediaCategory>
	{
		Context context;
		int layoutRes;

		public MediaListAdapter(Context context, int resource)
		{
			super(context, resource, mediaCategories);
			this.context = context;
			this.layoutRes = resource;
		}

		public int getCount()
		{
			if (mediaCategories == null) return 0;
			return mediaCategories.size();
		}


		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			MediaRowViewHolder holder;
			if (row == null)
			{
				row = View.inflate(getContext(), layoutRes, null);
				holder = new MediaRowViewHolder(row);
				row.setTag(holder);
			}
			else
			{
				holder = (MediaRowViewHolder) row.getTag();
			}


			final MediaCategory category = mediaCategories.get(position);
			holder.nameView.setText(category.label + "  (" + category.count + ")");
			String size = AppUtils.formatBytesDecimal(category.totalSize, 2);
			// A zero byte total shows a blank size instead of formatted bytes.
			if (category.totalSize == 0)
			{
				holder.descriptionView.setText("");
			}
			else
			{
				holder.descriptionView.setText(size);
			}

			// Header rows get a light gray background. The background is also set for sub-rows, so
			// a recycled header view does not keep the gray.
			if (category.header)
			{
				holder.holderLayout.setBackgroundColor(Color.LTGRAY);
			}
			else
			{
				holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.iconView.setVisibility(View.VISIBLE);
			// Rows are styled by key: the type keys get their icon in black. Every branch resets
			// colors, sizes and visibility, because recycled views keep whatever the previous row
			// set.
			if (category.key.equals("audio"))
			{
				holder.iconView.setImageResource(R.drawable.ic_audio);
				holder.iconView.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			else if (category.key.equals("video"))
			{
				holder.iconView.setImageResource(R.drawable.ic_video);
				holder.iconView.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			else if (category.key.equals("image"))
			{
				holder.iconView.setImageResource(R.drawable.ic_image);
				holder.iconView.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			else if (category.key.equals("apk"))
			{
				holder.iconView.setImageResource(R.drawable.ic_apk);
				holder.iconView.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			else if (category.key.equals("work"))
			{
				holder.iconView.setImageResource(R.drawable.ic_work);
				holder.iconView.setColorFilter(Color.BLACK);
				holder.nameView.setTextColor(Color.BLACK);
				holder.descriptionView.setTextColor(Color.BLACK);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
			else
			{
				// Any other key is treated as an extension sub-row: it is indented with a dash,
				// drawn in dark gray, and its icon is hidden.
				holder.iconView.setImageResource(R.drawable.ic_dot);
				holder.iconView.setColorFilter(Color.LTGRAY);
				holder.nameView.setTextColor(Color.DKGRAY);
				holder.descriptionView.setTextColor(Color.DKGRAY);
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				holder.nameView.setText("  -   " + category.label + "  (" + category.count + ")");
				holder.iconView.setVisibility(View.GONE);
			}

			return row;
		}
	}

	static class MediaRowViewHolder
	{
		public String key = "";
		public ImageView iconView;
		public TextView nameView;
		public TextView descriptionView;
		public LinearLayout holderLayout;

		public MediaRowViewHolder(View row)
		{
			iconView = (ImageView) row.findViewById(R.id.image);
			nameView = (TextView) row.findViewById(R.id.tvName);
			descriptionView = (TextView) row.findViewById(R.id.tvDescription);
			holderLayout = (LinearLayout) row.findViewById(R.id.holderLayout);
		}
	}

    /**
     * Shows the list when the permissions are granted and the permission layout otherwise; the
     * permission toolbar is hidden only once access exists.
     */
    public void updatePermissionView()
    {
        if (!hasPermission())
        {
			listLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            listLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
			if (permissionToolbar != null)
			{
				permissionToolbar.setVisibility(View.GONE);
			}
        }
    }

	/**
	 * False while no context is set, so views created before onCreateView read as lacking
	 * permission.
	 */
	private boolean hasPermission()
	{
		return context != null && PermissionUtil.hasPermissions(context, MainActivity.storagePermissions);
	}

	/**
	 * Asks for the permissions through the host activity using this fragment's request code. When
	 * they are already granted, it only refreshes the views.
	 */
	private void requestPermission()
	{
		if (!hasPermission())
		{
			ActivityCompat.requestPermissions(getActivity(), MainActivity.storagePermissions, REQUEST_CODE_READ_EXTERNAL_STORAGE);
		}
		else
		{
			updatePermissionView();
		}
	}

    /**
     * Public entry point for reloading; the same guards as reloadMedia apply, so it does nothing
     * while hidden, detached or loading.
     */
    public void refresh()
    {
		reloadMedia();
    }

    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 12351;

	/**
	 * For this request code, it hands a runnable to PermissionUtil.runWithPermissions, along with
	 * the message and the required permissions. That runnable reloads the data and switches to the
	 * list, and PermissionUtil decides whether it runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_READ_EXTERNAL_STORAGE)
		{
			if (getActivity() != null)
			{
				String message = getString(R.string.media_permission_required);
				String[] requiredPermissions = MainActivity.storagePermissions;
				Runnable okRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						reloadMedia();
						updatePermissionView();
					}
				};
				PermissionUtil.runWithPermissions(getActivity(), okRunnable, message, requestCode, requiredPermissions);
			}
		}
	}

	/**
	 * Storage mode 0 checks the apps item and 1 checks the media item; any other value leaves both
	 * unchanged. Lookups that return null are skipped.
	 */
	private void updateMenuChecked(Menu menu)
	{
		if (menu != null)
		{
			try
			{
				MenuItem appStorage = menu.findItem(R.id.action_storage_apps);
				MenuItem mediaStorage = menu.findItem(R.id.action_storage_media);
				if (AppPreferences.storageModeIndex == 0)
				{
					if (appStorage != null)	appStorage.setChecked(true);
				}
				else if (AppPreferences.storageModeIndex == 1)
				{
					if (mediaStorage != null) mediaStorage.setChecked(true);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
