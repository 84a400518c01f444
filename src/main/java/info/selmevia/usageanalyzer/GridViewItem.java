package info.selmevia.usageanalyzer;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view that is measured as a square, using its width for both dimensions.
 */
public class GridViewItem extends AppCompatTextView {
    public GridViewItem(Context context) {
        super(context);
    }

    public GridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * heightMeasureSpec is ignored, so height attributes have no effect. A 120 px wide column
     * yields a 120 by 120 item.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // use the width spec for the height as well to keep the item square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }



}
