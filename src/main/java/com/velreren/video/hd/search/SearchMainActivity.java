/*
 * Drives the search screen, which has a text field with suggestions, a grid of hot search keys and
 * a grid of past searches. Hot keys come from a background thread, and the results are posted back
 * to the UI thread through the shared handler. History is read from the content provider through a
 * cursor that stays open for the activity's lifetime. A content observer refreshes the history
 * grid whenever that provider changes. Clicking a key, pressing the button or confirming in the
 * editor all take one path: check the network, record the key in history and show results.
 */
package com.velreren.video.hd.search;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velreren.video.hd.QIYIMenuActivity;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.utils.MyOnTouchListener;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;
import com.velreren.video.hd.utils.TabBarController;

import java.util.ArrayList;
import java.util.List;

public class SearchMainActivity extends QIYIMenuActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Hot keys; the background fetch replaces this reference with the list the picker returns.
     */
    private List<String> searchKeys = new ArrayList<String>();

    /**
     * Backs the suggestion dropdown and is also handed to QYUIController, which shares it with the
     * adapter.
     */
    private ArrayList<String> searchSuggests = new ArrayList<String>();

    /**
     * Created on the UI thread with the activity, so runnables posted to it and observer callbacks
     * run on that thread.
     */
    private Handler handler = new Handler();

    private AutoCompleteTextView autoCompleteTextView;

    private GridView searchKeyGridView;

    private GridView searchHistoryGridView;

    private ImageView clearImagerView;

    private ArrayAdapter<String> searchSuggestAdapter;

    private ArrayAdapter<String> searchkeyAdapter;

    private SimpleCursorAdapter simpleCursorAdapter;

    /**
     * Backs the history grid and is closed in onDestroy.
     */
    private Cursor cursor;

    /**
     * Redraws the history grid on history changes; registered in onCreate, unregistered in
     * onDestroy.
     */
    private ContentObserver historyObserver;

    private final static String TAG = "---------------------->>SearchMainActivity";

    /**
     * Static flag set to true on every create; it is never reset here.
     */
    public static boolean IS_FROM_SEARCH_MAIN = false;

    /**
     * Pixel gap for five dip, used by updateGridViewHeight for row spacing.
     */
    private int VERTICALSPACING;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_navi);
        IS_FROM_SEARCH_MAIN = true;
        Display display = getWindowManager().getDefaultDisplay();
        // The scroll area gets the screen height minus 120 dip.
        int windowHeight = display.getHeight() - QYUtils.dipToPx(this, 120);
        VERTICALSPACING = QYUtils.dipToPx(this, 5);
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.search_text);
        Button searchButton = (Button) findViewById(R.id.search_button);
        clearImagerView = (ImageView) findViewById(R.id.imager_clear_search);
        searchKeyGridView = (GridView) findViewById(R.id.grid_searchKey);
        final ScrollView contentScrollView = (ScrollView) findViewById(R.id.search_content_ScrollView);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, windowHeight);
        contentScrollView.setLayoutParams(param);
        // The button starts disabled and is passed to controlSearchKeyEditText below together with
        // the text field.
        searchButton.setEnabled(false);
        searchButton.setOnClickListener(this);
        autoCompleteTextView.setOnEditorActionListener(this);
        autoCompleteTextView.setOnClickListener(this);
        searchSuggestAdapter = new ArrayAdapter<String>(
                this, R.layout.simple_dropdown_item_1line, searchSuggests);
        autoCompleteTextView.setAdapter(searchSuggestAdapter);
        // Suggestions appear after a single typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setOnItemClickListener(this);
        searchkeyAdapter = new ArrayAdapter<String>(this,
                R.layout.search_key_item, searchKeys);
        searchKeyGridView.setAdapter(searchkeyAdapter);
        searchKeyGridView.setOnItemClickListener(this);
        // Newest entries come first because rows are ordered by _id descending.
        cursor = getContentResolver().query(QYVideoDataProvider.SEARCHHISTORY_URI,
                QYVideoDataProvider.COLUMNS_SEARCHHISTORY, null, null,
                "_id desc");
        simpleCursorAdapter = new SimpleCursorAdapter(this,
                R.layout.search_key_item, cursor, new String[] {
                        "searchhistory"
                }, new int[] {
                        R.id.search_key_item
                });
        searchHistoryGridView = (GridView) findViewById(R.id.grid_search_history);
        searchHistoryGridView.setAdapter(simpleCursorAdapter);
        searchHistoryGridView.setOnItemClickListener(this);
        Button clearHistoryButton = (Button) findViewById(R.id.search_history_clear);
        clearHistoryButton.setOnClickListener(this);
        // A null or empty cursor shows the empty-history tip in place of the grid.
        if (cursor == null || cursor.getCount() <= 0) {
            setNoHistoryKeYTipVisible(true);
        }
        // Hot keys load asynchronously, so the grid starts empty and is filled and resized later.
        startGetParseKey();
        QYUIController.controlSearchKeyEditText(this, autoCompleteTextView, searchButton,
                clearImagerView, searchSuggestAdapter, handler, searchSuggests);
        // Heights are set after the adapters are attached, because updateGridViewHeight reads the
        // adapter count.
        updateGridViewHeight(searchHistoryGridView);
        updateGridViewHeight(searchKeyGridView);
        QYUIController.mUnFinishFirstActivity = SearchMainActivity.this;
        TabBarController.updateButtonBar(this, R.id.searchtab);
        QYUIController.setActiveActivity(this);
        // On any change under the history URI, the grid is redrawn and resized to fit the new row
        // count.
        getContentResolver().registerContentObserver(QYVideoDataProvider.SEARCHHISTORY_URI, true,
                historyObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        simpleCursorAdapter.notifyDataSetChanged();
                        updateGridViewHeight(searchHistoryGridView);
                    }
                });
        contentScrollView.setOnTouchListener(new MyOnTouchListener(this));
        searchKeyGridView.setOnTouchListener(new MyOnTouchListener(this));
        searchHistoryGridView.setOnTouchListener(new MyOnTouchListener(this));
    }

    /**
     * Fetches 10 hot keys off the UI thread, then updates the adapter and grid on the UI thread
     * through the handler.
     */
    private void startGetParseKey() {
        new Thread() {
            public void run() {
                VideoInfoPicker videoInfoPicker = new VideoInfoPicker();
                videoInfoPicker.parseSearchKeys(10); // 获取10个搜索热词
                searchKeys = videoInfoPicker.getSearchKeys();
                handler.post(new Runnable() {
                    public void run() {
                        // A null or empty result shows the error tip instead of the hot-key grid.
                        if (searchKeys != null && searchKeys.size() > 0) {
                            setNoDataTipVisible(false);
                            if (searchkeyAdapter != null) {
                                // The adapter is cleared and refilled one item at a time, so only
                                // the latest fetch is shown.
                                searchkeyAdapter.clear();
                                for (String str : searchKeys) {
                                    searchkeyAdapter.add(str);
                                }
                            }
                            updateGridViewHeight(searchKeyGridView);
                        } else {
                            setNoDataTipVisible(true);
                        }
                    }

                });
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * All three lists share this handler, so each row view must be a TextView whose text is the
     * search key.
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        TextView keyTextView = (TextView) view;
        String item = keyTextView.getText().toString();
        NetworkInfo netInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
        // Without a network the hot-key error tip is shown, even when a history row was clicked.
        if (netInfo == null) {
            setNoDataTipVisible(true);
        } else if (item != null && item.trim().length() > 0) {
            QYUIController.addSearchKeyToHistory(this, item);
            setNoHistoryKeYTipVisible(false);
            autoCompleteTextView.setText(item);
            Editable etext = autoCompleteTextView.getText();
            // Places the text cursor at the end of the key just set.
            Selection.setSelection(etext, etext.length());
            QYUIController.showSearchResult(this, item);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_history_clear:
                ShowDialogUtils.showClearSearchKeyHistoryDialog(this);
                break;
            case R.id.search_button:
                // Follows the same path as onEditorAction: check the network, check for blank
                // input, record the key and show results.
                String search = autoCompleteTextView.getText().toString();
                final NetworkInfo netInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
                if (netInfo == null) {
                    setNoDataTipVisible(true);
                } else if (search != null && search.trim().length() > 0) {
                    QYUIController.addSearchKeyToHistory(this, search);
                    setNoHistoryKeYTipVisible(false);
                    QYUIController.showSearchResult(this, search);
                }
                break;
        }
    }

    /**
     * Shows either the tip or the hot-key grid, never both.
     */
    private void setNoDataTipVisible(boolean b) {
        TextView tipText = (TextView) findViewById(R.id.search_key_error);
        if (b) {
            tipText.setVisibility(View.VISIBLE);
            searchKeyGridView.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.GONE);
            searchKeyGridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public so that code outside this class can toggle the history tip and grid.
     */
    public void setNoHistoryKeYTipVisible(boolean b) {
        TextView tipText = (TextView) findViewById(R.id.search_history_key_no);
        if (b) {
            tipText.setVisibility(View.VISIBLE);
            searchHistoryGridView.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.GONE);
            searchHistoryGridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 清空所有历史记录
     */
    public void clearHistoryKey() {
        // Reads every history row, then deletes them all with one where clause built from their
        // ids.
        Cursor cursor = getContentResolver().query(QYVideoDataProvider.SEARCHHISTORY_URI,
                QYVideoDataProvider.COLUMNS_SEARCHHISTORY, null,
                null, null);
        // When the query returns no rows, nothing is deleted.
        if (cursor != null && cursor.getCount() >= 1) {
            // For ids 3, 7 and 9 the loop builds "_id in (3,7,9," and the step below drops the
            // trailing comma before closing the bracket.
            StringBuilder where = new StringBuilder("_id in (");
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                where.append(id + ",");
            }
            where.deleteCharAt(where.length() - 1).append(")");
            getContentResolver().delete(QYVideoDataProvider.SEARCHHISTORY_URI, where.toString(), null);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 自定义GridView，使之能容纳搜索热词
     * 
     * @param gridView
     */
    private void updateGridViewHeight(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        int totalHeight = 0;
        // An empty adapter leaves the height at 0.
        if (listAdapter.getCount() > 0) {
            int heigth = QYUtils.dipToPx(this, 30);
            // With 5 items, 30 dip as 30 px and a spacing of 5 px, the height is 30*6/2 = 90 plus
            // 5*8/2 = 20, giving 110.
            totalHeight = heigth * (listAdapter.getCount() + 1) / 2;// 这里假设列为2；
            totalHeight += VERTICALSPACING * (listAdapter.getCount() + 3) / 2;// 纵向空间间隔
        }
        // The cast requires the grid's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        lp.height = totalHeight;
        gridView.setLayoutParams(lp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit dialog and is consumed; other keys are passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ShowDialogUtils.showExitDialog(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(historyObserver);
        // Closes the long-lived history cursor and clears the field so that it is not reused.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Runs for every editor action, whatever its id, and always returns true, which consumes the
     * action.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String search = autoCompleteTextView.getText().toString();
        final NetworkInfo netInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
        if (netInfo == null) {
            setNoDataTipVisible(true);
        } else if (search != null && search.trim().length() > 0) {
            QYUIController.addSearchKeyToHistory(this, search);
            setNoHistoryKeYTipVisible(false);
            QYUIController.showSearchResult(this, search);
        }
        return true;
    }
}
