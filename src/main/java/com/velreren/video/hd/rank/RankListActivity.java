/*
 * Shows a ranking screen: a title bar whose look depends on the "itemposition" extra, a list of
 * albums, four period buttons and a scrolling category bar. onCreate sets up the title from that
 * extra, fills videoList with three fixed albums and hands it to RankListAdapter, which inflates
 * one row per album and binds title, rating and duration. Clicks on the return and period buttons
 * all go to one RankTitleBarController, which either finishes the screen or keeps a single period
 * button selected. The category bar only logs the text of the chosen item.
 */
package com.velreren.video.hd.rank;

import android.app.Activity;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.FlickBar;
import com.velreren.video.hd.utils.QYUtils;

import java.util.ArrayList;
import java.util.List;

public class RankListActivity extends Activity {
    private final static String TAG = "RankListActivity";

    /**
     * Owned by this activity and shared with the adapter by reference; it is filled before the
     * adapter is attached, so the first layout already sees all three rows.
     */
    private List<Album> videoList = new ArrayList<Album>();

    private RankTitleBarController controller;

    @Override
    public void onCreate (Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.ranklist);
        // getExtras returns null when the launching intent carries no extras, so this screen must
        // be started with "itemposition" set, as RankMainActivity does with the tapped row's
        // index.
        Bundle extras = getIntent().getExtras();
        int itemposition = extras.getInt("itemposition");
        TextView textView =(TextView)findViewById(R.id.title_text);
        View rightView = findViewById(R.id.titlebar_rank_right);
        // Positions 1 and 2 hide the right-hand part of the title bar and show a text title
        // instead; any other position, including 0, keeps the layout defaults.
        if(itemposition == 1){
            rightView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        }else if(itemposition == 2){
            rightView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE); 
            textView.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");	
        }
        ListView rankList = (ListView) findViewById(R.id.rank_list);
        initTestData();
        // The constructor keeps only the list, the row layout and this activity; the context, from
        // and to arguments are not stored.
        RankListAdapter rankListAdapter = new RankListAdapter(
                getApplication(), this, videoList, R.layout.ranklist_item, new String[] {
                }, new int[] {
                });
        rankList.setAdapter(rankListAdapter);
        rankList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // One controller serves the return button and all four period buttons, so the period
        // buttons share its selection handling.
        controller = new RankTitleBarController(this);  
        
        Button btn_return = (Button) findViewById(R.id.btn_return);
        btn_return.setOnClickListener(controller);
        
        //日排行
        Button rankDay = (Button) findViewById(R.id.rank_day_btn);
        rankDay.setOnClickListener(controller);
        //周排行
        Button rankWeek = (Button) findViewById(R.id.rank_week_btn);
        rankWeek.setOnClickListener(controller);
        //月排行
        Button rankMonth = (Button) findViewById(R.id.rank_month_btn);
        rankMonth.setOnClickListener(controller);
        //总排行    
        Button rankAll = (Button) findViewById(R.id.rank_all_btn);
        rankAll.setOnClickListener(controller);
        initFlickBar();
    }
    
    /**
     * Fills the bar with nine labels and selects the first one before the listener is attached.
     */
    private void initFlickBar(){
    	FlickBar flickBar = (FlickBar)findViewById(R.id.flikbar);
    	List<String> flickbarData = new ArrayList<String>();
    	flickbarData.add("\ufffd\ufffd\ufffd\ufffd");
    	flickbarData.add("\u03f2\ufffd\ufffd");
    	flickbarData.add("\u057d\ufffd\ufffd");
    	flickbarData.add("\ufffd\ufffd\ufffd\ufffd");
    	flickbarData.add("\ufffd\ufffd\ufffd");
    	flickbarData.add("\ufffd\ufffd\ufffd\ufffd");
    	flickbarData.add("\ufffd\ufffd\ufffd\ufffd");
    	flickbarData.add("\ufffd\ufffd\ufffd\ufffd");
    	flickbarData.add("\ufffd\ufffd\ufffd\ufffd");
    	flickBar.setItems(flickbarData);
    	flickBar.setSelectedItem(0);
    	flickBar.setItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int position, long id) {
				// Casts the item view to TextView, so the bar's item views must be TextViews or
				// this throws ClassCastException.
				String selectItem = (String)((TextView)view).getText(); 
				QYUtils.printLog(TAG, "the selected item's text is: " + selectItem);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
    }

    /**
     * Three fixed albums with ids "1" to "3"; rates are on a scale the adapter halves for the
     * rating bar.
     */
    private void initTestData() {
        Album video1 = new Album("1");
        video1.setTitle("\ufffd\ufffd\ufffd1");
        video1.setRate(9.4f);
        video1.setDuration("02:40:53");

        Album video2 = new Album("2");
        video2.setTitle("\ufffd\ufffd\ufffd2");
        video2.setRate(9.1f);
        video2.setDuration("02:40:53");

        Album video3 = new Album("3");
        video3.setTitle("\ufffd\ufffd\ufffd3");
        video3.setRate(1.5f);
        video3.setDuration("02:40:53");

        videoList.add(video1);
        videoList.add(video2);
        videoList.add(video3);
    }

    static class RankListAdapter extends BaseAdapter {

        private RankListActivity mActivity = null;

        private String mConstraint = null;

        private boolean mConstraintIsValid = false;

        private List<Album> mList;

        private int layoutResource;

        /**
         * Keeps the list by reference, so later changes to videoList reach the adapter when the
         * list view next refreshes.
         */
        RankListAdapter(Context context, RankListActivity currentactivity,
                List list, int layout, String[] from, int[] to) {
            mList = list;
            layoutResource = layout;
            mActivity = currentactivity;
        }

        public void setActivity(RankListActivity newactivity) {
            mActivity = newactivity;
        }

        /**
         * Called when a new view for a new row is needed
         **/
        public View getView(int position, View contentView, ViewGroup parent) {

            // Reuses the recycled row when one is passed; otherwise inflates layoutResource
            // without attaching it, since the ListView adds the row itself.
            View v = contentView;
            LayoutInflater mInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (contentView == null) {
                v = mInflater.inflate(layoutResource, parent, false);
            }

            // A new holder is built and every view is looked up on each call, recycled row or not;
            // the holder is then stored as the row's tag.
            ViewHolder vh = new ViewHolder();
            vh.videoTitle = ((TextView) v.findViewById(R.id.video_title));
            vh.videoRateText = ((TextView) v.findViewById(R.id.videorate_text));
            vh.videoRateBar = ((RatingBar) v
                    .findViewById(R.id.video_ratingBar));
            vh.videoDuration = ((TextView) v.findViewById(R.id.video_duration));
            vh.playButton = ((ImageView) v.findViewById(R.id.play_indicator));

            vh.videoTitle.setText(mList.get(position).getTitle());
            vh.videoRateText.setText(mList.get(position).getRate() + "\ufffd\ufffd");

            // Halves the rate for the bar: 9.4 becomes 4.7 stars and 1.5 becomes 0.75.
            vh.videoRateBar.setRating(mList.get(position).getRate() / 2);

            vh.videoDuration.setText(mList.get(position).getDuration());
            // A fresh listener is set on every bind, replacing the previous one on a recycled row;
            // tapping the play icon only logs.
            vh.playButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    QYUtils.printLog(TAG, "the playButton onclicked!");
                }
            });
            v.setTag(vh);
            return v;
        }

        static class ViewHolder {
            TextView videoTitle;

            ImageView videoCoverImg;

            TextView videoRateText;

            RatingBar videoRateBar;

            TextView videoDuration;

            ImageView playButton;

            char[] charBuffer;

            CharArrayBuffer charArrayBuffer;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The row id is the position, so ids stay stable only while the list order does not
            // change.
            return position;
        }
    }
}
