/*
 * Shows a rating screen for a song: either a plain message from the launching intent, or a rating
 * bar whose first user rating is posted to a server, which replies with an average and per-star
 * vote counts. The rating listener sets up the chart axes and sends the vote on a background
 * thread. That thread parses the JSON reply into bar entries and the static avg, then hands back
 * to the UI thread, where setData turns the entries into a five-row horizontal bar chart. An empty
 * or failed reply re-enables the bar so the user can rate again, and touching the main image
 * closes the screen.
 */
package gr.calteto.jazzfm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import widgets.JSONRetriever;

public class RateActivity extends Activity implements OnChartValueSelectedListener {
	
	private Typeface font_bold;
	HorizontalBarChart mChart;
	/**
	 * Average from the last reply that carried an "avg" key. It is static, so every instance of
	 * the activity shares it and a reply without that key leaves the previous value in place; it
	 * is shown only when above zero.
	 */
	static float avg = 0.f;

	public RateActivity() {
		// Loaded through the application context because the activity's own base context is not
		// attached yet during construction, so App's context must already be available.
		font_bold   = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		
		Intent intent = getIntent();
		final String songTitle = intent.getStringExtra("title");
		final String station = intent.getStringExtra("station");
		final String stationId = intent.getStringExtra("station_id");
		String message = intent.getStringExtra("message");
		
		TextView title = (TextView) findViewById(R.id.title);
		final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		
		ImageView mainImg = (ImageView) findViewById(R.id.mainImg);
		mainImg.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch is not consumed, but the activity still finishes on
				// the first touch event it sees.
				RateActivity.this.finish();
				return false;
			}
		});
		
		// A non-empty "message" extra replaces the rating UI: the text may wrap to any number of
		// lines and the rating bar is hidden, so no vote can be sent from this screen.
		if (message != null && message.length() > 0) {
			title.setText(message);
			title.setTypeface(font_bold);
			title.setMaxLines(Integer.MAX_VALUE);
			ratingBar.setVisibility(View.GONE);
		} else {
			
			final TextView ratingAvg = (TextView) findViewById(R.id.ratingAvg);
            
			title.setText(songTitle);
			title.setTypeface(font_bold);
			
			mChart = (HorizontalBarChart) findViewById(R.id.hbarchart);
	        mChart.setOnChartValueSelectedListener(this);
	        mChart.setDrawBarShadow(true);
	        mChart.setDrawValueAboveBar(true);

	        mChart.setDescription("");
	        mChart.setMaxVisibleValueCount(5);
	        mChart.setPinchZoom(false);
	        mChart.setPinchZoom(false);
	        mChart.setDrawGridBackground(false);
			
	        RatingBar.OnRatingBarChangeListener ratingChangedListener = new RatingBar.OnRatingBarChangeListener() {
	            @Override
	            public void onRatingChanged(RatingBar ratingBar, final float rating,
	                                        boolean fromUser) {
	            	// Programmatic setRating calls below (the reset to 0 or the server average)
	            	// also fire this listener; this check stops them from sending another vote.
	            	if (!fromUser)
	            		return;
	            	// Disabled while the request runs so only one vote is in flight; it is
	            	// re-enabled only when the reply yields no bars.
	            	ratingBar.setEnabled(false);
	            	
	                XAxis xl = mChart.getXAxis();
	                xl.setPosition(XAxis.XAxisPosition.BOTTOM);
	                xl.setTypeface(font_bold);
	                xl.setDrawAxisLine(true);
	                xl.setDrawGridLines(true);
	                xl.setGridLineWidth(.3f);
	                xl.setTextColor(Color.WHITE);
	                
	                YAxis yl = mChart.getAxisLeft();
	                yl.setEnabled(false);
	                
	                YAxis yr = mChart.getAxisRight();
	                yr.setEnabled(false);
	            	
		            String appdomain = getResources().getString(R.string.appdomain);
	        		String parserRateSong = getResources().getString(R.string.parserratesong);
	        		
	        		final String urlRateSong = appdomain+parserRateSong;
		        	
		    		new Thread(new Runnable() {
		    			public void run() {
		    				// Filled on the worker thread and read on the UI thread only after the
		    				// request has finished, from the finally block.
		    				final ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		    					
		    				try { 
		    							
			    				// Form-encoded body with every value URL-encoded as UTF-8; the
			    				// device is identified by its ANDROID_ID, and the rating goes as a
			    				// float string, e.g. 4 stars is sent as "4.0".
			    				String urlParameters = 
			                                "give_permission=" + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8")
			                                + "&rate="           + URLEncoder.encode(String.valueOf(rating), "UTF-8")
			                                + "&title="          + URLEncoder.encode(songTitle, "UTF-8")
			                                + "&station="        + URLEncoder.encode(station, "UTF-8")
			                                + "&station_id="     + URLEncoder.encode(stationId, "UTF-8")
			                                + "&deviceToken="    + URLEncoder.encode(Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8");
			    				
			                    String resp = JSONRetriever.main(urlRateSong, urlParameters);
			    					
			                    // Expected reply: an "avg" string plus, under every other key, an
			                    // object with "rate" and "count" strings, e.g.
			                    // {"avg":"3.5","k":{"rate":"5","count":"12"}}.
			                    if (resp != null && resp.length() > 0) {
			                    	JSONObject jsonObject = new JSONObject(resp);
			                                
			                    	Iterator<String> iter = jsonObject.keys();
			                    	// Loops length() times and calls next() once per pass, so each
			                    	// key is visited exactly once.
			                    	for (int i = 0; i < jsonObject.length(); i++) {
			                    		String key = iter.next();
			                    					
			                    		if (key.equals("avg")) {
			                    			String avgStr = jsonObject.getString("avg"); 
			                    			avg = Float.parseFloat(avgStr);
			                    		} else {
			                    			JSONObject jObject = jsonObject.getJSONObject(key);
			                    					
			                    			String rate = jObject.getString("rate");
			                    			String count = jObject.getString("count");
			                    					
			                    			// Count becomes the bar length and rate minus one the
			                    			// row index, so rates 1 to 5 map to rows 0 to 4; in
			                    			// the example, rate 5 with count 12 gives BarEntry(12,
			                    			// 4), drawn in the row labelled "5".
			                    			yVals1.add(new BarEntry(Integer.parseInt(count), Integer.parseInt(rate) - 1));
			                    		}
			                    	}
			                                
			                    }
		    				} catch (IOException e) {
		    					e.printStackTrace();
		    				} catch (JSONException e) {
		    					e.printStackTrace();
		    				} finally {
		    					// Posted from finally so the UI is updated after success and after
		    					// any caught I/O or JSON error alike; with no entries the bar
		    					// resets to 0 and can be used again.
		    					runOnUiThread(new Runnable() {
		    		                public void run() {
		    							if (yVals1.size() > 0) {
		    								mChart.setVisibility(View.VISIBLE);
		    								if (RateActivity.avg > 0) {
		    									// Replaces the user's vote with the shared average;
		    									// this call is not from the user, so the listener
		    									// ignores it.
		    									ratingBar.setRating((float)avg);
		    									
		    									ratingAvg.setVisibility(View.VISIBLE);
				    	                    	ratingAvg.setTypeface(font_bold);
				                            	// Two decimals in the default locale, e.g. 3.5 shows
				                            	// as "3.50".
				                            	ratingAvg.setText(String.format("%.2f", avg));
		    								}
		    			                        
		    								setData(5, yVals1);
		    				                mChart.animateY(500);
		    				                
		    				                Legend l = mChart.getLegend();
		    				                l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		    				                l.setFormSize(8f);
		    				                l.setXEntrySpace(4f);
		    							} else {
		    								ratingBar.setRating(0);
		    								ratingBar.setEnabled(true);
		    							}
		    			            }
		    					});
		    	            }
		    	        }}).start();	            
	            }
	        };
	        
	        ratingBar.setOnRatingBarChangeListener(ratingChangedListener);
		}

	}
	
	/**
	 * Builds count row labels ("1" to "5" for count 5) and one data set from the entries, coloured
	 * by row index from orange-red at row 0 to green at row 4. A colour is appended only for an
	 * entry whose index plus one matches a label, so the colour list follows the entries in order.
	 */
	private void setData(int count, ArrayList<BarEntry> yVals1) {

        ArrayList<String> xVals = new ArrayList<String>();

        for (int i = 0; i < count; i++) {
            xVals.add(String.valueOf((i+1)));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(35f);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < yVals1.size(); i++) {
        	for (int j = 0; j < xVals.size(); j++) {
        		if (String.valueOf(yVals1.get(i).getXIndex() + 1).equals(xVals.get(j))) {
        			if (yVals1.get(i).getXIndex() == 4)
        				colors.add(Color.rgb(159, 192, 90));
        			else if (yVals1.get(i).getXIndex() == 3)
        				colors.add(Color.rgb(173, 214, 51));
        			else if (yVals1.get(i).getXIndex() == 2)
        				colors.add(Color.rgb(255, 216, 52));
        			else if (yVals1.get(i).getXIndex() == 1)
        				colors.add(Color.rgb(255, 178, 52));
        			else if (yVals1.get(i).getXIndex() == 0)
        				colors.add(Color.rgb(255, 139, 90));
        			else
        				colors.add(App.getContext().getResources().getColor(R.color.list_img_bg));
        		}
        	}
        }

        set1.setColors(colors);

        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);
        data.setValueTypeface(font_bold);

        mChart.setData(data);
        mChart.getLegend().setEnabled(false);
    }

	@SuppressLint("NewApi")
	@Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // Only logs the selected bar's bounds and on-screen position; nothing else reacts to a
        // selection.
        if (e == null)
            return;

        RectF bounds = mChart.getBarBounds((BarEntry) e);
        PointF position = mChart.getPosition(e, mChart.getData().getDataSetByIndex(dataSetIndex).getAxisDependency());

        Log.i("bounds", bounds.toString());
        Log.i("position", position.toString());
    }

    @Override
    public void onNothingSelected() { }
}
