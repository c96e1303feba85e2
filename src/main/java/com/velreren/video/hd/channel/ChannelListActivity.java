/*
 * Shows a paged list of albums for the category id passed in the "categoryId" intent extra, with a
 * sort bar and a slide-down filter panel of subtypes and leaf categories. startWorker runs
 * workerRun on a background thread, which asks VideoInfoPicker for one page of PAGESIZE albums,
 * derives totalPage and posts the result to the UI thread to append into ChannelListAdapter.
 * updateListData restarts at page 1 when the sort or filter changes and delivers its page through
 * handler message 0. The adapter list mixes real albums with two marker Albums, id "0" for the
 * loading row and id "-1" for the load-more row; tapping the load-more row fetches the next page.
 * isDataLoading blocks sort, filter and load-more taps while a fetch is marked in progress, and
 * cover images load through CanvasImageTask only while the list is not scrolling.
 */
package com.velreren.video.hd.channel;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.LeafCategory;
import com.velreren.video.hd.meta.SubType;
import com.velreren.video.hd.utils.CanvasImageTask;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelListActivity extends Activity implements AbsListView.OnScrollListener {

	private ListView mChannelList;

	private static final String TAG = "ChannelListActivity";

	/**
	 * Sent as the page size of every request and used as the divisor when totalPage is derived
	 * from totalCount.
	 */
	private static final int PAGESIZE = 20;

	private ChannelListAdapter mAdapter;

	private Category mCurrentCategory;

	private boolean isResume;

	private VideoInfoPicker videoInfoPicker;

	/**
	 * 1-based number of the next page to request; it is incremented after each successful fetch,
	 * so after page k has arrived it holds k+1, which is what isLastPage compares against.
	 */
	private int page = 1;

	/**
	 * Starts at 1 so that the first workerRun passes its page <= totalPage check before any count
	 * is known.
	 */
	private int totalPage = 1;

	/**
	 * Result of the last parse call: -1 before any fetch, 0 selects the "no data" tip, a negative
	 * value after a fetch selects the error tip.
	 */
	private int totalCount = -1;

	/**
	 * Latest page from videoInfoPicker.getVideos(); it is written on a worker thread and read
	 * later in runnables or handler messages on the UI thread.
	 */
	private List<Album> mVideos;

	/**
	 * Static, so it outlives this instance; it is set on item click, reset to 0 for a new sort or
	 * filter, and applied with setSelection when handler message 0 arrives.
	 */
	private static int mSelectedItem = 0;

	/** 上次listview光标、像素点位置 */
	private static int mLastListPosCourse = -1;

	/**
	 * Pixel top of the first visible child, saved in onStop and passed as the y offset to
	 * setSelectionFromTop in a later onStart.
	 */
	private static int mLastListPosFine = -1;

	private Button mSelectedSortButton;

	private String mCurrentCategoryId;

	/**
	 * The empty id matches the "all" leaf that getCurrentCategoryById puts at the front of every
	 * subtype.
	 */
	private String mCurrentLeafCategoryId = "";

	/**
	 * Starts as "5", which setSelectedSortBtnByType maps to the time sort button; "0" maps to rate
	 * and "4" to score.
	 */
	private String mCurrentSortType = QYUtils.VIDEO_SORT_TIME;

	/**
	 * Filled in onDestroy from the adapter's list with the load-more row removed; the first
	 * onStart reuses it instead of fetching when it is non-empty.
	 */
	private List<Album> mCurrentVideoList;

	/**
	 * Static flag, true while the list is touch-scrolling or flinging; getView then shows only
	 * locally cached covers and starts no image task.
	 */
	private static boolean mBusy = false;

	private CanvasImageTask mLoadImagesTask;

	/**
	 * True from onCreate until the first page is shown; updateListItem sets it on each load, and
	 * the empty/error runnables clear it.
	 */
	public boolean isDataLoading;
	/**
	 * Set in setBitmap and cleared when any CanvasImageTask reports message 1.
	 */
	private boolean isBitmapLoading;

	/**
	 * True only after picking a specific leaf of subtype 2 in category 11; sort changes and later
	 * pages then query by leafCategoryName through parseChannelsByFieldValue instead of by leaf id.
	 */
	private boolean isPublicAndFromSource = false;
	private String leafCategoryName;
	/**
	 * Set when load more is tapped while covers are loading; the image task's completion message
	 * then calls startWorker and clears it.
	 */
	private boolean isNeedReLoad;

	private LinearLayout ipcLinearLayout;

	private LinearLayout listLinearLayout;

	private LinearLayout ipcContentView;

	private Button channelIPCButton;

	private Button cancleIPCButton;

	private ImageView lineImageView;

	private int screenWidth;

	/**
	 * Subtype id, leaf id and leaf name of the chosen filter; disPlayIPCContentView compares
	 * subTypeId to decide which header shows the chosen leaf name.
	 */
	private Data currentSelectLeafCategory;

	/**
	 * This and the following size fields are converted from dp to pixels in onCreate and drive the
	 * leaf flow layout in disPlayIPCContentView.
	 */
	private int MARGIN_LEFT;

	private int LEFT;

	private int RIGHT;

	private int LEAF_MARGIN_TOP;

	private int LEAF_MARGIN_BOTTOM;

	/**
	 * Passed to TextView.setTextSize(float), whose unit is sp.
	 */
	private int TEXTSIZE;

	/**
	 * True while the filter panel is shown; the cancel button hides the panel only when this is
	 * set.
	 */
	private boolean expand;
	private int LIST_ITEM_TITLE_HEIGTH;

	/**
	 * Message 0 comes from updateListData's thread 200 ms after a fresh page 1 is parsed, and
	 * replaces the list's rows with that page; the handler also runs the posts from workerRun and
	 * is passed to showDownloadList.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

				QYUtils.printLog(TAG, "handleMessage, notify all");

				// Appending before updateListItem(false) matters: updateListItem then adds the
				// load-more row after the new albums and clears isDataLoading.
				mAdapter.clean();
				mAdapter.addVideoList(mVideos);
				setNoDataTipVisible(false, R.string.dialog_button_cancel);
				mAdapter.notifyDataSetChanged();

				mChannelList.setSelection(mSelectedItem);
				updateListItem(false);
			}
		}
	};

	/**
	 * Dimension fields and mCurrentCategory must be set before initIPCView, which lays out the
	 * leaf rows from them. isDataLoading starts true so every tap is ignored until the first page
	 * arrives from onStart. The category id comes from the intent as an int (default 1) and is
	 * kept as a string.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.channel_list);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();

		LEFT = QYUtils.dipToPx(this, 10);
		RIGHT = QYUtils.dipToPx(this, 10);
		MARGIN_LEFT = QYUtils.dipToPx(this, 15);
		LEAF_MARGIN_TOP = QYUtils.dipToPx(this, 8);
		LEAF_MARGIN_BOTTOM = QYUtils.dipToPx(this, 8);
		TEXTSIZE = 15;

		isDataLoading = true;

		videoInfoPicker = new VideoInfoPicker();

		listLinearLayout = (LinearLayout) findViewById(R.id.list_view);
		ipcLinearLayout = (LinearLayout) findViewById(R.id.ipc_view);
		mCurrentCategoryId = String.valueOf(getIntent().getIntExtra(
				"categoryId", 1));

		// getCurrentCategoryById also inserts an "all" leaf at the front of each subtype's leaf
		// list of the chosen category.
		List<Category> categorys = videoInfoPicker.getCategorys();
		mCurrentCategory = getCurrentCategoryById(mCurrentCategoryId,
				categorys);

		// Empty subtype and leaf ids with the "all" name mean no specific leaf is chosen yet.
		currentSelectLeafCategory = new Data("", "",
				getString(R.string.channel_IPC_leafCategory_all));

		initListView();
		initIPCView();

		QYUIController.setActiveActivity(this);
	}

	/**
	 * 初始化listview
	 */
	private void initListView() {

		// Height for the no-data tip: screen height minus 120 dp and 41 dp of bars; for example an
		// 800 px screen at density 1 gives 800 - 120 - 41 = 639 px.
		Display display = getWindowManager().getDefaultDisplay();
		mContentAreaHeight = display.getHeight()
				- QYUtils.dipToPx(this, 88 + 32) - QYUtils.dipToPx(this, QYUtils.FLICK_BAR_HEIGHT);

		mChannelList = (ListView) findViewById(R.id.channel_list);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(ChannelListActivity.this.LAYOUT_INFLATER_SERVICE);

		mAdapter = new ChannelListAdapter(getApplication(), this,
				R.layout.channel_list_item, new String[0], new int[0]);

		mChannelList.setAdapter(mAdapter);

		mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// mSelectedItem is set for every tap, so message 0 later scrolls back to this
				// position.
				Album video = (Album) mAdapter.getItem(position);

				mSelectedItem = position;

				// The "-1" row is load more: a tap is ignored while a fetch runs, is deferred
				// through isNeedReLoad while covers load, and otherwise starts the worker for the
				// next page.
				if ("-1".equals(video.getId())) {
					ChannelListAdapter.ViewHolder vh = (ChannelListAdapter.ViewHolder) view.getTag();
					vh.progressbar.setVisibility(View.VISIBLE);

					if (isDataLoading) {
						return;
					} else {
						if (isBitmapLoading) {
							isNeedReLoad = true;
						} else {
							if (vh != null && vh.progressbar != null) {
								vh.progressbar.setVisibility(View.VISIBLE);
							}
							startWorker();
							isNeedReLoad = false;
						}

					}
				} else {
					// mUnFinishSecondActivity is set to this activity before the detail screen is
					// shown.
					QYUIController.mUnFinishSecondActivity = ChannelListActivity.this;
					QYUIController.showVideoDetail(ChannelListActivity.this,
							video, true, mCurrentCategoryId);
				}
			}
		});

		// The scroll listener drives cover loading (onScrollStateChanged), and the context menu
		// listener builds the long-press menu for album rows.
		mChannelList.setScrollingCacheEnabled(false);
		mChannelList.setOnScrollListener(this);
		mChannelList
				.setOnCreateContextMenuListener(new AdapterContextListener());

		channelIPCButton = (Button) findViewById(R.id.channel_ipc_btn);
		channelIPCButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showIPCContentView(listLinearLayout, ipcLinearLayout);
			}
		});

		lineImageView = (ImageView) findViewById(R.id.channel_list_titlebar_line);

		TextView titleTextView = (TextView) findViewById(R.id.title_text);

		String title = "";
		if (mCurrentCategory == null) {
			title = "";
		} else {
			title = mCurrentCategory.getName();
		}
		// A category whose name equals this literal gets "(720P)" appended to its title; a null
		// category gives an empty title.
		if (title != null && title.equals("超清")) {
			title += "(720P)";
		}

		titleTextView.setText(title);
		// The time button starts selected to match the initial sort type "5".
		setSelectedSortBtn(findViewById(R.id.sort_time_btn));
		registerTitleBar();

	}

	/**
	 * 初始化倒三角
	 */
	private void initIPCView() {

		// The panel content is built once here and rebuilt each time a leaf is picked.
		ipcContentView = (LinearLayout) findViewById(R.id.channel_ipc_contentview);
		cancleIPCButton = (Button) findViewById(R.id.cancle_ipc);

		// The touch listener returns true for every event, so it consumes the whole gesture and
		// acts only on ACTION_UP while the panel is expanded.
		cancleIPCButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (expand) {
						hideIPCContentView(listLinearLayout, ipcLinearLayout);
					}
				}
				return true;
			}
		});
		disPlayIPCContentView(mCurrentCategory, ipcContentView);
	}

	/**
	 * 画IPC树结构view
	 * 
	 * @param category
	 * @param container
	 */
	private void disPlayIPCContentView(Category category,
			LinearLayout container) {

		// Rebuilds the whole filter panel from scratch: for each subtype, a header row showing the
		// subtype name and its chosen leaf, followed by a block of leaf labels wrapped into
		// horizontal rows by measured width. A null category or container leaves the panel
		// unchanged.
		if (category != null && container != null) {

			container.removeAllViews();

			List<SubType> subTypes = category.getSubTypes();

			for (final SubType subType : subTypes) {

				final LinearLayout treeContentView = (LinearLayout) LayoutInflater
						.from(this).inflate(
								R.layout.channel_ipc_tree_content, null);

				// The Boolean tag is read and negated on each header click; true shows the leaf
				// block with the down arrow, false hides it with the normal arrow.
				treeContentView.setTag(true);

				final LinearLayout leafContentView = new LinearLayout(this);
				leafContentView.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams leafLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				leafLP.topMargin = LEAF_MARGIN_TOP;
				leafLP.bottomMargin = LEAF_MARGIN_BOTTOM;
				leafContentView.setLayoutParams(leafLP);

				TextView treeTypeTextView = (TextView) treeContentView
						.findViewById(R.id.ipc_treetype);
				TextView leafTypeTextView = (TextView) treeContentView
						.findViewById(R.id.ipc_leaftype);

				final ImageView tubiaoImageView = (ImageView) treeContentView
						.findViewById(R.id.tubiao);

				treeTypeTextView.setText(getString(R.string.channel_IPC_subType_prefix)
						+ subType.getName() + ": ");

				// Only the subtype that holds the current choice shows the leaf name; every other
				// header shows "all".
				if (currentSelectLeafCategory.subTypeId.equals(subType.getId())) {

					leafTypeTextView
							.setText(currentSelectLeafCategory.leafCategoryName);
				} else {
					leafTypeTextView
							.setText(getString(R.string.channel_IPC_leafCategory_all));
				}

				tubiaoImageView
						.setBackgroundResource(R.drawable.list_indecator_button_down_ipc);

				treeContentView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean isExpend = (Boolean) treeContentView.getTag();
						if (isExpend) {
							tubiaoImageView
									.setBackgroundResource(R.drawable.list_indecator_button_down_ipc);
							leafContentView.setVisibility(View.VISIBLE);
						} else {
							tubiaoImageView
									.setBackgroundResource(R.drawable.list_indecator_button_normal_ipc);
							leafContentView.setVisibility(View.GONE);
						}
						treeContentView.setTag(!isExpend);

					}
				});

				container.addView(treeContentView);
				int lineLength = LEFT;
				boolean newLine = true;

				LinearLayout leafLineContentView = null;

				int n = subType.getLeafCategory().size();
				for (int i = 0; i < subType.getLeafCategory().size(); i++) {

					final LeafCategory leafCategory = subType
							.getLeafCategory().get(i);

					final TextView textView = new TextView(this);
					textView.setText(getString(R.string.search_icp_list_item_prefix) + leafCategory.getName()
							+ getString(R.string.search_icp_list_item_prefix));

					// Highlighted are the leaf whose id equals mCurrentLeafCategoryId and the
					// empty-id "all" leaf of every subtype not holding the choice, so each subtype
					// shows one pressed label.
					if (mCurrentLeafCategoryId.equals(leafCategory.getId())
							|| ("".equals(leafCategory.getId()) && !currentSelectLeafCategory.subTypeId
									.equals(subType.getId()))) {

						textView.setBackgroundResource(R.drawable.channel_ipc_list_leaf_item_bg_press);

						textView.setSelected(true);
					}
					textView.setTextSize(TEXTSIZE);
					// A failure to build the color list from XML is swallowed and leaves the
					// default text color.
					try {
						textView.setTextColor(ColorStateList.createFromXml(
								getResources(),
								getResources()
										.getXml(R.drawable.channel_ipc_list_item_textcolor)));
					} catch (Exception e) {

					}
					textView.setSingleLine();
					textView.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(lp);

					// A leaf tap records the choice, rebuilds the panel so the highlighting
					// follows it, slides the panel out and reloads from page 1; it is ignored
					// while a fetch runs. Integer.valueOf on the ids throws for non-numeric ids.
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (isDataLoading) {
								Log.i(TAG, "isLoading");
							} else {
								isPublicAndFromSource = false;

								mCurrentLeafCategoryId = leafCategory.getId();
								currentSelectLeafCategory = new Data(
										subType.getId(),
										mCurrentLeafCategoryId,
										leafCategory.getName());
								disPlayIPCContentView(mCurrentCategory,
										ipcContentView);
								hideIPCContentView(listLinearLayout,
										ipcLinearLayout);

								// In category 11, subtype 2, a specific leaf is queried by its
								// name as a field value and the "all" leaf by id; the other
								// branches make the same call by leaf id.
								if (Category.CATEGORY_DEFAULT_PUBLICITY == Integer.valueOf(category.getId())
										&& Integer.valueOf(subType.getId()) == Category.LEAF_CATEGORY_PUBLICITY_SOURCE) {

									if (!"".equals(leafCategory.getId())) {
										isPublicAndFromSource = true;
										leafCategoryName = leafCategory
												.getName();
										updateListData(mCurrentSortType, false,
												null, leafCategory.getName());
									} else {
										updateListData(mCurrentSortType, true,
												mCurrentLeafCategoryId, null);
									}
								} else if (Category.CATEGORY_DEFAULT_HD == Integer.valueOf(category.getId())) {

									Log.i(
											TAG,
											"---------------------"
													+ "the sort type is field value is=============="
													+ mCurrentLeafCategoryId);
									updateListData(mCurrentSortType, true,
											mCurrentLeafCategoryId, null);

								} else {
									Log.i(TAG,
											"---------------------"
													+ "the sort type is=============="
													+ mCurrentSortType);

									updateListData(mCurrentSortType, true,
											mCurrentLeafCategoryId, null);
								}

							}
						}
					});
					// measure(0, 0) passes UNSPECIFIED specs, so the measured width is the label's
					// natural single-line width.
					textView.measure(0, 0);
					int TEXTVIEW_LENGTH = textView.getMeasuredWidth();

					// Greedy flow layout: with screenWidth 480, LEFT = RIGHT = 10, MARGIN_LEFT =
					// 15 and 100 px labels, the row lengths run 110, 225, 340, 455; the fifth
					// gives 570 + 10 >= 480, so the row is closed and a new one starts at 10 + 100
					// = 110.
					lineLength += (newLine ? TEXTVIEW_LENGTH : (TEXTVIEW_LENGTH + MARGIN_LEFT));

					if (lineLength + RIGHT >= screenWidth) {
						leafContentView.addView(leafLineContentView);
						newLine = true;
					}
					// A new 35 dp row restarts the running length at LEFT plus this label, and the
					// label gets LEFT rather than MARGIN_LEFT as its left margin.
					if (newLine) {
						lineLength = 0;
						leafLineContentView = new LinearLayout(this);
						leafLineContentView
								.setOrientation(LinearLayout.HORIZONTAL);
						leafLineContentView
								.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										QYUtils.dipToPx(this, 35)));
						leafLineContentView.setGravity(Gravity.CENTER_VERTICAL);
						lineLength += LEFT + TEXTVIEW_LENGTH;
					}
					lp.leftMargin = newLine ? LEFT : MARGIN_LEFT;
					textView.setLayoutParams(lp);

					if (leafLineContentView != null) {
						leafLineContentView.addView(textView);
					}
					newLine = false;
					// The last label closes the open row; since every subtype got at least the
					// "all" leaf, each block has at least one row.
					if (i >= n - 1) {
						leafContentView.addView(leafLineContentView);
					}
				}
				container.addView(leafContentView);
			}
		}

	}

	/**
	 * 根据id找到ICP大树
	 * 
	 * @param ipcId
	 * @param categorys
	 */

	private Category getCurrentCategoryById(String ipcId, List<Category> categorys) {
		// Picks the last category whose id equals ipcId, since the loop does not stop at the first
		// match, and returns null for a null list or no match. It then puts an "all" leaf with an
		// empty id at the front of each subtype's leaf list when the list is empty or its first
		// leaf has a non-empty id, changing the lists from getCategorys in place; the check on
		// index 0 keeps a second call from adding another. Null leaf lists are left alone.
		Category c = null;
		if (categorys != null) {
			for (Category category : categorys) {
				if (category.getId().equals(ipcId))
					c = category;
			}
			if (c != null) {
				for (SubType subType : c.getSubTypes()) {

					List<LeafCategory> leafCategorys = subType
							.getLeafCategory();
					if (leafCategorys != null && leafCategorys.size() > 0) {
						if (!"".equals(leafCategorys.get(0).getId())) {
							LeafCategory lf = new LeafCategory("",
									getString(R.string.channel_IPC_leafCategory_all));
							subType.getLeafCategory().add(0, lf);
						}
					} else if (leafCategorys != null
							&& leafCategorys.size() == 0) {
						LeafCategory lf = new LeafCategory("",
								getString(R.string.channel_IPC_leafCategory_all));
						subType.getLeafCategory().add(0, lf);
					}
				}
			} else {
				return c;
			}

		} else {
			return null;
		}
		return c;
	}

	/**
	 * 隐藏倒三角
	 * 
	 * @param listLayout
	 * @param ipcLayout
	 */
	private void hideIPCContentView(final LinearLayout listLayout,
			final LinearLayout ipcLayout) {
		// The list is made visible as the panel starts sliding out, so it is already there behind
		// the panel; the filter button slides back in only at the end.
		expand = false;
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out_ipcview);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				listLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ipcLayout.setVisibility(View.GONE);
				channelIPCButton.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(
						ChannelListActivity.this, R.anim.push_top_in_icpbtn);
				channelIPCButton.startAnimation(anim);
				lineImageView.setVisibility(View.VISIBLE);
			}
		});

		ipcLayout.startAnimation(animation);
	}

	/**
	 * 显示倒三角
	 * 
	 * @param listLayout
	 * @param ipcLayout
	 */
	private void showIPCContentView(final LinearLayout listLayout,
			LinearLayout ipcLayout) {
		// The panel is made visible before its animation, while the list is hidden only at the end
		// so it stays behind the panel during the slide; the cancel button is hidden during the
		// slide and animated in afterwards.
		expand = true;
		ipcLayout.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.push_top_in_ipcview);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				channelIPCButton.setVisibility(View.GONE);
				cancleIPCButton.setVisibility(View.GONE);
				lineImageView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listLayout.setVisibility(View.GONE);
				cancleIPCButton.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(
						ChannelListActivity.this, R.anim.push_bottom_in_icpbtn);
				cancleIPCButton.startAnimation(anim);

			}
		});

		ipcLayout.startAnimation(animation);
	}

	@Override
	public void onStart() {
		super.onStart();

		// isResume is false only on this instance's first onStart, which either restores
		// mCurrentVideoList with a load-more row or starts the first fetch; later starts restore
		// the scroll position saved in onStop.
		if (isResume) {

			QYUIController.setActiveActivity(this);

			if (mLastListPosCourse >= 0) {
				// setSelection(int position) 方法让选中项最为第一项显示在最上面
				// setSelectionFromTop(int position, int y) 如果设置了y，则选中项显示在y位置。
				mChannelList.setSelectionFromTop(mLastListPosCourse,
						mLastListPosFine);
			}
		} else {
			if (mCurrentVideoList != null && mCurrentVideoList.size() > 0) {
				setSelectedSortBtnByType(mCurrentSortType);
				mAdapter.cleanAll();
				mAdapter.addVideoList(mCurrentVideoList);
				mAdapter.appendLoadMoreItem();
			} else {
				startWorker();
			}
		}

		isResume = true;
	}

	/**
	 * Saves the first visible position and its child's top in pixels; the pixel value stays
	 * unchanged when the list has no children.
	 */
	protected void onStop() {
		if (mChannelList != null) {
			mLastListPosCourse = mChannelList.getFirstVisiblePosition();
			View cv = mChannelList.getChildAt(0);
			if (cv != null) {
				mLastListPosFine = cv.getTop();
			}
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Keeps a reference to the adapter's own list and removes the load-more row from it;
		// abortWorker also drops any pending message 0.
		mCurrentVideoList = mAdapter.mList;

		int loadItemIndex = mCurrentVideoList.indexOf(mAdapter.loadMoreItem);
		if (loadItemIndex != -1) {
			mCurrentVideoList.remove(loadItemIndex);
		}
		abortWorker();
		QYUIController.clearActiveActivity(this);
		super.onDestroy();
    }

    /**
     * Each startWorker creates and starts a new thread; the earlier one is neither joined nor
     * interrupted.
     */
    Thread mWorkerThread;
	private void startWorker() {
		mAbort = false;
		mWorkerThread = new Thread("Channel List Worker") {
			public void run() {
				workerRun();
			}
		};
		mWorkerThread.start();
	}

	/**
	 * Volatile because the UI thread writes it and the worker thread reads it.
	 */
	volatile boolean mAbort = false;

	/**
	 * Does nothing when no worker was ever started; the thread itself is not interrupted.
	 */
	private void abortWorker() {
		QYUtils.printLog(TAG, "abortWorker!!");
		if (mWorkerThread != null) {
			mAbort = true;
			mWorkerThread = null;
			mHandler.removeMessages(0);
		}
	}

	public void updateListItem(boolean loading) {

		// Finishing a load with pages still left appends the load-more row, which is how the list
		// grows its "get more" entry after every page.
		isDataLoading = loading;

		if (!loading && !isLastPage()) {
			QYUtils.printLog(TAG, "updateListItem() loading: " + loading
					+ ", append load more item.");
			mAdapter.appendLoadMoreItem();
			mAdapter.notifyDataSetChanged();
		}

		int lastIndex = mChannelList.getChildCount() - 1;
		int lastVisibleIndex = mChannelList.getLastVisiblePosition();

		boolean prevLoading = (lastIndex == lastVisibleIndex);
		if (prevLoading != loading) {
			if (!prevLoading && loading) {
				isLastPage();
			}
		}
	}

	/**
	 * 根据category id获取视频列表 page size = 20
	 */
	private void workerRun() {
		synchronized ("") {
			// The first call always fetches, because page and totalPage both start at 1; after the
			// last page has arrived page exceeds totalPage and the call fetches nothing.
			if (page <= totalPage) {
				// 查询数据，这里用手机每滚动一屏，自动查询新数据。
				isDataLoading = true;

				// A name filter fetches its later pages by name, as its first page was fetched.
				if (isPublicAndFromSource) {
					totalCount = videoInfoPicker.parseChannelsByFieldValue(this,
							mCurrentCategoryId, leafCategoryName, String.valueOf(page),
							mCurrentSortType, PAGESIZE);
				} else {
					totalCount = videoInfoPicker.parseChannels(this,
							String.valueOf(mCurrentCategoryId),
							mCurrentLeafCategoryId, String.valueOf(page),
							mCurrentSortType, PAGESIZE);
				}

				// Ceiling division: 45 items give 45 % 20 = 5, so 45 / 20 + 1 = 3 pages; 40 items
				// give exactly 2; 0 gives 0.
				totalPage = totalCount % PAGESIZE == 0 ? totalCount / PAGESIZE
						: (totalCount / PAGESIZE) + 1;

				QYUtils.printLog(TAG, "totalCount: " + totalCount
						+ ", totalPage: " + totalPage);
				mVideos = videoInfoPicker.getVideos();

				// Zero or a negative count clears the adapter, markers included, and shows the "no
				// data" tip for 0 or the error tip otherwise.
				if (totalCount <= 0) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mAdapter.cleanAll();
							mAdapter.notifyDataSetChanged();
							isDataLoading = false;
							setNoDataTipVisible(
									true,
									(totalCount == 0 ? R.string.msg_read_data_no
											: R.string.msg_read_data_error));
						}
					});

				} else {
					// 更新page指针
					page++;

					mHandler.post(new Runnable() {

						@Override
						public void run() {

							// The adapter list is only changed inside this posted runnable, so the
							// append and the load-more row are added on the UI thread.
							synchronized (mAdapter.mList) {
								mAdapter.addVideoList(mVideos);
								updateListItem(false);
								mAdapter.notifyDataSetChanged();
							}
							setNoDataTipVisible(false,
									R.string.dialog_button_cancel);
						}
					});

					if (mAbort) {
						return;
					}
				}
			}
		}
	}

	/**
	 * 排序更新时更新列表
	 * 
	 * @param sortType
	 * @param fromLeafCategory
	 * @param leafId
	 * @param tag
	 */
	public void updateListData(final String sortType,
			final boolean fromLeafCategory, final String leafId,
			final String tag) {

		// Ignored while a fetch runs. Otherwise it marks loading, leaves only the loading row in
		// the list, records the sort type, and on a new thread fetches page 1 either by leaf id
		// (fromLeafCategory) or by the field value tag. A success queues handler message 0 after
		// 200 ms, removing any earlier one first.
		if (isDataLoading) {
			Log.d(TAG, "isLoading...");
		} else {
			setNoDataTipVisible(false, R.string.dialog_button_ok);
			updateListItem(true);
			mAdapter.clean();
			mAdapter.notifyDataSetChanged();

			mCurrentSortType = sortType;
			setSelectedSortBtnByType(mCurrentSortType);

			new Thread("Update data") {
				public void run() {

					// Reset before the request so page 1 is fetched; after a success it becomes 2,
					// matching the workerRun paging.
					page = 1;
					if (fromLeafCategory) {
						totalCount = videoInfoPicker.parseChannels(
								ChannelListActivity.this, mCurrentCategoryId,
								leafId, String.valueOf(page), sortType,
								PAGESIZE);

					} else {
						totalCount = videoInfoPicker
								.parseChannelsByFieldValue(
										ChannelListActivity.this,
										mCurrentCategoryId, tag,
										String.valueOf(page), sortType,
										PAGESIZE);

					}

					if (totalCount <= 0) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								QYUtils.printLog(TAG, "updateListData() "
										+ "totalCount = " + totalCount
										+ "clean all,and show get data error"
										+ " information.");

								mAdapter.cleanAll();
								mAdapter.notifyDataSetChanged();
								setNoDataTipVisible(
										true,
										(totalCount == 0 ? R.string.msg_read_data_no
												: R.string.msg_read_data_error));
								isDataLoading = false;
							}
						});
					} else {

						totalPage = totalCount % PAGESIZE == 0 ? totalCount
								/ PAGESIZE : (totalCount / PAGESIZE) + 1;
						QYUtils.printLog(TAG, "totalCount: " + totalCount
								+ ", totalPage: " + totalPage);
						page++;

						// Reset so handler message 0 scrolls the new results to the top.
						mSelectedItem = 0;

						mVideos = videoInfoPicker.getVideos();

						mHandler.removeMessages(0);
						mHandler.sendEmptyMessageDelayed(0, 200);
					}
				}
			}.start();
		}
	}

	/**
	 * Computed once in initListView.
	 */
	private int mContentAreaHeight;

	private void setNoDataTipVisible(boolean visible, int textId) {
		// The tip and the list are shown alternately, never both; textId is only used when the tip
		// is shown, and the tip's height is reset to mContentAreaHeight on each call.
		View noListData = findViewById(R.id.channellist_nodata_text);
		noListData.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, mContentAreaHeight));
		if (visible) {
			noListData.setVisibility(View.VISIBLE);
			((TextView) noListData).setText(textId);

			mChannelList.setVisibility(View.GONE);
		} else {
			noListData.setVisibility(View.GONE);
			mChannelList.setVisibility(View.VISIBLE);
		}
	}

	private void setSelectedSortBtn(View btn) {
		// Only one sort button is selected at a time; the previous one goes back to grey rgb(65,
		// 65, 65) and the new one turns black.
		if (mSelectedSortButton != null) {
			mSelectedSortButton.setSelected(false);
			mSelectedSortButton.setTextColor(Color.rgb(65, 65, 65));
		}

		mSelectedSortButton = (Button) btn;
		mSelectedSortButton.setSelected(true);
		mSelectedSortButton.setTextColor(Color.BLACK);

	}

	private void setSelectedSortBtnByType(String sortType) {
		View currentBtn = null;
		// Only the sort types "5", "0" and "4" map to a button here.
		if (QYUtils.VIDEO_SORT_TIME.equals(sortType)) {
			currentBtn = findViewById(R.id.sort_time_btn);
		} else if (QYUtils.VIDEO_SORT_RATE.equals(sortType)) {
			currentBtn = findViewById(R.id.sort_rate_btn);
		} else if (QYUtils.VIDEO_SORT_SCOURE.equals(sortType)) {
			currentBtn = findViewById(R.id.sort_score_btn);
		}
		setSelectedSortBtn(currentBtn);
	}

	private void sortBarEvent() {

		// Reissues the query with the selected button's sort type while keeping the current
		// filter: by name when isPublicAndFromSource is set, otherwise by leaf id; with a null
		// leafCategoryName nothing is reloaded.
		switch (mSelectedSortButton.getId()) {
		case R.id.sort_time_btn:
			if (isPublicAndFromSource) {
				if (leafCategoryName != null) {
					updateListData(QYUtils.VIDEO_SORT_TIME, false, null, leafCategoryName);
				}
			} else {
				updateListData(QYUtils.VIDEO_SORT_TIME, true, mCurrentLeafCategoryId, null);
			}
			break;
		case R.id.sort_rate_btn:
			if (isPublicAndFromSource) {
				if (leafCategoryName != null) {
					updateListData(QYUtils.VIDEO_SORT_RATE, false, null, leafCategoryName);
				}
			} else {
				updateListData(QYUtils.VIDEO_SORT_RATE, true, mCurrentLeafCategoryId, null);
			}
			break;
		case R.id.sort_score_btn:
			if (isPublicAndFromSource) {
				if (leafCategoryName != null) {
					updateListData(QYUtils.VIDEO_SORT_SCOURE, false, null, leafCategoryName);
				}
			} else {
				updateListData(QYUtils.VIDEO_SORT_SCOURE, true, mCurrentLeafCategoryId, null);
			}
			break;
		default:
			break;
		}
	}

	private void registerTitleBar() {
		SortBarListener sortBarListener = new SortBarListener();

		Button sortBtn_time = (Button) findViewById(R.id.sort_time_btn);
		sortBtn_time.setOnClickListener(sortBarListener);

		Button sortBtn_rate = (Button) findViewById(R.id.sort_rate_btn);
		sortBtn_rate.setOnClickListener(sortBarListener);

		Button sortBtn_score = (Button) findViewById(R.id.sort_score_btn);
		sortBtn_score.setOnClickListener(sortBarListener);

		// Category 7 shows only two sort buttons: score is hidden and rate takes the right-end
		// background; getView also hides the rating for this category.
		if (Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(mCurrentCategoryId)) {
			sortBtn_rate.setBackgroundResource(R.drawable.flickbutton_bg_right);
			sortBtn_score.setVisibility(View.GONE);
		} else {
			sortBtn_rate
					.setBackgroundResource(R.drawable.flickbutton_bg_center);
			sortBtn_score.setVisibility(View.VISIBLE);
		}

	}

	class SortBarListener implements View.OnClickListener {

		/**
		 * The selection must change before sortBarEvent, which reads mSelectedSortButton's id to
		 * choose the sort type.
		 */
		public void onClick(View v) {
			if (isDataLoading) {
				Log.d(TAG, "isLoading...");
			} else {
				setSelectedSortBtn(v);
				sortBarEvent();
			}
		}
	};

	/**
	 * Context menu item ids; the play item uses QYUtils.CONTEXT_MENU_PLAY.
	 */
	private static final int DOWNLOAD_PLAYER = 2;
	private static final int COLLECTION = 3;
	private static final int UNCOLLECTION = 4;
	private static final int DETAIL = 5;

	private class AdapterContextListener implements
			View.OnCreateContextMenuListener {

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			// The marker rows (ids "-1" and "0") get no menu; album ids must be numeric for
			// Integer.valueOf. Collect or uncollect is chosen from hasCollection, and download is
			// disabled when the album is not downloadable or its single episode is already
			// downloaded.
			AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Album album = (Album) mAdapter.getItem(aMenuInfo.position);
			if ((Integer.valueOf(album.getId()) != -1)
					&& (Integer.valueOf(album.getId()) != 0)) {

				menu.setHeaderTitle(R.string.context_menu_title);
				menu.add(0, QYUtils.CONTEXT_MENU_PLAY, 0, R.string.context_menu_play);

				if (QYFunctionUtils.hasCollection(ChannelListActivity.this,
						album.getId())) {
					menu.add(0, UNCOLLECTION, 0,
							R.string.context_menu_uncollection);
				} else {
					menu.add(0, COLLECTION, 0, R.string.context_menu_collection);
				}
				menu.add(0, DETAIL, 0, R.string.context_menu_detail);
				MenuItem menuItem = menu.add(0, DOWNLOAD_PLAYER, 0,
						R.string.context_menu_download);
				if (!album.isDownLoad()) {
					menuItem.setEnabled(false);
				}
				if (QYFunctionUtils.hasSingEpisode(album)) {
					Episode episode = album.getEpisodes().get(0);
					if (QYFunctionUtils.hasDownload(ChannelListActivity.this,
							episode.getTVId())) {
						menuItem.setEnabled(false);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Marker rows are consumed with no action; for album rows the chosen action runs and the
		// result of super.onContextItemSelected is returned.
		boolean isHandle = false;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Album album = (Album) mAdapter.getItem(aMenuInfo.position);

		if ((Integer.valueOf(album.getId()) == -1)
				|| (Integer.valueOf(album.getId()) == 0)) {
			isHandle = true;
		} else {
			switch (item.getItemId()) {
			case QYUtils.CONTEXT_MENU_PLAY:
				QYFunctionUtils.playVideo(this, album, mCurrentCategoryId);
				break;
			case DOWNLOAD_PLAYER:
				// A single-episode album checks the network type and starts its download directly,
				// disabling the menu item on success; other albums open the download list with
				// mHandler.
				if (QYFunctionUtils.hasSingEpisode(album)) {
					WelcomeActivity.verifyNetworkType(this, false);
					QYFunctionUtils.initDownLoad(this, album, new QYFunctionUtils.InitLoad() {
						
						@Override
						public void initSucess() {
							 item.setEnabled(false);
						}
						
						@Override
						public void initFailed() {
							
						}
					});
				} else {
					QYFunctionUtils.showDownloadList(this, mHandler, album.getId());
				}
				break;
			case COLLECTION:
				QYFunctionUtils.collection(this, album);
				break;
			case UNCOLLECTION:
				// uncollection
				QYFunctionUtils.deleteCollection(this, album.getId());
				break;
			case DETAIL:
				QYUIController.showVideoDetail(this, album, false,
						mCurrentCategoryId);
				break;
			default:
				break;
			}
			isHandle = super.onContextItemSelected(item);
		}
		return isHandle;
	}

	/**
	 * view数据保存类
	 * 
	 */
	private class Data {
		/**
		 * Holds the chosen filter; only its subTypeId and leafCategoryName are read when the panel
		 * is drawn.
		 */
		String subTypeId;
		String leafCategoryId;
		String leafCategoryName;

		public Data() {

		}

		public Data(String subTypeId, String leafCategoryId,
				String leafCategoryName) {

			this.subTypeId = subTypeId;
			this.leafCategoryId = leafCategoryId;
			this.leafCategoryName = leafCategoryName;
		}
	}

	/**
	 * Backs the list with mList, which holds albums plus the identity-compared markers: the
	 * loading row and the load-more row. Callers keep at most one load-more row, added after the
	 * albums.
	 */
	class ChannelListAdapter extends BaseAdapter {

		private ChannelListActivity mActivity = null;

		private String mConstraint = null;
		private boolean mConstraintIsValid = false;

		

		/**
		 * Package-visible so the activity can lock it and keep it in onDestroy.
		 */
		List<Album> mList = new ArrayList<Album>();

		/**
		 * Id "-1" marks the load-more row in getView, item clicks and scroll handling.
		 */
		Album loadMoreItem = new Album("-1");

		/**
		 * Id "0" marks the loading row; it starts in the list so the first render shows loading.
		 */
		private Album loadingVideo = new Album("0");

		private int layoutResource;

		ChannelListAdapter(Context context, ChannelListActivity currentactivity,
				int layout, String[] from, int[] to) {

			mList.add(loadingVideo);
			layoutResource = layout;
			mActivity = currentactivity;
		}

		/**
		 * Leaves just the loading row; cleanAll leaves nothing and is used when the no-data tip is
		 * shown.
		 */
		public void clean() {
			mList.clear();
			mList.add(loadingVideo);
		}

		public void cleanAll() {
			mList.clear();
		}

		public void addVideo(Album video) {
			// Replaces the loading row in place with the album.
			mList.set(mList.indexOf(loadingVideo), video);
		}

		public void addVideoList(List<Album> videos) {
			// Strips the markers and appends the page; the caller re-adds the load-more row
			// through appendLoadMoreItem.
			int loadingIndex = mList.indexOf(loadingVideo);
			int loadMoreIndex = mList.indexOf(loadMoreItem);
			if (loadingIndex != -1) {
				mList.remove(loadingVideo);
			}
			if (loadMoreIndex != -1) {
				mList.remove(loadMoreIndex);
			}

			mList.addAll(videos);
		}

		public void appendLoadingVideo() {
			if (!mActivity.isLastPage()) {
				mList.add(loadingVideo);
			}
		}

		public void appendLoadMoreItem() {
			// Adds the load-more row only when more pages remain.
			if (!mActivity.isLastPage()) {
				mList.add(loadMoreItem);
			}
		}

		public int getIndexOfLoadingVideo() {
			return mList.indexOf(loadingVideo);
		}

		public void setActivity(ChannelListActivity activity) {
			mActivity = activity;
		}

		public View getView(int position, View contentView, ViewGroup parent) {

			View v = contentView;
			ViewHolder vh;

			// A fresh ViewHolder is built on every call instead of being read back from the tag.
			// Recycled views keep old settings, so each branch resets visibility and layout
			// itself, and the cover is reset to the default image first.
			LayoutInflater mInflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (contentView == null) {
				v = mInflater.inflate(layoutResource, parent, false);
			}

			vh = new ViewHolder();

			vh.videoTitle = (TextView) v.findViewById(R.id.video_title);
			vh.videoRateText = (TextView) v.findViewById(R.id.videorate_text);
			vh.videoRateBar = (RatingBar) v.findViewById(R.id.video_ratingBar);
			vh.videoDuration = (TextView) v.findViewById(R.id.video_duration);
			vh.playButton = (ImageView) v.findViewById(R.id.play_indicator);
			vh.videoCoverImg = (ImageView) v.findViewById(R.id.video_cover);
			vh.videoCoverImg.setImageResource(R.drawable.video_cover_default);
			vh.progressbar = (ProgressBar) v
					.findViewById(R.id.videoloading_progressbar);

			final Album album = mList.get(position);
			if (album == null) {
				vh.videoCoverImg.setTag(null);
			} else {

				// The cover's tag holds the album id; onScrollStateChanged collects only covers
				// whose tag is non-null.
				vh.videoCoverImg.setTag(album.getId());

				QYUtils.printLog(TAG, "getView() video id: " + album.getId());

				// Load-more row: the title is centred with the progress bar to its right, and the
				// cover is invisible so the row keeps its height.
				if ("-1".equals(album.getId())) {

					vh.videoTitle.setText(R.string.text_getmore);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

					RelativeLayout.LayoutParams lpParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpParams.addRule(RelativeLayout.RIGHT_OF,
							R.id.video_title);
					lpParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					vh.progressbar.setLayoutParams(lpParams);

					vh.videoTitle.setLayoutParams(layoutParams);

					vh.videoRateText.setVisibility(View.GONE);
					vh.videoRateBar.setVisibility(View.GONE);
					vh.videoDuration.setVisibility(View.GONE);
					vh.playButton.setVisibility(View.GONE);
					vh.videoCoverImg.setVisibility(View.INVISIBLE);

					v.setBackgroundResource(R.drawable.list_item_bg_short);

					v.setTag(vh);
				} else if ("0".equals(album.getId())) {
					vh.videoTitle.setText(R.string.loading_video);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.RIGHT_OF,
							R.id.video_cover);

					vh.videoTitle.setLayoutParams(layoutParams);

					vh.videoRateText.setVisibility(View.GONE);
					vh.videoRateBar.setVisibility(View.GONE);
					vh.videoDuration.setVisibility(View.GONE);
					vh.playButton.setVisibility(View.GONE);
					vh.videoCoverImg.setVisibility(View.VISIBLE);
					vh.progressbar.setVisibility(View.GONE);
					v.setBackgroundResource(R.drawable.list_item_bg_short);

					v.setTag(vh);
				} else {

					vh.progressbar.setVisibility(View.GONE);

					v.setBackgroundResource(R.drawable.list_item_bg_album);

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The title size follows the sort button's text size times 1.05, so 20 px
					// becomes 21 px.
					vh.videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							(float) (mSelectedSortButton.getTextSize() * 1.05));
					if (Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(mCurrentCategoryId)) {
						vh.videoRateText.setVisibility(View.GONE);
						vh.videoRateBar.setVisibility(View.GONE);
						vh.videoTitle.setLines(2);
						lp.height = QYUtils.dipToPx(ChannelListActivity.this, QYUtils.TITLE_FUN_HEIGTH);
					} else {
						vh.videoRateText.setVisibility(View.VISIBLE);
						vh.videoRateBar.setVisibility(View.VISIBLE);
						vh.videoTitle.setLines(2);
						lp.height = QYUtils.dipToPx(ChannelListActivity.this, QYUtils.TITLE_OTHER_HEIGTH);
					}

					lp.addRule(RelativeLayout.RIGHT_OF, R.id.video_cover);
					lp.addRule(RelativeLayout.LEFT_OF,
							R.id.play_button_position);

					vh.videoTitle.setLayoutParams(lp);

					vh.videoDuration.setVisibility(View.VISIBLE);
					vh.playButton.setVisibility(View.VISIBLE);
					vh.videoCoverImg.setVisibility(View.VISIBLE);
					vh.videoTitle
							.setText(QYUtils.replaceChar(album.getTitle()));

					vh.videoRateText.setText(album.getRate()
							+ mActivity.getResources().getString(
									R.string.unit_scoure));
					// The rate is halved for the star bar: a rate of 8 shows 4 stars.
					vh.videoRateBar.setRating(album.getRate() / 2);

					vh.videoRateBar.setFocusable(false);
					vh.videoRateBar.setIsIndicator(true);

					String episodeCountStr = album.getEpisodeCount();
					// A null episode count counts as 0; a non-numeric count throws.
					int episodeCount = episodeCountStr == null ? 0
							: Integer.valueOf(episodeCountStr.trim());

					// 根据视频的集数来显示
					if (episodeCount > 1
							|| Integer.valueOf(album.getCategoryId()) == Category.CATEGORY_DEFAULT_TV) {
						vh.videoDuration.setText(mActivity.getString(
								R.string.detail_video_episodecount,
								album.getEpisodeCount()));
					} else {
						// 电影之类的，没有集数，显示时长
						vh.videoDuration.setText(mActivity.getString(
								R.string.detail_video_duration,
								album.getDuration()));
					}

					vh.playButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							QYFunctionUtils.playVideo(ChannelListActivity.this, album,
									mCurrentCategoryId);
						}
					});

					ImageView imageView = vh.videoCoverImg;
					Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(
							ChannelListActivity.this, album.getCover());

					// The local cache is tried first. When the list is idle, a missing cover
					// starts its own image task without cancelling others; while scrolling only
					// cached covers are shown, and the idle pass in onScrollStateChanged loads the
					// rest.
					if (!mBusy) {

						if (bitmap == null) {
							HashMap<Album, ImageView> albumMap = new HashMap<Album, ImageView>();
							albumMap.put(album, imageView);
							mActivity.setBitmapNoStopOldTask(albumMap);
						} else {
							imageView.setImageBitmap(bitmap);
						}
					} else {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}

					v.setTag(vh);
				}
			}

			return v;
		}

		/**
		 * The count includes the marker rows.
		 */
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView videoTitle;
			TextView videoRateText;
			RatingBar videoRateBar;
			TextView videoDuration;
			ImageView playButton;
			ImageView videoCoverImg;
			ProgressBar progressbar;
			char[] buffer2;
			CharArrayBuffer buffer1;
		}

	}

	private boolean isLastPage() {
		QYUtils.printLog(TAG, "isLastPage(), page: " + page + ", totalPage: "
				+ totalPage);

		// True when page - 1 equals totalPage. With 3 pages, page is 4 after the third fetch, so
		// the result is true; before the first fetch page 1 with totalPage 1 gives false, and an
		// empty result (totalPage 0, page 1) gives true.
		return ((page - 1) == totalPage) ? true : false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			// When scrolling stops, the visible rows' covers are gathered and loaded together. The
			// last row is skipped if it is load more, and null or loading rows are skipped.
			// getChildAt(i) is paired with adapter position first + i.
			mBusy = false;

			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();

			int lastPosition = view.getLastVisiblePosition();
			int currentAdapterCount = mAdapter.getCount();
			if (lastPosition < currentAdapterCount) {

				Album lastAlbum = (Album) mAdapter.getItem(lastPosition);
				if (lastAlbum != null) {
					String lastVisibleItemId = lastAlbum.getId();
					if ("-1".equals(lastVisibleItemId)) {
						count -= 1;
					}
				}
				Album album;
				ChannelListAdapter.ViewHolder vh;
				HashMap<Album, ImageView> albumMap = new HashMap<Album, ImageView>();
				for (int i = 0; i < count; i++) {
					album = (Album) mAdapter.getItem(first + i);

					if (album == null || "0".equals(album.getId())) {
						continue;
					}

					vh = (ChannelListAdapter.ViewHolder) view.getChildAt(i).getTag();

					if (vh != null && vh.videoCoverImg != null
							&& vh.videoCoverImg.getTag() != null) {

						albumMap.put(album, vh.videoCoverImg);
					}
				}
				setBitmap(albumMap);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			// Flinging or touch-scrolling marks the list busy and cancels the tracked cover task
			// with cancel(false), which sets the cancelled state without interrupting a running
			// task.
			mBusy = true;
			if (mLoadImagesTask != null) {
				QYUtils.printLog(TAG, "scrolling, cancel load image task");
				mLoadImagesTask.setIsUpdateCover(false);

				mLoadImagesTask.cancel(false);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			if (mLoadImagesTask != null) {
				QYUtils.printLog(TAG, "scrolling, cancel load image task");
				mLoadImagesTask.setIsUpdateCover(false);

				mLoadImagesTask.cancel(false);
			}
			break;

		}
	}

	private void setBitmap(Map<Album, ImageView> albumMap) {

		// Only one task is tracked in mLoadImagesTask; an unfinished one is cancelled with
		// interruption before a new one starts. Message 1 counts as completion: it clears
		// isBitmapLoading and runs a load more that was deferred.
		isBitmapLoading = true;
		if (mLoadImagesTask != null
				&& mLoadImagesTask.getStatus() != AsyncTask.Status.FINISHED) {

			mLoadImagesTask.cancel(true);
		}
		mLoadImagesTask = new CanvasImageTask(this) {

			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Log.i(TAG, "complete");
					isBitmapLoading = false;
					if (isNeedReLoad) {
						startWorker();
						isNeedReLoad = false;
					}
					break;

				default:
					break;

				}
				return super.handleMessage(msg);
			}
		};
		mLoadImagesTask.setIsUpdateCover(true);
		mLoadImagesTask.setTagCheckable(true);
		mLoadImagesTask.execute(albumMap);
	}


	private void setBitmapNoStopOldTask(Map<Album, ImageView> albumMap) {

		// Not stored in mLoadImagesTask, so scroll cancellation and setBitmap do not reach it; it
		// does not set isBitmapLoading, though its completion clears the flag and runs a deferred
		// load more.
		CanvasImageTask task = new CanvasImageTask(this) {

			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Log.i(TAG, "complete");
					isBitmapLoading = false;
					if (isNeedReLoad) {
						startWorker();
						isNeedReLoad = false;
					}

					break;

				default:
					break;

				}
				return super.handleMessage(msg);
			}
		};
		task.setTagCheckable(true);
		task.execute(albumMap);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity through finishActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finishActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 注意activity退出动画
	 */
	private void finishActivity() {

		// Right after finish, 0 and 0 are passed as the transition resources to
		// QYUtils.overridePendingTransition.
		finish();
		QYUtils.overridePendingTransition(this, 0, 0);
	}

}
