/*
 * Shows the logged-in user's account name and VIP expiry as a two-row list, with an options-menu
 * item that logs out. onCreate reads the user from QYUIController.user, so that field must be set
 * before this activity starts. Logging out clears both the stored login, through
 * SharedPreferencesService, and that shared field, then closes the screen.
 */
package com.velreren.video.hd.myqiyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

public class AccountActivity extends Activity{
	
	/**
	 * The same id is used when the item is added in onCreateOptionsMenu and when it is matched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_EXIT_ACCOUNT = Menu.FIRST;
	
	private SharedPreferencesService sps;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myqiyi_account);
        
        User user = QYUIController.user;
        String accountName = getString(R.string.myqiyi_account_name) + user.getAcount();
        String accountDeadline;
        //this is control the vip deadline
        if(user.getDeadLine() == null){
        	// A null deadline is treated as "not a VIP", so no date text is shown.
        	accountDeadline = getString(R.string.myqiyi_account_not_vip);
        }else{
        	// Keeps only the text before the first space, so a value like "A B" is shown as "A".
        	accountDeadline = user.getDeadLine().split(" ")[0];
        }
        accountDeadline = getString(R.string.myqiyi_account_deadline) + accountDeadline;
        
        String[] account = new String[]{accountName, accountDeadline};
        ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, account);
        
        
        ListView accountList = (ListView) findViewById(R.id.myqiyi_account_list);
        //add a foot view as the divider below the last item
        View footView = new View(this);
        // The 1-pixel-high footer acts as a divider under the last row. It is added before
        // setAdapter, which older ListView versions require.
        footView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        footView.setBackgroundResource(R.drawable.list_item_divide_operate);
        accountList.addFooterView(footView);
        accountList.setAdapter(accountAdapter);
        
        ((TextView)findViewById(R.id.title_text)).setText(R.string.myqiyi_account_title);
        
        // Kept in a field because exitAccount needs it to clear the stored login.
        sps = new SharedPreferencesService(this);
        QYUIController.setActiveActivity(this);
    }
    
    private void finishActivity() {
		this.finish();
		// Runs right after finish so that the closing transition uses the two zero values passed
		// to QYUtils.
		QYUtils.overridePendingTransition(this,
		new Object[] {
				Integer.valueOf(0), Integer.valueOf(0)
		});
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EXIT_ACCOUNT, 0, R.string.menu_exit_accont);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXIT_ACCOUNT:
			exitAccount();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Clears the persisted login first and then the in-memory user that other screens read, so
	 * neither one is left behind, and only then closes the screen.
	 */
	private void exitAccount(){
		sps.logoutUser();
		QYUIController.user = null;
		finishActivity();
	}
}
