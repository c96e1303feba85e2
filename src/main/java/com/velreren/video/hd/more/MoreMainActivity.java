/*
 * Shows the "more" tab as a five-row list, where four rows open their own screens through
 * QYUIController and the fifth starts a client update. The update runs from a dialog, to downFile
 * on a worker thread, and back through mMoreMainMsgHandler to down and update on the main thread.
 * downFile writes to external storage when the response fits there and to internal files
 * otherwise, recording the choice in downLoadSDCard so update can rebuild the same path. update
 * installs the archive only if its package name matches this app's. The static adapter and the
 * flag field let the decline button change how row four is drawn.
 */
package com.velreren.video.hd.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.QIYIMenuActivity;
import com.velreren.video.hd.R;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;
import com.velreren.video.hd.utils.TabBarController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MoreMainActivity extends QIYIMenuActivity {
	private String []listItems;
	/**
	 * Set to true when the user declines the update, and the adapter then draws the update image
	 * on row four.
	 */
	public Boolean flag=false;
	/**
	 * Written by the download thread and read by update() to find the same file; false means the
	 * internal files directory.
	 */
	private boolean downLoadSDCard;
	/**
	 * Created during field setup on the main thread, so its posts run on the UI thread; every UI
	 * change from the download thread goes through it.
	 */
	Handler mMoreMainMsgHandler = new Handler(){
	};
	/**
	 * Static so the dialog's decline listener can refresh it; each onCreate replaces it.
	 */
	private static ArrayAdapterS adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_main);
		listItems = new String[] {getString(R.string.more_item_settting),getString(R.string.more_item_feedback),
				getString(R.string.more_item_help),getString(R.string.more_item_about),getString(R.string.more_item_update)};
		ListView mListView = (ListView) findViewById(R.id.more_main_list);
		View footView = new View(this);
		// A one-pixel footer with the divider background is drawn after the last row.
		footView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
		footView.setBackgroundResource(R.drawable.list_item_divide_operate);
		mListView.addFooterView(footView);
		adapter = new ArrayAdapterS(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// Position 4 is the fifth entry of listItems, the update row, so it opens a dialog
				// instead of a screen.
				if(position == 4)
					showUpdateDialogForMore(MoreMainActivity.this);
				else{
					Class activityClass = getItemActivity(MoreMainActivity.this, listItems, position);
					QYUIController.mUnFinishFirstActivity = MoreMainActivity.this;
					QYUIController.showMoreItemActivity(MoreMainActivity.this, activityClass);
				}
			}
		});
		TextView title = (TextView)findViewById(R.id.title_text);
		title.setText(R.string.navi_text_more);
		TabBarController.updateButtonBar(this, R.id.moretab);
		QYUIController.setActiveActivity(this);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back is consumed by the exit dialog, while Search switches to the search tab and then
    	// still reaches the default handling.
    	if((keyCode==KeyEvent.KEYCODE_BACK)){
    		ShowDialogUtils.showExitDialog(this);
    		return true;
		}else if(keyCode==KeyEvent.KEYCODE_SEARCH){
  		    TabBarController.activateTab(this, R.id.searchtab);
		}
		return super.onKeyDown(keyCode, event);
	}	
	/**
	 * Matches the row's text against the string resources rather than its index, and returns null
	 * for positions past the end or for text that matches none, such as the update row.
	 */
	private Class getItemActivity(Context context, String[] list, int position){
		Class selectActivity = null;
		if(position < list.length){
			String text =list[position];
			if(context.getString(R.string.more_item_help).equals(text)){
				selectActivity = HelpActivity.class;
			}else if(context.getString(R.string.more_item_feedback).equals(text)){
				selectActivity = FeedBackActivity.class;
			}else if(context.getString(R.string.more_item_about).equals(text)){
				selectActivity = AboutActivity.class;
			}
			else if(context.getString(R.string.more_item_settting).equals(text)){
				selectActivity = SettingActivity.class;
			}
		}
		return selectActivity;
	}
    //下载apk
    public void downFile(final ProgressDialog progressBar,final String url){
    	// Shown on the calling thread before the worker starts, and each exit path below cancels
    	// it through the handler.
    	progressBar.show();
    	new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// The length is -1 when the server sends none, which passes the first storage
					// check whose spare amount is above -1.
					long fileSize = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						// External storage is tried first, but getSDCardSpareQuantity returns -1
						// when it is unmounted, so a known size then falls through to internal
						// storage.
						if(fileSize < getSDCardSpareQuantity()){
							File file = new File(Environment.getExternalStorageDirectory(), "QIYIClient.apk");
							if(!file.exists()){
								file.createNewFile();
							}
							fileOutputStream = new FileOutputStream(file);
							downLoadSDCard = true;
						}else if(fileSize < getDataSpareQuantity()){
							// A MODE_PRIVATE file in getFilesDir(), which update() later makes
							// readable for the installer.
							fileOutputStream = openFileOutput("QIYIClient.apk", MODE_PRIVATE);
						}else{
							mMoreMainMsgHandler.post(new Runnable() {
								public void run() {
									progressBar.cancel();
									QYUtils.notifyByToast(MoreMainActivity.this, R.string.upgrade_downLoad_no_storage);
								}
							});
							// Returning here means down() is never called, so no install is
							// attempted.
							return;
						}
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						// Copies the stream in 1 KB chunks until read returns -1 at the end.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch; 
						}
					}
					// The stream is null here only when the entity had no content; down() still
					// runs, and update() then checks whatever file is present.
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}
					down(progressBar);
				} catch (IOException e) {  
						mMoreMainMsgHandler.post(new Runnable() {
							
							@Override
							public void run() {
								progressBar.cancel();		
								QYUtils.notifyByToast(MoreMainActivity.this, R.string.upgrade_downLoad_error_network);							
							}
						});
										e.printStackTrace();
				}
			}
    	}.start();
    }
    
    /**
     * Returns the free bytes on external storage minus a 2 MB reserve, or -1 when it is not
     * mounted; for example, 1000 free blocks of 4096 bytes give 4,096,000 − 2,097,152 = 1,998,848.
     */
    private long getSDCardSpareQuantity(){
        String sdcard = Environment.getExternalStorageState();  
        long spare = -1;
        if (sdcard.equals(Environment.MEDIA_MOUNTED)) {  
            File sdcardDir = Environment.getExternalStorageDirectory();  
            StatFs sf = new StatFs(sdcardDir.getPath());  
            long blockSize = sf.getBlockSize();  
            long blockCount = sf.getBlockCount();  
            long availCount = sf.getAvailableBlocks();  
            // keep 2 MB in reserve
            spare = blockSize * availCount - 2097152L;
        }
        return spare;
    }
    
    /**
     * Uses the same calculation for the internal data partition, and the result is negative when
     * under 2 MB is free, which rejects any download of known size.
     */
    private long getDataSpareQuantity(){
        File path = Environment.getDataDirectory();  
        StatFs sf = new StatFs(path.getAbsolutePath());  
        long blockSize = sf.getBlockSize();  
        long blockCount = sf.getBlockCount();  
        long availCount = sf.getAvailableBlocks();  
        return blockSize * availCount - 2097152L;
    }

	/**
	 * Called from the download thread, this moves to the UI thread to close the dialog and begin
	 * the install.
	 */
	void down(final ProgressDialog progressBar) {
		mMoreMainMsgHandler.post(new Runnable() {

			public void run() {
				progressBar.cancel();		
				update();
			}
		});
	}
	/**
	 * The path is rebuilt from downLoadSDCard, so it has to point where downFile wrote.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = null;
		if(downLoadSDCard){
			file = new File(Environment.getExternalStorageDirectory(), "QIYIClient.apk");
		}else{
			file = new File(getFilesDir(), "QIYIClient.apk");
		}
		try {
			// Files in the app's private directory can't be read by the installer, so chmod 644
			// makes this one world-readable first.
			if(!downLoadSDCard){
				String command = "chmod 644 "+file.getAbsolutePath();
				Runtime runtime=Runtime.getRuntime();
				runtime.exec(command);
			}
			PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
			// An archive that is missing, can't be parsed, or belongs to another package is
			// deleted and reported as a network error instead of installed.
			if(archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)){
				file.delete();
				QYUtils.notifyByToast(MoreMainActivity.this, R.string.upgrade_downLoad_error_network);
				return;
			}
			intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
			startActivity(intent);
			// This activity closes once the installer has been launched.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}  

	}

	/**
	 * QYUtils.mUpdateType picks the dialog: null or "0" shows the current version, "1" shows the
	 * update notes, and any other value shows the update dialog with an empty message.
	 */
	public  void showUpdateDialogForMore(final Activity activity){
		String msg = "";
		if("1".equals(QYUtils.mUpdateType))
			msg = activity.getString(R.string.msg_update_info) + "\n"	+ activity.getString(R.string.msg_update_changes) + "\n" + QYUtils.mChanges;
		Dialog dialog = null;
		if(QYUtils.mUpdateType == null || "0".equals(QYUtils.mUpdateType)){
			dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.dialog_title_reminder)
			.setMessage("当前是最新版本" + QYUtils.getClientVersionName(activity))
			.setPositiveButton(R.string.dialog_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
						}
					})
					.create();
		}else{
			dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.dialog_title_reminder)
			.setMessage(msg)
			.setPositiveButton(R.string.dialog_button_update,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// The progress dialog is built here and handed to downFile, which
							// shows it, and the cast requires activity to be a MoreMainActivity.
							final ProgressDialog progressBar = new ProgressDialog(activity);
							progressBar.setTitle(R.string.dialog_downloading);
							progressBar.setMessage(activity
									.getText(R.string.dialog_wait_text));
							progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							 ((MoreMainActivity)activity).downFile(progressBar,QYUtils.mUpdateUrl);																				
						}
					})
					.setNegativeButton(R.string.dialog_button_dontupdate, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Marks the update row so that getView draws the update image when the
							// list refreshes.
							flag=true;
							adapter.notifyDataSetChanged();
						}
					})
					.create();
		}
		// The dialog can't be cancelled, so the user has to pick a button to close it.
		dialog.setCancelable(false);
		dialog.show();
	}
	public class ArrayAdapterS extends BaseAdapter {
		private Context scontext;
		ArrayAdapterS(Context sc) {
			scontext = sc;
		}

		/**
		 * The footer view is added by the ListView itself and is not counted here.
		 */
		public int getCount() {
			return listItems.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder = null; 
			 // Inflates the row and caches its views in a holder the first time, then reuses the
			 // holder from the tag when a row is recycled.
			 if (convertView == null) { 
			 LayoutInflater layoutService = (LayoutInflater)scontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//调用系统的UI资源库，使用布局定义的xml文件的方式 
			 convertView = layoutService.inflate(R.layout.update_item_list, parent, false); //// 从布局中创建所需的视图对象,inflate方法来将更新列表项的XML定义文件转化为View类的实例对象 
			 viewHolder = new ViewHolder();
			 viewHolder.mtextview = (TextView)convertView.findViewById(R.id.more_item_text); 
			 viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.more_item_img);
			 convertView.setTag(viewHolder); 
			 }
			 else {
			 viewHolder = (ViewHolder)convertView.getTag(); 
			 }
			 viewHolder.mtextview.setText("1");
			 viewHolder.mtextview.setText(listItems[position]);
			 // Only the update row gets the update image, and only after the user has declined.
			 if(position==4&&flag==true)
				 viewHolder.mImageView.setImageResource(R.drawable.update_img);
			return convertView;
		}
	}

	class ViewHolder { 
		 TextView mtextview; 
		 ImageView mImageView;
	}

}
