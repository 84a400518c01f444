/*
 * Draws a fixed heat-map grid inside a LinearLayout: setup creates 200 points with values 0 to
 * 199, then inflates the chart and label layouts and adds them as children. ChartAdapter reads
 * that same points list and colours each cell by position: a weekday letter in the first cell of
 * each row, white for the trailing cells, and otherwise a blue fill whose opacity grows with the
 * point's value. The constructors build nothing, so setup must be called before any cells show.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.chaoji.useing.R;

import java.util.ArrayList;

public class TwoDimensionalDistributionChartView extends LinearLayout { 

	private Context context;	
	private View chartView;
	private GridView gridView;		
	
	private String titleText;
	private String unitText;
	
	private ChartAdapter gridAdapter;
    /**
     * Shared with ChartAdapter, which uses it as its backing list; setup fills it.
     */
    private ArrayList<TimeHolder> points = new ArrayList<TimeHolder>();
    
    private View labelView;

	public TwoDimensionalDistributionChartView(Context context) {
		super(context);
		this.context = context;

	}

	public TwoDimensionalDistributionChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}
	
	public void setup(String titleText, String unitText) {
		this.titleText = titleText;
		this.unitText = unitText;
		
		// Each call appends 200 points whose value equals their index.
		for (int i = 0; i != 200; i++)
		{
			TimeHolder p = new TimeHolder();
			p.value = i;
			points.add(p);
		}
		
		buildViews();
	}

	private void buildViews() {

		LayoutInflater inflater = LayoutInflater.from(this.context);
		
		
		chartView = inflater.inflate(R.layout.two_dimensional_distribution_chart_view, null);
		
		
		gridView = (GridView)chartView.findViewById(R.id.grid);
		
		gridAdapter = new ChartAdapter(context, R.layout.d2chart_list_row);
		gridView.setAdapter(gridAdapter);
		
		labelView = inflater.inflate(R.layout.two_dimensional_distribution_chart_label, null);
		
		
		this.addView(chartView);
		this.addView(labelView);
		

		noOp();


	}
	

	private void noOp() {

	}
	
	class ChartAdapter extends ArrayAdapter<TimeHolder> {

		Context context;
		int layoutRes;

		public ChartAdapter(Context context, int resource) {
			super(context, resource, points);
			this.context = context;
			this.layoutRes = resource;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChartCellHolder holder = null;
						
			if (convertView == null) {
				convertView = View.inflate(getContext(), layoutRes, null);
				holder = new ChartCellHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ChartCellHolder) convertView.getTag();
			}

			// Cells are recycled, so text and background are both set on every path below.
			TimeHolder p = points.get(position);
			// A recycled cell may still show a weekday letter; only letter cells set one below.
			holder.gridItem.setText("");
			
			// 25 cells per row: the first one holds the weekday letter
			int xPos = position%25;
			
			// Rows 0 to 6 get M T W T F S S; cell 175 is row 7, column 0, which matches no letter
			// and stays blank on white.
			if (xPos==0)
			{										
								
				int yPos = position/25;
				
				if (yPos==0)
				{
					holder.gridItem.setText("M");
				}
				else if (yPos==1)
				{
					holder.gridItem.setText("T");
				}
				else if (yPos==2)
				{
					holder.gridItem.setText("W");
				}
				else if (yPos==3)
				{
					holder.gridItem.setText("T");
				}
				else if (yPos==4)
				{
					holder.gridItem.setText("F");
				}
				else if (yPos==5)
				{
					holder.gridItem.setText("S");
				}
				else if (yPos==6)
				{
					holder.gridItem.setText("S");
				}
				
				holder.gridItem.setBackgroundColor(Color.WHITE);
				
			}
			else if (position >175)
			{
				// Positions 176 to 199, the rest of row 7, are white, so the last row shows no
				// values.
				holder.gridItem.setBackgroundColor(Color.WHITE);
			}
			else
			{
				// Example: cell 30 has value 30, giving alpha 127 of 255; every value above 60 is
				// fully opaque.
				int alpha = alphaFor(p.value);
				holder.gridItem.setBackgroundColor(Color.parseColor("#2962FF"));
				holder.gridItem.getBackground().setAlpha(alpha);

			}


			return convertView;
		}

		@Override
		public int getCount() {
			if (points == null) {
				return 0;
			} else {
				return points.size();
			}
		}

	}


	/**
	 * Maps 0 to 60 linearly onto 0 to 255 at 4.25 per unit, truncating the fraction, so 60 gives
	 * exactly 255; larger values are capped at 255.
	 */
	private int alphaFor(long value) {
		int result = 255;
		if (value > 60) {
			result = 255;
		} else {
			result = (int) (value * 4.25f);
		}
		return result;
	}


	static class ChartCellHolder {

		private final GridViewItem gridItem;
		public ChartCellHolder(View base) {
			gridItem = (GridViewItem) base.findViewById(R.id.gridViewItem);

		}
	}

}
