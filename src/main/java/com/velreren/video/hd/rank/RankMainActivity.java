/*
 * Entry screen for rankings: holds a list view and three fixed category labels, clears the title
 * text, and on a row tap opens RankListActivity with that row's index as "itemposition", which
 * RankListActivity uses to choose its title. Both transitions use animation ids 0.
 * MoreMainListAdapter is a BaseAdapter over a list of strings that inflates one row layout per
 * item and tags each row with a holder.
 */
package com.velreren.video.hd.rank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.utils.QYUtils;

import java.util.ArrayList;
import java.util.List;

public class RankMainActivity extends Activity {
    private ListView rankMainList;
    private List<String> videoList = new ArrayList<String>();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rank_main);
        
        rankMainList = (ListView) findViewById(R.id.rank_main_list);
        initTestData();
        rankMainList.setAdapter(new MoreMainListAdapter(this, this, videoList, R.layout.update_item_list, null, null));
        
        TextView textView =(TextView)findViewById(R.id.title_text);
        textView.setText("");
        rigesterEvent();
    }

    private void rigesterEvent() {
        rankMainList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row text is read back through the adapter, so getItem must return a String
                // for every position or this cast throws.
                String itemText = (String) parent.getAdapter().getItem(position);
                QYUtils.printLog("RankMainActivity", itemText);
                Intent intent = new Intent(RankMainActivity.this, RankListActivity.class);
                // Index 0, 1 or 2 for the three labels; RankListActivity treats 1 and 2 specially
                // and leaves 0 with its default title bar.
                intent.putExtra("itemposition", position);
                startActivity(intent);
            		// Called right after startActivity so the switch uses the given zero animation
            		// ids instead of the default transition.
            		QYUtils.overridePendingTransition(RankMainActivity.this, 0, 0);
            }
        });
    }

    private void initTestData() {
        videoList.add("\ufffd\u0232\ufffd\ufffd\ufffd");
        videoList.add("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        videoList.add("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
    }
    
    static class MoreMainListAdapter extends BaseAdapter {

        private Activity mActivity = null;
        private String mConstraint = null;
        private boolean mConstraintIsValid = false;
        private List<String> mList;
        private int layoutResource;

        /**
         * Keeps only the list, the layout and the activity; the context, from and to arguments are
         * dropped.
         */
        MoreMainListAdapter(Context context, Activity currentactivity,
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

            View v = contentView;
            LayoutInflater mInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Reuses the recycled row when one is passed; otherwise inflates layoutResource
            // without attaching it to parent.
            if (contentView == null) {
                v = mInflater.inflate(layoutResource, parent, false);
            }

            ViewHolder vh = new ViewHolder();
            vh.indexItemText = (TextView) v.findViewById(R.id.more_item_text);
            vh.indexItemText.setText(mList.get(position));
            v.setTag(vh);

            return v;
        }

        static class ViewHolder {
            TextView indexItemText;
            ImageView indicatorImg;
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
            // The position doubles as the row id.
            return position;
        }
    }

    
}
