/*
 * Hosts either the app-storage list or the media view in one container, picked by the stored
 * AppPreferences.storageModeIndex (0 for storage, anything else for media). Both children are
 * created on demand the first time the view is built. Menu visibility is passed to both children
 * so their loading follows this fragment's visibility. refresh swaps in the child for the current
 * mode after the storage mode changes.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chaoji.useing.R;

public class StorageHolderFragment extends Fragment {

	public StorageFragment storageFragment;
	public MediaFragment mediaFragment;
	public static int iconRes = R.drawable.ic_storage;
	public static int titleRes = R.string.storage;
	private Context context;

	private View rootView;
	private boolean visible = false;

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);

		this.visible = visible;

		if (storageFragment != null)
			storageFragment.setMenuVisibility(this.visible);

		if (mediaFragment != null)
			mediaFragment.setMenuVisibility(this.visible);
	}

	public static StorageHolderFragment newInstance() {
		StorageHolderFragment fragment = new StorageHolderFragment();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		prepareContext();

		rootView = inflater.inflate(R.layout.fragment_storage_holder,
				container, false);

		showCurrentTab();

		return rootView;
	}

	/**
	 * Creates the children only if they are missing, so the same instances are reused by refresh
	 * and setMenuVisibility.
	 */
	private void showCurrentTab() {
		getActivity().getSupportFragmentManager();

		if (storageFragment == null)
			storageFragment = StorageFragment.newInstance();

		if (mediaFragment == null)
			mediaFragment = MediaFragment.newInstance();

		if (AppPreferences.storageModeIndex == 0) {
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, storageFragment,
							"storage").commit();

			// The visibility flag is passed after the replace so a newly attached child can start
			// loading if this fragment is visible.
			if (storageFragment != null)
				storageFragment.setMenuVisibility(this.visible);
		} else {
			getChildFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, mediaFragment, "media")
					.commit();

			if (mediaFragment != null)
				mediaFragment.setMenuVisibility(this.visible);
		}
	}

	public void refresh() {
		// Exceptions are caught and printed, so a failed transaction leaves the current child in
		// place.
		try {

			// context is set only in onCreateView, so nothing is replaced before the view exists
			// and the children have been created.
			if (context != null) {

				if (AppPreferences.storageModeIndex == 0) {

					getChildFragmentManager()
							.beginTransaction()
							.replace(R.id.fragment_container, storageFragment,
									"storage").commit();

					if (storageFragment != null) {
						storageFragment.setMenuVisibility(this.visible);
						storageFragment.refresh();
					}
				} else {
					getChildFragmentManager()
							.beginTransaction()
							.replace(R.id.fragment_container, mediaFragment,
									"media").commit();

					if (mediaFragment != null) {
						mediaFragment.setMenuVisibility(this.visible);
						mediaFragment.refresh();
					}
					
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void prepareContext() {

	}

	private void initArguments() {

	}

}
