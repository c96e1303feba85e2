/*
 * Single click handler for the ranking title bar: the return button closes RankListActivity
 * without a transition animation, and the four period buttons behave as one exclusive group.
 */
package com.velreren.video.hd.rank;

import android.view.View;
import android.view.View.OnClickListener;

import com.velreren.video.hd.R;
import com.velreren.video.hd.utils.QYUtils;

public class RankTitleBarController implements OnClickListener {
    private RankListActivity mActivity;
 
    /**
     * Ids of the period buttons in the exclusive group; btn_return is not part of it.
     */
    private int[] buttons;  
      
    public RankTitleBarController(RankListActivity activity) {
        mActivity = activity;
        buttons = new int[] {
        		R.id.rank_all_btn,
        		R.id.rank_day_btn,
        		R.id.rank_week_btn,
                R.id.rank_month_btn,

        };
    }
    
    @Override
    public void onClick(View v) {
        // Views with any other id fall through the switch with no effect.
        switch (v.getId()) {
            case R.id.btn_return:
                mActivity.finish();
                // Called right after finish so the closing transition uses zero animation ids.
                QYUtils.overridePendingTransition(mActivity, 0, 0);
                break;
            case R.id.rank_day_btn:
                setSelectedBtn(v);
                break;
            case R.id.rank_week_btn:
                setSelectedBtn(v);
                break;
            case R.id.rank_month_btn:
            	setSelectedBtn(v);
                break;
            case R.id.rank_all_btn:
                setSelectedBtn(v);
                break;
        }
    }
    
    /**
     * Selects the tapped button first, then clears every other selected group member, so
     * afterwards only the tapped one of the four stays selected.
     */
    private void setSelectedBtn(View v) {
        v.setSelected(true);

        for (int button_id : buttons) {
            View btn = mActivity.findViewById(button_id);
            if (v.getId() != button_id && btn.isSelected()) {
                btn.setSelected(false);
            }
        }
    }
}
