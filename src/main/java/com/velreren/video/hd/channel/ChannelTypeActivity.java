/*
 * Shows a channel picker made of eight image tiles. Each tile's click starts ChannelListActivity
 * with an integer "categoryId" extra, chosen by the tile's view id. On creation the screen
 * registers itself in QYUIController's static fields and asks TabBarController to mark the channel
 * tab. Back opens an exit dialog instead of closing the screen, and Search switches to the search
 * tab.
 */
package com.velreren.video.hd.channel;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreren.video.hd.QIYIMenuActivity;
import com.velreren.video.hd.R;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;
import com.velreren.video.hd.utils.TabBarController;

public class ChannelTypeActivity extends QIYIMenuActivity {

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or the framework throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.channel_type);
		
		((TextView)findViewById(R.id.title_text)).setText(R.string.title_channel);

		ImageView movieImageView = (ImageView) findViewById(R.id.movie);
		ImageView TVImageView = (ImageView) findViewById(R.id.TV);
		ImageView recordImageView = (ImageView) findViewById(R.id.record);
		ImageView funImageView = (ImageView) findViewById(R.id.fun);
		ImageView cartoonImageView = (ImageView) findViewById(R.id.cartoon);
		ImageView tourismImageView = (ImageView) findViewById(R.id.tourism);
		ImageView publicityImageView = (ImageView) findViewById(R.id.publicity);
		ImageView hdImageView = (ImageView) findViewById(R.id.hd);
		
		// Every tile gets its own ButtonEvent instance. They keep no state and tell tiles apart
		// only by view id, so one shared instance would behave the same.
		movieImageView.setOnClickListener(new ButtonEvent());
		TVImageView.setOnClickListener(new ButtonEvent());
		recordImageView.setOnClickListener(new ButtonEvent());
		funImageView.setOnClickListener(new ButtonEvent());
		cartoonImageView.setOnClickListener(new ButtonEvent());
		tourismImageView.setOnClickListener(new ButtonEvent());
		publicityImageView.setOnClickListener(new ButtonEvent());
		hdImageView.setOnClickListener(new ButtonEvent());
		
		// Anything that later reads these static QYUIController fields will reach this instance.
		QYUIController.setActiveActivity(this);
		QYUIController.mUnFinishFirstActivity = this;
		TabBarController.updateButtonBar(ChannelTypeActivity.this, R.id.channeltab);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	// Back never finishes the activity here; leaving is left to the exit dialog. For every
    	// key, the call still ends in the superclass handler below.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			ShowDialogUtils.showExitDialog(ChannelTypeActivity.this);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			TabBarController.activateTab(ChannelTypeActivity.this, R.id.searchtab);
		}
		
    	return super.onKeyUp(keyCode, keyEvent);
	}

    private class ButtonEvent implements  View.OnClickListener {

		public void onClick(View v) {
			
			// The intent is built before the switch, so a view id matching no case still launches
			// ChannelListActivity, just without a "categoryId" extra.
			final Intent intent = new Intent(ChannelTypeActivity.this, ChannelListActivity.class);
			
			switch(v.getId()) {
				

	            // The ids do not follow tile order: movie 1, TV 2, record 3, cartoon 4, fun 7,
	            // tourism 9, publicity 11, hd -2, as Category names them.
	            case R.id.movie:
	            {
	            	intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_MOIVE);
	            	break;
	            }
				case R.id.TV:
				{
					intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_TV);
					break;
				}
				case R.id.record:
				{
					intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_RECORD);
					break;
				}						
				case R.id.fun:
				{
					intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_FUN);
					break;
				}							
				case R.id.cartoon:
				{
					intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_CARTOON);
					break;
				}							
				case R.id.tourism:
				{
					intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_TOURISM);
					break;
				}							
				case R.id.publicity:
				{
					intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_PUBLICITY);
					break;
				}							
				case R.id.hd:
				{
					intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_HD);
					break;
				}
			}
			startActivity(intent);
			// Two zeros are passed to QYUtils in an Object array right after startActivity, which
			// is the point where a pending transition applies.
			QYUtils.overridePendingTransition(ChannelTypeActivity.this,new Object[]{0,0});
		}
    }

}
