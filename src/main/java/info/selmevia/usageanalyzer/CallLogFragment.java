/*
 * Lists the device's call log for the saved time range and call type, queried from the call log
 * provider on a background task and shown through CallLogAdapter under a header that reports the
 * count and total talk time. Loading runs only once a context exists, the page is visible and call
 * log permission is held; otherwise a permission layout replaces the list. Tapping a row queries
 * every call with that number in the same range and opens a dialog with those calls and a bar
 * chart. The loader fills calls, maxDuration and totalDuration, which the adapter and header then
 * read; contact photos go into a static cache keyed by number.
 */
package info.selmevia.usageanalyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Instances keep their list, totals, popups and dialog in fields; the bitmap cache and
 * hideZeroDuration are static and so shared by every instance. The AsyncTask callbacks that
 * publish results run on the UI thread, while doInBackground bodies build their own result lists.
 */
public class CallLogFragment extends Fragment {

    private Context context;
    private View rootView;
    public static int callLogIcon = R.drawable.ic_person_call_log;
    public static int callLogTitleRes = R.string.phone_call;

    // this field is used to hide call record with 0 duration
    public static boolean hideZeroDuration = true;

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads the
     * arguments.
     */
    public static CallLogFragment newInstance() {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSetupDone();
    }

    /**
     * The heap limit in kilobytes, so the cache below is sized in the same unit that sizeOf
     * returns.
     */
    public static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * An eighth of the heap: a 262144 KB (256 MB) limit gives a 32768 KB cache.
     */
    public static final int cacheSizeKb = maxMemoryKb / 8;
    /**
     * Static, so contact photos stay cached across list reloads and fragment instances; keys are
     * phone numbers, as loadContactPhoto uses them.
     */
    public static LruCache<String, Bitmap> bitmapCache = new LruCache<String, android.graphics.Bitmap>(cacheSizeKb){
        @Override
        protected int sizeOf(String key, android.graphics.Bitmap value) {
            return sizeOfEntry(key, value);
        }

        // Rounds down, so a 100 x 100 ARGB_8888 bitmap (40000 bytes) counts as 39 KB and one under
        // 1024 bytes counts as 0 toward the limit.
        protected int sizeOfEntry(String key, android.graphics.Bitmap bitmap){
            //The cache size will be measured in kilobytes rather than number of items.
            return bitmap.getByteCount() / 1024;
        }
    };

    private ListView listView;
    private TextView nameText;
    private TextView typeText;
    private ImageView moreButton;
    private RelativeLayout permissionLayout, listLayout;
    private View headerView;
    private TextView emptyView;
    /**
     * Replaced rather than cleared by each finished load; the adapter and the item click handlers
     * index into it with header-adjusted positions.
     */
    private List<CallRecord> calls = new ArrayList<CallRecord>();
    private CallLogAdapter adapter;
    /**
     * Created in initFormats during onCreateView; getView formats every row's time with it, so
     * rows cannot be drawn before that runs.
     */
    private DateFormat timeFormat = null;
    private SimpleDateFormat timeSecFormat = null;
    private boolean loaded = false;
    private Button permissionButton;
    /**
     * Grey until initFormats parses the two fixed colours; they tint the outgoing and incoming row
     * icons.
     */
    private int outgoingColor = Color.GRAY;
    private int incomingColor = Color.GRAY;
    /**
     * Longest call of the last finished load, in seconds; every row's progress bar uses it as its
     * maximum.
     */
    private long maxDuration = 0;
    /**
     * Sum of kept call durations in seconds, zeroed in onPreExecute and added to during
     * doInBackground; the header shows it only when above 0.
     */
    private long totalDuration = 0;

    /**
     * Per-number counterparts that queryCalls resets and fills for the detail dialog;
     * totalDurationForNumber feeds the dialog subtitle.
     */
    private long maxDurationForNumber = 0;
    private long totalDurationForNumber = 0;

    /**
     * Mirrors the last setMenuVisibility value; loadCalls does nothing while it is false.
     */
    private boolean visibleToUser = false;

    /**
     * At most one of each popup is open, since showing a new one dismisses the previous before
     * replacing it.
     */
    private PopupMenu configMenu = null;
    private PopupMenu itemMenu = null;

    /**
     * True while a per-number query is running; a second tap in that time opens the item menu
     * instead of another query. It is cleared in onPostExecute, on cancel and when the click
     * handler throws.
     */
    private boolean detailOpening = false;

    /**
     * The open detail dialog, dismissed before another one is built.
     */
    private AlertDialog dialog;

    /**
     * Lets the loading toast appear only for the first detail load of this fragment instance.
     */
    private boolean showLoadingToast = true;

    /**
     * Set in onPreExecute and cleared only in onPostExecute of the list load.
     */
    private boolean loading = false;

    /**
     * Builds the row time format and icon tints; onCreateView calls it before setupViews creates
     * the adapter, so rows always find timeFormat set.
     */
    private void initFormats() {
        timeFormat = new SimpleDateFormat("HH:mm");
        timeSecFormat = new SimpleDateFormat("HH:mm:ss");

        String outColor = "#1B5E20";
        String inColor = "#304FFE";

        outgoingColor = Color.parseColor(outColor);
        incomingColor = Color.parseColor(inColor);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        visibleToUser = menuVisible;

        // Loading waits until this page is actually shown; loadCalls also returns early while
        // visibleToUser is false. The load is forced, as the call-statistics page may have
        // changed the shared range meanwhile.
        if (visibleToUser) {
            loadCalls(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getActivity();

        initFormats();

        rootView = inflater.inflate(R.layout.fragment_call_log, container, false);

        initViews();

        return rootView;
    }

    private void initViews() {
        setupViews();
    }

    /**
     * Runs from onCreateView, from requestPermission when permission is already held and from the
     * permission result, so each step has to cope with a list that already has its header, footer
     * and adapter.
     */
    private void setupViews() {

        // Starts a load before the views below are looked up; its onPostExecute can only run after
        // setupViews has returned on the UI thread, so adapter and emptyView are assigned by then.
        loadCalls(true);

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvCall);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        if (listView.getHeaderViewsCount() == 0) {
            headerView = inflater.inflate(R.layout.calllog_list_row_header, null);
        }
        // On a rebuild these lookups run against the header view kept in the field from the first
        // inflation.
        nameText = (TextView) headerView.findViewById(R.id.tvName);
        typeText = (TextView) headerView.findViewById(R.id.tvType);
        moreButton = (ImageView) headerView.findViewById(R.id.ivMore);

        // setupViews runs again after permission is granted, on the same list, so the header is
        // inflated and added only once.
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView);
        }

