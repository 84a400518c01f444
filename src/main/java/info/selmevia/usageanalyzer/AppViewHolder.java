/*
 * Keeps one grid cell's views, found once from the inflated row, so rebinding a reused cell needs
 * no further findViewById lookups.
 */
package info.selmevia.usageanalyzer;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chaoji.useing.R;

/**
 * Views of one app cell in the traffic grid. packageName names the app the cell shows now, so a
 * late icon load can tell whether the cell was reused.
 */
public class AppViewHolder {
    public ImageView iconView;
    public TextView nameView;
    public TextView timeView;
    public ProgressBar progressBar;
    /**
     * Starts empty, so a new cell matches no package until it is first bound.
     */
    public String packageName = "";

    public AppViewHolder(View row) {
        iconView = (ImageView) row.findViewById(R.id.image);
        nameView = (TextView) row.findViewById(R.id.tvName);
        timeView = (TextView) row.findViewById(R.id.tvDuration);
        progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
    }
}