        permissionLayout = (RelativeLayout) rootView.findViewById(R.id.permissionLayout);
        permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.listLayout);

        // A tap on the type label acts as a tap on the more icon, both opening the filter and
        // range menu.
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreButton.performClick();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigMenu(context, v);
            }
        });

        // Added as not selectable, so taps on it don't reach the item click listener; like the
        // header it is added once only.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(inflater.inflate(R.layout.dummy_footer, null), null, false);
        }
        // Shares the calls list object; loadCalls later swaps in a new list through adapter.items.
        // The empty selected id leaves main list rows untinted unless a record's own id is empty.
        adapter = new CallLogAdapter(context, R.layout.calllog_list_row, calls, "");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // With the single header at list position 0, list position 3 maps to calls
                    // index 2.
                    position = position - listView.getHeaderViewsCount();
                    final int p = position;
                    final CallRecord record = calls.get(position);

                    // With a null or empty number nothing opens; with a null record, no context or
                    // a detail query still running, the item menu opens instead.
                    if (record != null && context != null && detailOpening == false) {
                        if (record.number != null && record.number.equals("") == false) {
                            detailOpening = true;
                            // The per-number query runs off the UI thread; the dialog is built in
                            // onPostExecute back on the UI thread, where detailOpening is cleared.
                            AsyncTask<Integer, Void, Void> t = new AsyncTask<Integer, Void, Void>(){

                                List<CallRecord> results = new ArrayList<CallRecord>();
                                @Override
                                protected Void doInBackground(Integer... params) {
                                    results = queryCalls(context, record.number);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    showCallDetail(context, record, results, p, record.id);
                                    detailOpening = false;
                                }

                                @Override
                                protected void onCancelled(Void aVoid) {
                                    super.onCancelled(aVoid);
                                    detailOpening = false;
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    // The toast is shown once, then showLoadingToast stays false
                                    // for later taps.
                                    if (context != null && showLoadingToast == true) {
                                        Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT).show();
                                        showLoadingToast = false;
                                    }
                                }
                            };
                            // The Integer argument is not read by doInBackground.
                            t.execute(1);
                        }
                    } else {
                        showItemMenu(context, view, p);
                    }
                } catch (Exception ex) {
                    // Any failure here, such as an index outside calls, is printed and re-enables
                    // detail opening.
                    ex.printStackTrace();
                    detailOpening = false;
                }
            }
        });

        this.permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });

        // Shows either the list or the permission prompt, never both; updatePermissionView repeats
        // this check on resume.
        if (hasPermission() == false) {
            listLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        }

        updateTypeLabel();
    }

    /**
     * Closes the detail dialog if it is showing; exceptions thrown by dismiss are printed and
     * ignored.
     */
    private void dismissDialog() {
        try {
            if (this.dialog != null) {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the per-number dialog from the records queryCalls returned: a title from the record,
     * a subtitle with count and total time, a bar chart with a mode spinner, and a list tinting
     * the tapped call by currentRecordId. position indexes the fragment's calls and is what both
     * dial buttons use.
     */
    private void showCallDetail(final Context context, final CallRecord record, List<CallRecord> records, int position, String currentRecordId) {
        try {
            if (this.calls == null) {
                return;
            }

            if (context == null) {
                return;
            }

            if (record.number == null || record.number.equals("")) {
                return;
            }

            // Only one detail dialog is kept: the previous one is closed before the field is
            // overwritten.
            dismissDialog();

            final String[] distributionArray = getResources().getStringArray(R.array.chartType);
            final String neutralStr = context.getString(R.string.call);
            final String cancelStr = context.getString(R.string.ok);
            final String okStr = context.getString(R.string.call);

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_person_call_detail_list, null);
            Toolbar toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
            // This listView and emptyView are the dialog's own and shadow the fragment fields of
            // the same names.
            ListView listView = (ListView) dialogView.findViewById(R.id.lvDetail);

            TextView emptyView = (TextView) dialogView.findViewById(R.id.emptyView);
            final Spinner typeSpinner = (Spinner) dialogView.findViewById(R.id.typeSpinner);

            listView.setEmptyView(emptyView);

            final LinearLayout chartHolderLayout = (LinearLayout) dialogView.findViewById(R.id.chartHolderLayout);
            // The chart is first drawn here with the saved mode, before the spinner and its
            // listener are set up.
            fillChart(context, chartHolderLayout, record, dialogView);

            typeSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.align_right_spinner, distributionArray){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return super.getDropDownView(position, convertView, parent);
                }
            });

            // Any saved index other than 0 selects the second entry, so the spinner always shows
            // one of its first two modes.
            if (AppPreferences.callLogChartDistributionModeIndex == 0) {
                typeSpinner.setSelection(0);
            } else {
                typeSpinner.setSelection(1);
            }

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Spinner positions beyond 1 are stored as 0; the chart is then rebuilt
                        // from the stored mode.
                        if (position == 0) {
                            AppPreferences.getInstance(context).setCallLogChartDistributionModeIndex(0);
                        } else if (position == 1) {
                            AppPreferences.getInstance(context).setCallLogChartDistributionModeIndex(1);
                        } else {
                            AppPreferences.getInstance(context).setCallLogChartDistributionModeIndex(0);
                        }

                        fillChart(context, chartHolderLayout, record, view);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final int position2 = position;

            // currentRecordId tints the tapped call's row within the per-number list.
            CallLogAdapter adapter = new CallLogAdapter(context, R.layout.calllog_list_row, records, currentRecordId);
            listView.setAdapter(adapter);
            // A null or empty cached name falls back to a title built from the number.
            if (record.name != null && record.name.equals("") == false) {
                toolbar.setTitle(record.name);
            } else {
                toolbar.setTitle(context.getString(R.string.phone_number) + ": " + record.number);
            }

            // If the formatted text is "00:45", the leading "00:" is dropped and the two remaining
            // characters get the short-second unit, giving "45" plus that unit.
            String duration = AppUtils.formatShortDuration(context, totalDurationForNumber);
            if (duration.startsWith("00:")) {
                duration = duration.substring(3);
            }
            if (duration.length() == 2) {
                if (AppPreferences.isChinese) {
                    duration += context.getString(R.string.short_second);
                } else if (AppPreferences.isJapanese) {
                    duration += context.getString(R.string.short_second);
                } else {
                    duration += context.getString(R.string.short_second);
                }
            }

            // totalDurationForNumber was filled by queryCalls just before this dialog opened; at 0
            // only the call count is shown.
            if (totalDurationForNumber > 0) {
                toolbar.setSubtitle(getString(R.string.call_name, records.size()) + "  /  " + duration);
            } else {
                toolbar.setSubtitle(getString(R.string.call_name, records.size()));
            }

            // Both buttons labelled "Call" dial.
            dialog = AppUtils.showThreeButtonDialog(context, neutralStr, cancelStr, okStr, new Runnable() {
                @Override
                public void run() {
                    dialNumber(position2);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    dialNumber(position2);
                }
            }, dialogView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces any chart in the holder with a new bar chart filling it, builds usage buckets for
     * the record's number in mode 0 or 1 from the saved index, and hands them to CallUsageHelper
     * for drawing. Does nothing when the context or either view is null.
     */
    private void fillChart(Context context, LinearLayout chartHolderLayout, CallRecord record, View dialogView) {

        if (context != null && dialogView != null && chartHolderLayout != null) {

            chartHolderLayout.removeAllViews();

            BarChart chart = new BarChart(context);
            chartHolderLayout.addView(chart, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            chart.clear();
            chart.setExtraOffsets(10f, 10f, 10f, 10f);
            chart.invalidate();

            Hashtable<Integer, Long> usageByTime = new Hashtable<Integer, Long>();
            if (AppPreferences.callLogChartDistributionModeIndex == 0) {
                usageByTime = CallUsageHelper.buildUsageByTime(context, record.number, 0);
            } else {
                usageByTime = CallUsageHelper.buildUsageByTime(context, record.number, 1);
            }

            CallUsageHelper.setupChart(context, chart, Color.parseColor("#42A5F5"), 13, usageByTime, "", AppPreferences.callLogChartDistributionModeIndex);
        }
    }

    /**
     * Asks with request code 12350, which onRequestPermissionsResult matches; when permission is
     * already held the views are rebuilt at once.
     */
    private void requestPermission() {
        if (hasPermission() == false) {
            ActivityCompat.requestPermissions(getActivity(), MainActivity.callLogPermissions, 12350);
        } else {
            setupViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 12350) {
            if (getActivity() != null) {
                String message = getString(R.string.phone_call_log_permission_required);
                final String[] permissionsRequired = MainActivity.callLogPermissions;

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        setupViews();
                    }
                };

                PermissionUtil.runWithPermissionsOrSettings(getActivity(), r, message, requestCode, permissionsRequired);
            }
        }
    }

    /**
     * False before onCreateView sets context; otherwise PermissionUtil decides for the call log
     * permission list.
     */
    private boolean hasPermission() {
        if (context != null) {
            return PermissionUtil.hasPermissions(context, MainActivity.callLogPermissions);
        }
        return false;
    }
    /**
     * position is an index into calls, already adjusted for the header by the caller. Call and SMS
     * are disabled when the record's number is null or empty.
     */
    public void showItemMenu(Context context, final View v, final int position) {

        if (context != null) {

            if (v != null) {

                if (calls == null) {
                    return;
                }

                try {
                    // Dismisses the previous popup, so only one item menu is open.
                    if (itemMenu != null) {
                        itemMenu.dismiss();
                        itemMenu = null;
                    }

                    final CallRecord record = calls.get(position);
                    final String number = record.number;

                    // The anchor is found inside the tapped row, so the menu opens beside that
                    // row's duration text.
                    itemMenu = new PopupMenu(context, v.findViewById(R.id.tvDuration));
                    itemMenu.getMenuInflater().inflate(R.menu.calllog_item_menu, itemMenu.getMenu());

                    MenuItem callMenuItem = itemMenu.getMenu().findItem(R.id.action_call);
                    MenuItem smsMenuItem = itemMenu.getMenu().findItem(R.id.action_sms);
                    MenuItem editMenuItem = itemMenu.getMenu().findItem(R.id.action_edit); // this is hidden

                    editMenuItem.setVisible(false);

                    if (number != null && number.equals("") == false) {
                        callMenuItem.setEnabled(true);
                        smsMenuItem.setEnabled(true);
                    } else {
                        callMenuItem.setEnabled(false);
                        smsMenuItem.setEnabled(false);
                    }

                    itemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_call:
                                    dialNumber(position);
                                    return true;
                                case R.id.action_edit:
                                    onItemAction(context, position);
                                    return true;
                                case R.id.action_sms:
                                    sendSms(number);
                                    return true;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });

                    itemMenu.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a messaging app for the number through an sms URI built by Uri.fromParts, which
     * encodes the number; null or empty numbers are ignored and a failure to start the activity is
     * printed.
     */
    private void sendSms(String number) {
        try {
            if (number != null && number.equals("") == false) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer, it doesn't place the call. position indexes calls; an
     * index outside the list throws and is printed.
     */
    private void dialNumber(int position) {
        try {
            if (this.calls.get(position).number != null && this.calls.get(position).number.equals("") == false) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + this.calls.get(position).number));
                startActivity(callIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps callLogFilterIndex to the header label with the same meaning the loaders use: 0 all, 1
     * incoming, 2 outgoing, 3 missed; any other value shows the generic type label. Returns early
     * until the view and context exist.
     */
    private void updateTypeLabel() {
        if (rootView == null) {
            return;
        }

        if (context == null) {
            return;
        }

        if (typeText != null) {

            if (AppPreferences.callLogFilterIndex == 0) {
                typeText.setText(context.getString(R.string.all));
            } else if (AppPreferences.callLogFilterIndex == 1) {
                typeText.setText(context.getString(R.string.incoming));
            } else if (AppPreferences.callLogFilterIndex == 2) {
                typeText.setText(context.getString(R.string.outgoing));
            } else if (AppPreferences.callLogFilterIndex == 3) {
                typeText.setText(context.getString(R.string.missed));
            } else {
                typeText.setText(context.getString(R.string.type));
            }
        }
    }

    /**
     * Builds the header popup with call type and time range options, checks the entries matching
     * the saved preferences, and on a pick stores the new preference and forces a reload.
     */
    public void showConfigMenu(final Context context, final View v) {

        try {

            if (context != null) {

                if (v != null) {
                    if (configMenu != null) {
                        configMenu.dismiss();
                        configMenu = null;
                    }

                    configMenu = new PopupMenu(context, v);
                    configMenu.getMenuInflater().inflate(R.menu.calllog_fragment_config_popup_menu, configMenu.getMenu());

                    MenuItem optionAll = configMenu.getMenu().findItem(R.id.action_all);
                    MenuItem optionIncoming = configMenu.getMenu().findItem(R.id.action_incoming);
                    MenuItem optionOutgoing = configMenu.getMenu().findItem(R.id.action_outgoing);
                    MenuItem optionMissed = configMenu.getMenu().findItem(R.id.action_missed);

                    MenuItem optionRangeYear = configMenu.getMenu().findItem(R.id.action_range_year);
                    MenuItem optionRangeMonth = configMenu.getMenu().findItem(R.id.action_range_month);
                    MenuItem optionRangeWeek2 = configMenu.getMenu().findItem(R.id.action_range_week2);
                    MenuItem optionRangeWeek = configMenu.getMenu().findItem(R.id.action_range_week);

                    // Range indexes are 0 for a week, 1 for two weeks, 2 for a month and 3 for a
                    // year, matching the day offsets in loadCalls and queryCalls; an unknown index
                    // ticks the year entry.
                    switch (AppPreferences.callQueryRangeIndex) {
                        case 0: {
                            if (optionRangeWeek != null) {
                                optionRangeWeek.setChecked(true);
                            }
                            break;
                        }
                        case 1: {
                            if (optionRangeWeek2 != null) {
                                optionRangeWeek2.setChecked(true);
                            }
                            break;
                        }
                        case 2: {
                            if (optionRangeMonth != null) {
                                optionRangeMonth.setChecked(true);
                            }
                            break;
                        }
                        case 3: {
                            if (optionRangeYear != null) {
                                optionRangeYear.setChecked(true);
                            }
                            break;
                        }
                        default: {
                            if (optionRangeYear != null) {
                                optionRangeYear.setChecked(true);
                            }
                            break;
                        }
                    }

                    // An unknown filter index leaves every type option unchecked.
                    if (AppPreferences.callLogFilterIndex == 0) {
                        optionAll.setChecked(true);
                    } else if (AppPreferences.callLogFilterIndex == 1) {
                        optionIncoming.setChecked(true);
                    } else if (AppPreferences.callLogFilterIndex == 2) {
                        optionOutgoing.setChecked(true);
                    } else if (AppPreferences.callLogFilterIndex == 3) {
                        optionMissed.setChecked(true);
                    }

                    // Each pick stores the choice through AppPreferences before the forced reload,
                    // whose query reads callLogFilterIndex and callQueryRangeIndex.
                    configMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_all: {
                                    AppPreferences.getInstance(context).setCallLogFilterIndex(0);
                                    loadCalls(true);
                                    return true;
                                }
                                case R.id.action_incoming: {
                                    AppPreferences.getInstance(context).setCallLogFilterIndex(1);
                                    loadCalls(true);
                                    return true;
                                }
                                case R.id.action_outgoing: {
                                    AppPreferences.getInstance(context).setCallLogFilterIndex(2);
                                    loadCalls(true);
                                    return true;
                                }
                                case R.id.action_missed: {
                                    AppPreferences.getInstance(context).setCallLogFilterIndex(3);
                                    loadCalls(true);
                                    return true;
                                }
                                case R.id.action_range_year: {
                                    AppPreferences.getInstance(CallLogFragment.this.context).setCallQueryRange(3);
                                    CallLogFragment.this.loadCalls(true);
                                    return true;
                                }
                                case R.id.action_range_month: {
                                    AppPreferences.getInstance(CallLogFragment.this.context).setCallQueryRange(2);
                                    CallLogFragment.this.loadCalls(true);
                                    return true;
                                }
                                case R.id.action_range_week2: {
                                    AppPreferences.getInstance(CallLogFragment.this.context).setCallQueryRange(1);
                                    CallLogFragment.this.loadCalls(true);
                                    return true;
                                }
                                case R.id.action_range_week: {
                                    AppPreferences.getInstance(CallLogFragment.this.context).setCallQueryRange(0);
                                    CallLogFragment.this.loadCalls(true);
                                    return true;
                                }
                                default: {
                                    break;
                                }
                            }
                            return false;
                        }
                    });
                    configMenu.show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Queries the call log for the saved range on a background task, keeps rows matching the saved
     * type filter, and in onPostExecute swaps the results into calls and the adapter and rewrites
     * the header and empty view. Without forceRefresh a non-empty list is kept as is; an empty
     * list always counts as forced.
     */
    private void loadCalls(final boolean forceRefresh) {

        if (emptyView != null) {
            emptyView.setText(context.getString(R.string.loading));
        }

        boolean isForcedLoading = forceRefresh;
        if (calls.size() == 0) {
            isForcedLoading = true;
        }

        // No query runs without context, visibility and call log permission; setupViews, onResume
        // and the config menu can each call this before those all hold.
        if (context != null && visibleToUser == true && PermissionUtil.hasPermissions(context, MainActivity.callLogPermissions)) {
            if (calls.size() > 0 && isForcedLoading == false) {
                return;
            }

            // loading is set in onPreExecute on the UI thread. A second call made before the task
            // finishes returns here rather than starting another query that would also add into
            // totalDuration.
            if (loading == true) {
                return;
            }

            AsyncTask<Integer, Void, Void> t = new AsyncTask<Integer, Void, Void>(){

                // results and longest belong to this task and reach the fragment fields only in
                // onPostExecute.
                List<CallRecord> results = new ArrayList<CallRecord>();
                long longest = 0;

                @Override
                protected Void doInBackground(Integer... params) {

                    if (AppUtils.hasCallLog(context)) {

                        // The provider is queried by its content URI with every column and no sort
                        // order given, so rows come in whatever order it returns them.
                        Uri uri = Uri.parse("content://call_log/calls");

                        long timeAgo = 0;
                        Calendar calendar = Calendar.getInstance();
                        // The start is now minus 7, 14, 30 or 365 days for indexes 0 to 3; index 2
                        // moves it 30 days back at the same time of day. Any other index leaves
                        // timeAgo at 0, so every row dated after the epoch matches.
                        switch (AppPreferences.callQueryRangeIndex) {
                            case 0: {
                                calendar.add(Calendar.DATE, -7);
                                timeAgo = calendar.getTimeInMillis();
                                break;
                            }
                            case 1: {
                                calendar.add(Calendar.DATE, -14);
                                timeAgo = calendar.getTimeInMillis();
                                break;
                            }
                            case 2: {
                                calendar.add(Calendar.DATE, -30);
                                timeAgo = calendar.getTimeInMillis();
                                break;
                            }
                            case 3: {
                                calendar.add(Calendar.DATE, -365);
                                timeAgo = calendar.getTimeInMillis();
                                break;
                            }
                            default:
                                break;
                        }

                        // The start time is passed as a bound argument and compared with the date
                        // column, which holds milliseconds.
                        String recordSql = "date > ? ";
                        String[] recordSqlParam = new String[] { timeAgo + "" };

                        String username = "";
                        String number = "";
                        String date = "";
                        String id = "";
                        String photoUri = "";
                        String photoId = "";
                        // These carry each row's values into its record; photoUri is only read on
                        // Marshmallow or later, so on older versions it stays empty.
                        int type = CallLog.Calls.MISSED_TYPE;
                        long dur = 0;
                        long subscriptionId = 0;

                        Cursor managedCursor = context.getContentResolver().query(uri, null, recordSql, recordSqlParam, null);
                        // moveToFirst is false for an empty cursor, so an empty range skips the
                        // loop and leaves results empty.
                        if (managedCursor != null && managedCursor.moveToFirst()) {
                            do {
                                id = managedCursor.getString( managedCursor.getColumnIndex(CallLog.Calls._ID));
                                number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));// mobile number
                                username = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));// name
                                if (AppUtils.isMarshmallowOrLater()) {
                                    photoUri = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                                }
                                photoId = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                                date = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                                type = Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.TYPE))); // call type
                                dur = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION)); // call duration

                                // The subscription_id column is only read on Lollipop or later;
                                // before that every record gets 0.
                                subscriptionId = AppUtils.isLollipopOrLater() ? managedCursor.getLong(managedCursor.getColumnIndex("subscription_id")) : 0;

                                String logTxt = id + ": " + username + " (" + number + ") - ";
                                // Only incoming, missed and outgoing rows are logged; other types
                                // pass through silently.
                                switch (type) {
                                    case CallLog.Calls.INCOMING_TYPE:
                                        logTxt += ": INCOMING";
                                        Log.v("usageAnalyzer", logTxt);
                                        break;
                                    case CallLog.Calls.MISSED_TYPE:
                                        logTxt += ": MISSED";
                                        Log.v("usageAnalyzer", logTxt);
                                        break;
                                    case CallLog.Calls.OUTGOING_TYPE:
                                        logTxt += ": OUTGOING";
                                        Log.v("usageAnalyzer", logTxt);
                                        break;
                                }

                                // Inside this do-while, continue jumps to the moveToNext
                                // condition, so a filtered row is skipped and the loop moves on;
                                // filter 0 keeps every type.
                                if (AppPreferences.callLogFilterIndex == 0) {

                                } else if (AppPreferences.callLogFilterIndex == 1) {
                                    if (type != CallLog.Calls.INCOMING_TYPE) {
                                        continue;
                                    }
                                } else if (AppPreferences.callLogFilterIndex == 2) {
                                    if (type != CallLog.Calls.OUTGOING_TYPE) {
                                        continue;
                                    }
                                } else if (AppPreferences.callLogFilterIndex == 3) {
                                    if (type != CallLog.Calls.MISSED_TYPE) {
                                        continue;
                                    }
                                }

                                CallRecord call = new CallRecord();
                                call.name = username;
                                call.id = id;
                                call.date = date;
                                call.number = number;
                                call.duration = dur;
                                call.photoUri = photoUri;
                                call.photoId = photoId;
                                call.type = type;
                                call.subscriptionId = subscriptionId;

                                // longest is raised for every row that passes the type filter,
                                // including zero-length calls that the next step may drop. It
                                // becomes maxDuration, the adapter's progress bar maximum, in
                                // onPostExecute, so rows drawn meanwhile keep the last maximum.
                                if (dur > longest) {
                                    longest = dur;
                                }

                                // With hideZeroDuration on, only calls longer than 0 seconds are
                                // kept and summed into totalDuration. With it off, every row is
                                // kept but totalDuration stays 0, so the header shows the count
                                // alone. The missed filter (3) keeps them too: a missed call lasts 0
                                // seconds.
                                if (hideZeroDuration == true && AppPreferences.callLogFilterIndex != 3) {
                                    if (call.duration > 0) {
                                        totalDuration += call.duration;
                                        results.add(call); // add data into list
                                    }
                                } else {
                                    results.add(call); // add data into list
                                }
                            }
                            while (managedCursor.moveToNext());
                            loaded = true;
                        }

                        if (managedCursor != null) {
                            managedCursor.close();
                        }
                    }

                    // Reverses the order the rows came in, and the adapter shows them in this
                    // reversed order.
                    Collections.reverse(results);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // Cleared first, so a reload asked for from now on can start its own task.
                    loading = false;

                    // The list is replaced rather than refilled; because adapter.items points at
                    // the same list and getCount and getView read items, notifyDataSetChanged
                    // shows the new rows.
                    calls = results;
                    maxDuration = longest;
                    if (adapter != null) {
                        adapter.items = calls;
                        adapter.notifyDataSetChanged();
                    }

                    long endTime = System.currentTimeMillis();
                    long startTime = startMillis;

                    // The same trimming as in showCallDetail: text beginning "00:" loses that
                    // prefix and two remaining characters get the short-second unit.
                    if (nameText != null) {
                        String duration = AppUtils.formatShortDuration(context, totalDuration);
                        if (duration.startsWith("00:")) {
                            duration = duration.substring(3);
                        }
                        if (duration.length() == 2) {
                            if (AppPreferences.isChinese) {
                                duration += context.getString(R.string.short_second);
                            } else if (AppPreferences.isJapanese) {
                                duration += context.getString(R.string.short_second);
                            } else {
                                duration += context.getString(R.string.short_second);
                            }
                        }

                        if (totalDuration > 0) {
                            nameText.setText(context.getString(R.string.call_name, calls.size()) + "  /  " + duration);
                        } else {
                            nameText.setText(context.getString(R.string.call_name, calls.size()));
                        }
                    }
                    updateTypeLabel();

                    // An empty result shows the no-info text in the empty view; any rows hide it.
                    if (listView != null && calls.size() == 0) {
                        if (emptyView != null) {
                            emptyView.setText(context.getString(R.string.no_info));
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                }

                long startMillis = 0;

                @Override
                protected void onPreExecute() {
                    startMillis = System.currentTimeMillis();

                    // The total is reset on the UI thread before doInBackground starts adding to
                    // it, so each load sums from zero.
                    totalDuration = 0;

                    loading = true;

                    super.onPreExecute();
                }
            };
            t.execute(1);
        }
    }

    /**
     * Runs on a background thread from the item click task and returns the calls with this number
     * in the saved range, filtered and reversed as in loadCalls. It resets and refills
     * maxDurationForNumber and totalDurationForNumber, which showCallDetail reads after the task
     * ends. Without context or permission it returns an empty list.
     */
    private List<CallRecord> queryCalls(Context context, String number) {

        List<CallRecord> records = new ArrayList<CallRecord>();

        maxDurationForNumber = 0;
        totalDurationForNumber = 0;

        if (context != null && PermissionUtil.hasPermissions(context, MainActivity.callLogPermissions)) {
            records = new ArrayList<CallRecord>();

            if (AppUtils.hasCallLog(context)) {

                Uri uri = Uri.parse("content://call_log/calls");

                long timeAgo = 0;
                Calendar calendar = Calendar.getInstance();
                switch (AppPreferences.callQueryRangeIndex) {
                    case 0: {
                        calendar.add(Calendar.DATE, -7);
                        timeAgo = calendar.getTimeInMillis();
                        break;
                    }
                    case 1: {
                        calendar.add(Calendar.DATE, -14);
                        timeAgo = calendar.getTimeInMillis();
                        break;
                    }
                    case 2: {
                        calendar.add(Calendar.DATE, -30);
                        timeAgo = calendar.getTimeInMillis();
                        break;
                    }
                    case 3: {
                        calendar.add(Calendar.DATE, -365);
                        timeAgo = calendar.getTimeInMillis();
                        break;
                    }
                    default:
                        break;
                }

                // Matching is by exact text equality on the number column.
                String recordSql = "date > ? AND number = ?";
                // number + "" turns null into the text "null", but the click handler only queries
                // for non-empty numbers.
                String[] recordSqlParam = new String[] { timeAgo + "", number + "" };

                String username = "";
                String rowNumber = "";
                String date = "";
                String id = "";
                String photoUri = "";
                String photoId = "";
                int type = CallLog.Calls.MISSED_TYPE;
                long dur = 0;
                long subscriptionId = 0;

                Cursor managedCursor = context.getContentResolver().query(uri, null, recordSql, recordSqlParam, null);

                if (managedCursor != null && managedCursor.moveToFirst()) {

                    do {
                        id = managedCursor.getString( managedCursor.getColumnIndex(CallLog.Calls._ID));
                        rowNumber = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));// mobile number
                        username = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));// name
                        if (AppUtils.isMarshmallowOrLater()) {
                            photoUri = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                        }
                        photoId = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                        date = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                        type = Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.TYPE))); // call type
                        dur = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION)); // call duration

                        subscriptionId = AppUtils.isLollipopOrLater() ? managedCursor.getLong(managedCursor.getColumnIndex("subscription_id")) : 0;

                        String logTxt = id + ": " + username + " (" + rowNumber + ") - ";
                        switch (type) {
                            case CallLog.Calls.INCOMING_TYPE:
                                logTxt += ": INCOMING";
                                Log.v("usageAnalyzer", logTxt);
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                logTxt += ": MISSED";
                                Log.v("usageAnalyzer", logTxt);
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                logTxt += ": OUTGOING";
                                Log.v("usageAnalyzer", logTxt);
                                break;
                        }

                        // As in loadCalls, continue advances to the next row through the while
                        // condition.
                        if (AppPreferences.callLogFilterIndex == 0) {

                        } else if (AppPreferences.callLogFilterIndex == 1) {
                            if (type != CallLog.Calls.INCOMING_TYPE) {
                                continue;
                            }
                        } else if (AppPreferences.callLogFilterIndex == 2) {
                            if (type != CallLog.Calls.OUTGOING_TYPE) {
                                continue;
                            }
                        } else if (AppPreferences.callLogFilterIndex == 3) {
                            if (type != CallLog.Calls.MISSED_TYPE) {
                                continue;
                            }
                        }

                        CallRecord call = new CallRecord();
                        call.name = username;
                        call.id = id;
                        call.date = date;
                        call.number = rowNumber;
                        call.duration = dur;
                        call.photoUri = photoUri;
                        call.photoId = photoId;
                        call.type = type;
                        call.subscriptionId = subscriptionId;

                        if (dur > maxDurationForNumber) {
                            maxDurationForNumber = dur;
                        }

                        // The same zero-duration rule as loadCalls, summed into the per-number
                        // total instead.
                        if (hideZeroDuration == true && AppPreferences.callLogFilterIndex != 3) {
                            if (call.duration > 0) {
                                totalDurationForNumber += call.duration;
                                records.add(call); // add data into list
                            }
                        } else {
                            records.add(call); // add data into list
                        }
                    }
                    while (managedCursor.moveToNext());
                }

                if (managedCursor != null) {
                    managedCursor.close();
                }
            }

            Collections.reverse(records);
        }

        return records;
    }

    /**
     * Public entry to loadCalls; the visibility and permission checks there still apply, so a
     * forced refresh on a hidden page does nothing.
     */
    public void refresh(boolean isForcedRefresh) {
        loadCalls(isForcedRefresh);
    }

    /**
     * Forces a reload and then re-checks permission, so a permission granted elsewhere while
     * paused shows the list on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh(true);
        updatePermissionView();
    }

    /**
     * The same list or prompt swap as setupViews, skipped until the layouts exist.
     */
    private void updatePermissionView() {

        try {

            if (permissionLayout != null && permissionLayout != null) {

                if (hasPermission() == false) {
                    listLayout.setVisibility(View.GONE);
                    permissionLayout.setVisibility(View.VISIBLE);
                } else {
                    listLayout.setVisibility(View.VISIBLE);
                    permissionLayout.setVisibility(View.GONE);
                }
            }

            updateTypeLabel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onItemAction(Context context, int position) {

    }

    private void onSetupDone() {

    }

    public void onDataChanged() {
    }

    public void onViewReleased() {

    }
    /**
     * Draws CallRecord rows for both the main list and the detail dialog, reading items rather
     * than the ArrayAdapter's own list, and tints the row whose id equals selectedId. It reads the
     * fragment's maxDuration, timeFormat and icon colours, so those must be set before rows are
     * drawn.
     */
    class CallLogAdapter extends ArrayAdapter<CallRecord> {

        Context context;
        /**
         * Can be reassigned after construction; getCount and getView both use it, which is how
         * loadCalls swaps in new results.
         */
        List<CallRecord> items;
        int layoutRes;
        String selectedId = "";

        public CallLogAdapter(Context context, int layoutRes, List<CallRecord> objects, String selectedId) {
            super(context, layoutRes, objects);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = objects;
            this.selectedId = selectedId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            View row = null;
            row = convertView;

            // Rows are recycled: a new row gets a ViewHolder stored in its tag and a reused row
            // hands it back, so the view lookups run once per inflated row.
            if (row == null)
            {
                row = View.inflate(getContext(), this.layoutRes, null);
                holder = new ViewHolder(row);

                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) row.getTag();
            }

            final CallRecord item = this.items.get(position);

            // A non-null name, even an empty one, takes the bold branch with the number on the
            // second line; otherwise the number or the unknown label stands in for the name and
            // the second line is cleared.
            if (item.name != null) {
                holder.nameText.setText(item.name);
                holder.numberText.setText(item.number);
                holder.nameText.setTypeface(null, Typeface.BOLD);
            } else {
                if (item.number != null) {
                    if (item.number.equals("") == false) {
                        holder.nameText.setText(item.number);
                    } else {
                        holder.nameText.setText(getString(R.string.unknown));
                    }
                } else {
                    holder.nameText.setText(getString(R.string.unknown));
                }
                holder.numberText.setText("");
                holder.nameText.setTypeface(null, Typeface.NORMAL);
            }

            // Only an all-numeric date string is parsed, as milliseconds; the abbreviated weekday
            // and date go to dateText and the HH:mm time to timeText.
            if (item.date != null && item.date.equals("") == false && AppUtils.isNumeric(item.date)) {
                try {
                    final long dateLong = Long.parseLong(item.date);

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTimeInMillis(dateLong);
                    String dateStr1 = cal1.get(Calendar.YEAR) + "-" + cal1.get(Calendar.MONTH) + "-" + cal1.get(Calendar.DATE);

                    Calendar cal2 = Calendar.getInstance();
                    String dateStr2 = cal2.get(Calendar.YEAR) + "-" + cal2.get(Calendar.MONTH) + "-" + cal2.get(Calendar.DATE);

                    String timeTxt = timeFormat.format(dateLong);

                    String dateTxt = DateUtils.formatDateTime(context, dateLong, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
                    holder.dateText.setText(dateTxt.trim());
                    holder.timeText.setText(timeTxt);
                    holder.dateText.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    // the date may fail to parse, so just hide it
                    holder.dateText.setVisibility(View.GONE);
                }
            } else {
                // no usable date, so just hide it
                holder.dateText.setVisibility(View.GONE);
            }

            String duration = "";
            // Durations of 0 and -1 give no text, so such an outgoing or incoming row reads as its
            // label followed by " - ".
            if (!(item.duration == -1 || item.duration == 0)) {
                duration = AppUtils.formatShortDuration(context, item.duration);
            }

            // The bar is scaled to the longest call of the last load: with maxDuration 600 and a
            // 150 second call it is a quarter full. Both values are cast to int.
            holder.progressBar.setMax((int) maxDuration);
            holder.progressBar.setProgress((int) item.duration);

            // Missed calls get red text and no duration; types other than outgoing, missed and
            // incoming hide the icon and leave the duration text empty.
            switch (item.type) {
                case CallLog.Calls.OUTGOING_TYPE:
                    holder.statusIcon.setImageResource(R.drawable.ic_outgoing);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(outgoingColor);
                    holder.dateText.setTextColor(Color.GRAY);
                    holder.durationText.setText(getString(R.string.outgoing) + " - " + duration);
                    holder.durationText.setTextColor(greyColor());
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    holder.statusIcon.setImageResource(R.drawable.ic_missed_incoming);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(Color.RED);
                    holder.dateText.setTextColor(Color.RED);
                    holder.durationText.setText(getString(R.string.missed));
                    holder.durationText.setTextColor(Color.RED);
                    break;
                case CallLog.Calls.INCOMING_TYPE:
                    holder.statusIcon.setImageResource(R.drawable.ic_incoming);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(incomingColor);
                    holder.dateText.setTextColor(Color.GRAY);
                    holder.durationText.setText(getString(R.string.incoming) + " - " + duration);
                    holder.durationText.setTextColor(greyColor());
                    break;
                default:
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.statusIcon.setColorFilter(Color.GRAY);
                    holder.dateText.setTextColor(Color.GRAY);
                    holder.durationText.setText("");
                    holder.durationText.setTextColor(greyColor());
                    break;
            }

            // Called for every bound row; the static cache spares repeated photo lookups for the
            // same number.
            loadContactPhoto(context, holder.photoView, item.name, item.number);

            // In the main list selectedId is empty; in the detail dialog it is the tapped call's
            // id. Every other row is reset to transparent, which recycled rows need.
            if (item.id.equals(selectedId)) {
                holder.holderLayout.setBackgroundColor(Color.parseColor("#55A7FFEB"));
            } else {
                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            if (item.number != null && !item.number.equals("")) {
                holder.phoneNumText.setText(item.number);
            } else {
                holder.phoneNumText.setText(getString(R.string.unknown));
            }

            // The separate number line shows only for rows with a non-empty name.
            if (item.name != null) {
                if (item.name.equals("")) {
                    holder.phoneNumText.setVisibility(View.GONE);
                } else {
                    holder.phoneNumText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.phoneNumText.setVisibility(View.GONE);
            }

            return row;
        }

        private int greyColor() {
            return Color.parseColor("#aaaaaa");
        }

        /**
         * Rows without a name get the grey placeholder; named rows with contacts permission get
         * the cached or newly loaded photo keyed by number, or a tinted placeholder when none is
         * found, permission is missing or loading fails. Only non-null photos are cached, so a
         * number without a photo is looked up again each time its row is drawn.
         */
        private void loadContactPhoto(Context context, ImageView imageView, String username, String phoneNum) {
            try {
                if (username == null) {
                    imageView.setImageResource(R.drawable.ic_person_call);
                    imageView.setColorFilter(Color.LTGRAY);
                } else if (username.equals("")) {
                    imageView.setImageResource(R.drawable.ic_person_call);
                    imageView.setColorFilter(Color.LTGRAY);
                } else {
                    boolean hasPermission = PermissionUtil.hasPermissions(context, MainActivity.contactPermissions);
                    if (hasPermission) {
                        Bitmap bmp = null;
                        try {
                            if (phoneNum != null) {
                                bmp = bitmapCache.get(phoneNum);
                                if (bmp == null) {
                                    bmp = AppUtils.getContactPhoto(context, phoneNum);
                                    if (bmp != null) {
                                        bitmapCache.put(phoneNum, bmp);
                                    }
                                }
                            }

                            if (bmp != null) {
                                imageView.setImageBitmap(bmp);
                                // The colour filter is cleared so a recycled ImageView doesn't
                                // tint the photo.
                                imageView.clearColorFilter();
                            } else {
                                imageView.setImageResource(R.drawable.ic_person_call);
                                imageView.setColorFilter(Color.parseColor("#00C853"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            imageView.setImageResource(R.drawable.ic_person_call);
                            imageView.setColorFilter(Color.parseColor("#00C853"));
                        }
                    } else {
                        imageView.setImageResource(R.drawable.ic_person_call);
                        imageView.setColorFilter(Color.parseColor("#00C853"));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                imageView.setImageResource(R.drawable.ic_person_call);
                imageView.setColorFilter(Color.LTGRAY);
            }
        }

        /**
         * Null items count as an empty list.
         */
        @Override
        public int getCount(){
            if (this.items == null) {
                return 0;
            } else {
                return this.items.size();
            }
        }
    }

    /**
     * Holds a row's child views, found once by id; the main list and the detail dialog use the
     * same row layout.
     */
    static class ViewHolder {
        public TextView nameText;
        public TextView dateText;
        public TextView timeText;
        public TextView numberText;
        public TextView durationText;
        public TextView phoneNumText;
        public ImageView photoView;
        public ImageView statusIcon;
        public ProgressBar progressBar;
        public LinearLayout holderLayout;

        public ViewHolder(View v)
        {
            nameText = (TextView) v.findViewById(R.id.tvName);
            dateText = (TextView) v.findViewById(R.id.tvDate);
            timeText = (TextView) v.findViewById(R.id.tvTime);
            numberText = (TextView) v.findViewById(R.id.tvNumber);
            durationText = (TextView) v.findViewById(R.id.tvDuration);
            phoneNumText = (TextView) v.findViewById(R.id.tvPhoneNum);
            photoView = (ImageView) v.findViewById(R.id.image);
            statusIcon = (ImageView) v.findViewById(R.id.status);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
            holderLayout = (LinearLayout) v.findViewById(R.id.holderLayout);
        }
    }
}
