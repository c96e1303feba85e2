/*
 * Shows the detail page for one video album: cover, rating, labelled metadata, a collapsible
 * description, and play and download lists of its episodes. onCreate reads the album id or a ready
 * Album from the intent extras, then either shows it at once or fetches it on a background thread
 * and posts the result back through mHandler. showVideoDetailContent then runs three steps in a
 * fixed order: fill the views, pick the visible widgets and episode list builders by category id,
 * and after a short delay reveal the content and unlock clicks. The flag mBusyInInitDownload is
 * shared by the main download button and every per-episode download entry, so only one download
 * init can be pending at a time.
 */
package com.velreren.video.hd.detail;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velreren.video.hd.R;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.utils.CanvasImageTask;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYFunctionUtils.InitLoad;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoDetailActivity extends Activity implements OnClickListener {
    private static final String TAG = "VideoDetailActivity";
    /**
     * Collapsed height of the content area, in dp, used when the description is shrunk.
     */
    private static final int CONTENT_HEIGHT_DEFAULT = 70;
    /**
     * Number of episode buttons per TableRow in the grid lists; with 12 episodes the rows hold 5,
     * 5 and 2.
     */
    private static final int COLUM_EPISODES = 5;
    /**
     * Padding put before single-digit sequence numbers so that 1 becomes "01".
     */
    private static final String SEQUENCE_PREFIX = "0";
    /**
     * Separator between the sequence number and the name in list text; String.split takes a regex,
     * so it is escaped as "\\." where it splits.
     */
    private static final String DIVIDE = ".";

    /**
     * Category id taken from the album itself; drives labels, visibility and which list builders
     * run, and must be a numeric string because it is parsed with Integer.valueOf.
     */
    private String cagegoryId;
    /**
     * Category id passed in by the caller; only forwarded to QYFunctionUtils.playVideo, never used
     * for layout.
     */
    private String mCurrentCategoryId;
    /**
     * Album id from the extras, replaced by album.getId() when a ready Album is shown without
     * fetching.
     */
    private String albumId;

    private Album album;
    private Dialog progressDialog;
    private VideoInfoPicker videoInfoPicker;
    /**
     * Stays false until the delayed step in updateViewSize runs; while false, onClick ignores the
     * play, download and collection buttons.
     */
    private boolean loadDataFinish;
    private TextView mCurrentEpisodeView;
    private Button collectionButton;
    private Button downloadButton;
    private TextView videoDirector;
    private TextView videoYearText;
    private TextView videoMainAcotrs;
    private LinearLayout playLinearLayout;
    private TableLayout playTableLayout;
    private TableLayout downloadTableLayout;
    private LinearLayout downloadLinearLayout;
    private ScrollView scrollContent;
    private ImageView descriptionToggleImageView;
    private View detailContentView;
    private TextView videoDescription;
    private View detailEpisodeView;
    /**
     * Parsed from the album's episode count; a value of 1 or less (outside category 2) selects the
     * single-video layout.
     */
    private int episodeCount;
    /**
     * Height given to the scroll area: the display height minus dipToPx(120); on an 800 px screen
     * at a 1.0 factor this is 680 px.
     */
    private int contentAreaHeight;
    /**
     * Value passed to toggleDescrition on the next description tap, flipped after each call.
     */
    private boolean expand;
    /**
     * Whether the album is in the user's collection; chooses between saving and deleting in
     * onClick.
     */
    private boolean collection;
    private View rateView;
    /**
     * Created with the activity on the main thread, so every Runnable posted to it runs on the UI
     * thread, where the background threads send their view updates.
     */
    Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置不显示title，删除bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videodetail);
        Display display = getWindowManager().getDefaultDisplay();
        // The scroll area gets an explicit height, so it scrolls inside the screen minus the 120
        // dp left for the title and buttons.
        contentAreaHeight = display.getHeight() - QYUtils.dipToPx(this, 120);
        scrollContent = (ScrollView) findViewById(R.id.detail_content_scroll);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, contentAreaHeight);
        scrollContent.setLayoutParams(layoutParams);
        // Kept invisible until updateViewSize has measured the description, so the page does not
        // appear half laid out.
        scrollContent.setVisibility(View.INVISIBLE);
        // get albumId from extras

        Bundle extras = getIntent().getExtras();
        // The extras must be present; getExtras() is dereferenced without a check.
        albumId = extras.getString("qy_videoid");
        mCurrentCategoryId = extras.getString("mCurrentCategoryId");
        album = (Album) extras.getSerializable("album");
        // False together with a non-null album means the caller's Album is shown as is; any other
        // combination fetches it by albumId.
        boolean isNeedGetDataFromServer = extras
                .getBoolean("qy_isneedconnect");

        progressDialog = new Dialog(this, R.style.progressBarDialog);
        ProgressBar progressBar = new ProgressBar(this);
        progressDialog.setContentView(progressBar);
        videoInfoPicker = new VideoInfoPicker();

        collectionButton = (Button) findViewById(R.id.button_collection);
        Button playButton = (Button) findViewById(R.id.button_play);
        downloadButton = (Button) findViewById(R.id.button_download);

        collectionButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        // Starts loading only after the three buttons are found and wired, because the fetch
        // thread later posts changes to collectionButton.
        startGetVideoDetailInformation(isNeedGetDataFromServer);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.navi_text_detail);
        // Registers this activity with QYUIController; onDestroy clears the same registration.
        QYUIController.setActiveActivity(this);

    }

    /**
     * Called from the fetch thread in startGetVideoDetailInformation, so the collection lookup
     * happens off the UI thread.
     */
    private boolean hasCollection(String albumId) {
        return QYFunctionUtils.hasCollection(this, albumId);
    }

    @Override
    public void onClick(View v) {
        // All three buttons do nothing until the content has been shown, because each one needs a
        // loaded album.
        if (loadDataFinish) {
            switch (v.getId()) {
                case R.id.button_play:
                    QYFunctionUtils.playVideo(this, album, mCurrentCategoryId);
                    break;
                case R.id.button_download:
                    // The flag is shared with the episode download entries; a second request while
                    // one init is pending only shows a toast.
                    if (mBusyInInitDownload) {
                        QYUtils.notifyByToastDisLast(this, R.string.busy_in_initdownload);
                    } else {
                        mBusyInInitDownload = true;
                        final View ev = v;
                        // The tapped view is made unclickable while the init runs; each outcome
                        // below clears the busy flag, and only success leaves the button disabled.
                        ev.setClickable(false);
                        // initDownLoad is reached only when verifyNetworkType returns true;
                        // otherwise the button and flag are reset at once.
                        boolean verify = WelcomeActivity.verifyNetworkType(this, false);
                        if (verify) {
                            QYFunctionUtils.initDownLoad(this, album, new InitLoad() {
                                @Override
                                public void initSucess() {
                                    downloadButton.setEnabled(false);
                                    mBusyInInitDownload = false;
                                }

                                @Override
                                public void initFailed() {
                                    ev.setClickable(true);
                                    mBusyInInitDownload = false;
                                }

                            });
                        } else {
                            ev.setClickable(true);
                            mBusyInInitDownload = false;
                        }
                    }
                    break;
                case R.id.button_collection:
                    if (!collection) {
                        // Saving to the collection runs on a new thread; the background change and
                        // toast are posted back through mHandler after QYFunctionUtils.collection
                        // returns.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                QYFunctionUtils.collection(VideoDetailActivity.this, album);
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        collectionButton
                                                .setBackgroundResource(R.drawable.button_detail_collection_finish_bg);
                                        QYUtils.notifyByToast(VideoDetailActivity.this,
                                                R.string.detail_collection_success);
                                    }
                                });
                            }
                        }).start();

                    } else {
                        // Removing runs synchronously on the UI thread and resets the button
                        // background at once.
                        deleteCollection();
                        collectionButton.setBackgroundResource(R.drawable.button_detail_collection_bg);
                    }
                    // The flag flips right after either branch starts, before the background save
                    // finishes, so the next tap takes the opposite branch.
                    collection = !collection;
                    break;
            }
        }
    }

    private void deleteCollection() {
        QYFunctionUtils.deleteCollection(this, albumId);
    }

    protected void onStart() {
        super.onStart();
        if (mCurrentEpisodeView != null) {
            mCurrentEpisodeView.setTextColor(Color.rgb(181, 181, 181));
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Pairs with setActiveActivity in onCreate.
        QYUIController.clearActiveActivity(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the page, and overridePendingTransition with 0, 0 asks for no exit
            // animation.
            finish();
            QYUtils.overridePendingTransition(this, 0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * get video detail information
     */
    private void startGetVideoDetailInformation(boolean isNeedGetDataFromServer) {
        // The local path never queries the collection state, so collection stays false and the
        // button keeps its default background.
        if (!isNeedGetDataFromServer && album != null) {
            cagegoryId = album.getCategoryId();
            albumId = album.getId();
            showVideoDetailContent();
        } else {
            progressDialog.show();
            new Thread() {
                public void run() {
                    // Collection state is checked first and posted separately, so the button can
                    // change before the album data arrives.
                    final boolean isCollection = hasCollection(albumId);
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (isCollection) {
                                collection = true;
                                collectionButton
                                        .setBackgroundResource(R.drawable.button_detail_collection_finish_bg);
                            }
                        }
                    });
                    // When parseAlbumInfo yields null or empty content, nothing is posted: the
                    // content stays invisible and loadDataFinish stays false, so the buttons stay
                    // inert.
                    NetData netData = videoInfoPicker.parseAlbumInfo(VideoDetailActivity.this,
                            albumId);

                    if (netData != null && netData.content != null) {
                        album = (Album) netData.content;
                        if (album != null) {
                            // cagegoryId is written on the fetch thread before the post, so
                            // showVideoDetailContent sees it when it runs on the UI thread.
                            cagegoryId = album.getCategoryId();
                            mHandler.post(new Runnable() {

                                public void run() {
                                    showVideoDetailContent();
                                }

                            });

                        }
                    }
                };
            }.start();
        }
    }

    /**
     * Order matters: updateVideoDisplay finds the views that updateVisibility changes and sets the
     * description text that updateViewSize measures.
     */
    private void showVideoDetailContent() {
        updateVideoDisplay();
        updateVisibility();
        updateViewSize();
    }

    private void updateViewSize() {
        // The 50 ms delay lets the description be laid out before getLineCount is read, because
        // that count only reflects wrapped lines after layout.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // For multi-episode or category 2 albums, a description of three lines or fewer is
                // shown in full with the toggle removed; longer ones keep the toggle. Single
                // videos were already expanded in updateVideoDisplay.
                if ((episodeCount > 1 || Integer.valueOf(album.getCategoryId()) == Category.CATEGORY_DEFAULT_TV)
                        && videoDescription.getLineCount() <= 3) {
                    toggleDescrition(true);
                    videoDescription.setClickable(false);
                    descriptionToggleImageView.setVisibility(View.GONE);
                }
                scrollContent.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                // Set last, after the content is visible, so the buttons only react once the page
                // is complete.
                loadDataFinish = true;
            }
        }, 50);
    }

    private void updateVideoDisplay() {
        ImageView videoCover = (ImageView) findViewById(R.id.video_cover);
        TextView videoTitle = (TextView) findViewById(R.id.video_title);
        rateView = findViewById(R.id.rate_view);
        RatingBar videoRateBar = (RatingBar) findViewById(R.id.video_ratingBar);
        TextView videoRateText = (TextView) findViewById(R.id.videorate_text);
        videoYearText = (TextView) findViewById(R.id.video_year);
        TextView videoDuration = (TextView) findViewById(R.id.video_duration);
        TextView videoTags = (TextView) findViewById(R.id.video_tags);
        videoDirector = (TextView) findViewById(R.id.video_director);
        videoMainAcotrs = (TextView) findViewById(R.id.video_mainactors);
        detailContentView = findViewById(R.id.detail_content);
        videoDescription = (TextView) findViewById(R.id.video_description);
        descriptionToggleImageView = (ImageView) findViewById(R.id.video_description_expand);
        // Description taps alternate between shrink and expand through DescriptionToggleEvent and
        // the expand field.
        videoDescription.setOnClickListener(new DescriptionToggleEvent());
        detailEpisodeView = findViewById(R.id.detail_episode);

        final ViewFlipper episodeListViewFlipper = (ViewFlipper) findViewById(R.id.detail_episode_list);
        playTableLayout = (TableLayout) findViewById(R.id.episode_tv_list_play);
        playLinearLayout = (LinearLayout) findViewById(R.id.episode_record_list_play);
        downloadTableLayout = (TableLayout) findViewById(R.id.episode_tv_list_download);
        downloadLinearLayout = (LinearLayout) findViewById(R.id.episode_record_list_download);
        RadioButton playRadioButton = (RadioButton) findViewById(R.id.detail_option_play);
        // Checked before the listener is attached, so this call does not reach onCheckedChanged
        // and the flipper keeps its initial child.
        playRadioButton.setChecked(true);
        RadioGroup episodeOptionRadioGroup = (RadioGroup) findViewById(R.id.detail_episode_option);

        episodeOptionRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Child 0 of the flipper holds the play lists and child 1 the download lists.
                switch (checkedId) {
                    case R.id.detail_option_play:
                        episodeListViewFlipper.setDisplayedChild(0);
                        break;
                    case R.id.detail_option_download:
                        episodeListViewFlipper.setDisplayedChild(1);

                    default:
                        break;
                }
            }
        });
        String episodeCountStr = album.getEpisodeCount();
        // A non-numeric count throws NumberFormatException here, because the value goes straight
        // to Integer.valueOf.
        episodeCount = episodeCountStr == null ? 0 : Integer.valueOf(episodeCountStr.trim());

        // Albums not marked downloadable get a disabled download button from the start.
        if (!album.isDownLoad()) {
            downloadButton.setEnabled(false);
        }

        // Tries a locally stored bitmap for the cover URL first.
        Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(this, album.getCover());

        if (bitmap == null) {
            // Without a local bitmap, the default cover is shown and CanvasImageTask gets a
            // one-entry map from album to view, so it can fill that view once it has the image.
            videoCover.setImageResource(R.drawable.video_cover_default);
            Map<Album, ImageView> albumMap = new HashMap<Album, ImageView>();
            albumMap.put(album, videoCover);
            new CanvasImageTask(this).execute(albumMap);
        } else {

            videoCover.setImageBitmap(bitmap);
        }

        videoTitle.setText(album.getTitle());
        // The rating bar shows half the album rate, so a rate of 8 shows as 4.0 stars; the text
        // next to it shows the full rate plus a unit string.
        videoRateBar.setRating(album.getRate() / (float) 2);
        videoRateText.setText(album.getRate() + getResources().getString(R.string.unit_scoure));

        // The year line uses a different label for category 7, category 1 and all others; in every
        // case a year of "0" is shown as an empty value.
        if (Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(cagegoryId)) {
            setTextValue(videoYearText, R.string.detail_video_time, "0".equals(album.getYear()) ? ""
                    : album.getYear());
        } else if (Category.CATEGORY_DEFAULT_MOIVE == Integer.valueOf(cagegoryId)) {
            setTextValue(videoYearText, R.string.detail_video_screens,
                    "0".equals(album.getYear()) ? "" : album.getYear());
        } else {
            setTextValue(videoYearText, R.string.detail_video_year,
                    "0".equals(album.getYear()) ? "" : album.getYear());

        }
        // Single-video layout: shows the duration instead of an episode count, hides the episode
        // panel, and shows the description fully with no toggle.
        if (episodeCount <= 1 && Integer.valueOf(album.getCategoryId()) != Category.CATEGORY_DEFAULT_TV) {
            setTextValue(videoDuration, R.string.detail_video_duration, album.getDuration());
            detailEpisodeView.setVisibility(View.GONE);
            toggleDescrition(true);
            videoDescription.setClickable(false);
            descriptionToggleImageView.setVisibility(View.GONE);

            downloadButton.setVisibility(View.VISIBLE);
            // Reads the first episode's TV id to grey out the button if it is already downloaded,
            // so the album must hold at least one episode here.
            if (QYFunctionUtils.hasDownload(this, album.getEpisodes().get(0).getTVId())) {
                downloadButton.setEnabled(false);
            }
        } else {
            setTextValue(videoDuration, R.string.detail_video_episodecount, album.getEpisodeCount());
        }
        setTextValue(videoTags, R.string.detail_video_tags, album.getTag());
        // Category 4 relabels the director and actor lines; categories 11 and 3 show the column
        // name as a source in the actor line and leave the director line unset.
        if (Category.CATEGORY_DEFAULT_CARTOON == Integer.valueOf(cagegoryId)) {
            setTextValue(videoDirector, R.string.detail_video_moderator, album.getDirector());
            setTextValue(videoMainAcotrs, R.string.detail_video_protagonist, album.getActors());
        } else {
            if (Category.CATEGORY_DEFAULT_PUBLICITY == Integer.valueOf(cagegoryId)
                    || Category.CATEGORY_DEFAULT_RECORD == Integer.valueOf(cagegoryId)) {
                setTextValue(videoMainAcotrs, R.string.detail_video_source, album.getColumnName());
            } else {
                setTextValue(videoDirector, R.string.detail_video_director, album.getDirector());
                setTextValue(videoMainAcotrs, R.string.detail_video_mainactors, album.getActors());
            }
        }
        String introduction = album.getIntroduction();
        // A null introduction becomes an empty string, so the format string still gets an
        // argument.
        introduction = introduction == null ? "" : introduction;
        videoDescription.setText(getString(R.string.detail_video_description, introduction));

    }

    /**
     * Toggle description view size and update toggling indicator image resource.
     * 
     * @param expand
     *            true indicates expanding the view; false otherwise
     */
    private void toggleDescrition(boolean expand) {
        // Resizes the whole content block, not only the description TextView, and assumes its
        // parent is a LinearLayout because of the cast.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) detailContentView.getLayoutParams();
        if (expand) {
            // Expanded means wrap content, and the indicator then offers the shrink action.
            lp.height = LayoutParams.WRAP_CONTENT;
            detailContentView.setLayoutParams(lp);
            descriptionToggleImageView.setImageResource(R.drawable.detail_description_toggle_shrink);
        } else {
            // Shrunk means a fixed 70 dp, and the indicator then offers the expand action.
            lp.height = QYUtils.dipToPx(this, CONTENT_HEIGHT_DEFAULT);
            detailContentView.setLayoutParams(lp);
            descriptionToggleImageView.setImageResource(R.drawable.detail_description_toggle_expand);
        }
    }

    /**
     * Null becomes ""; a stringID of 0 shows the raw value, any other id is used as a format
     * string with the value as its one argument.
     */
    private void setTextValue(TextView view, int stringID, String value) {
        value = value == null ? "" : value;
        if (stringID != 0) {
            view.setText(getString(stringID, value));
        } else {
            view.setText(value);
        }
    }

    /**
     * Shared by the main download button and every per-episode download entry; set when an init
     * starts and cleared by initSucess, initFailed or a failed network check.
     */
    protected boolean mBusyInInitDownload;

    /**
     * update visible of view depend on category
     */
    private void updateVisibility() {
        // With no category id nothing is shown or built; it is also the only case where
        // Integer.valueOf below is skipped.
        if (cagegoryId == null) {
            return;
        }
        // Each category id sets the visibility of the director, year and actor lines; ids 2 and 4
        // build the grid lists, ids 3, 9 and 11 build the row lists, and ids 1 and 7 build none.
        if (Category.CATEGORY_DEFAULT_MOIVE == Integer.valueOf(cagegoryId)) {
            videoDirector.setVisibility(View.VISIBLE);
            videoYearText.setVisibility(View.VISIBLE);
            videoMainAcotrs.setVisibility(View.VISIBLE);
        } else if (Category.CATEGORY_DEFAULT_TV == Integer.valueOf(cagegoryId)) {
            videoDirector.setVisibility(View.VISIBLE);
            videoYearText.setVisibility(View.VISIBLE);
            videoMainAcotrs.setVisibility(View.VISIBLE);
            initPlayTVEpisodeList(playTableLayout, album);
            initDownloadTVEpisodeList(downloadTableLayout, album);
        } else if (Category.CATEGORY_DEFAULT_CARTOON == Integer.valueOf(cagegoryId)) {
            videoDirector.setVisibility(View.GONE);
            videoYearText.setVisibility(View.VISIBLE);
            videoMainAcotrs.setVisibility(View.VISIBLE);
            initPlayTVEpisodeList(playTableLayout, album);
            initDownloadTVEpisodeList(downloadTableLayout, album);
        } else if (Category.CATEGORY_DEFAULT_RECORD == Integer.valueOf(cagegoryId)) {
            videoYearText.setVisibility(View.GONE);
            videoDirector.setVisibility(View.GONE);
            initPlayRecordEpisodeList(playLinearLayout, album);
            initDownloadRecordEpisodeList(downloadLinearLayout, album);
        } else if (Category.CATEGORY_DEFAULT_TOURISM == Integer.valueOf(cagegoryId)) {
            videoDirector.setVisibility(View.GONE);
            videoYearText.setVisibility(View.GONE);
            videoMainAcotrs.setVisibility(View.GONE);
            initPlayRecordEpisodeList(playLinearLayout, album);
            initDownloadRecordEpisodeList(downloadLinearLayout, album);
        } else if (Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(cagegoryId)) {
            videoDirector.setVisibility(View.GONE);
            videoYearText.setVisibility(View.VISIBLE);
            videoMainAcotrs.setVisibility(View.GONE);
            // Category 7 also hides the rating row.
            rateView.setVisibility(View.GONE);
        } else if (Category.CATEGORY_DEFAULT_PUBLICITY == Integer.valueOf(cagegoryId)) {
            videoDirector.setVisibility(View.GONE);
            videoYearText.setVisibility(View.GONE);
            videoMainAcotrs.setVisibility(View.VISIBLE);
            initPlayRecordEpisodeList(playLinearLayout, album);
            initDownloadRecordEpisodeList(downloadLinearLayout, album);
        }
    }

    /**
     * Initialize the play episode list of record video type of certain album;
     * 
     * @param linearLayout
     *            List that will contain all the episodes
     * @param album
     *            album instance with all the episode information
     */
    private void initPlayRecordEpisodeList(final LinearLayout linearLayout, final Album album) {
        // The container is shown before the null checks, so a missing album or episode list leaves
        // it visible but empty.
        linearLayout.setVisibility(View.VISIBLE);
        if (album == null) {
            return;
        }
        List<Episode> episodes = album.getEpisodes();

        if (episodes == null) {
            return;
        }
        TextView episodeView = null;
        int size = episodes.size();
        // Rows are appended to the layout without clearing it, so the list is built once per
        // showVideoDetailContent.
        for (int i = 0; i < size; i++) {
            final Episode episode = episodes.get(i);
            episodeView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = QYUtils.dipToPx(this, 10);
            episodeView.setLayoutParams(layoutParams);

            episodeView.setGravity(Gravity.CENTER_VERTICAL);

            String name = episode.getTVName();

            // strip a leading numeric prefix such as "12." from the episode name
            if (name.contains(DIVIDE)) {
                String[] names = name.split("\\" + DIVIDE);
                boolean isnumber = isNumber(names[0]);
                if (isnumber) {
                    // Example: "12.Pilot" splits to names[0] "12", which is numeric, so name
                    // becomes the text after "12." → "Pilot"; "Ep.1" keeps its name because "Ep"
                    // is not numeric.
                    name = name.substring(names[0].length() + 1, name.length());
                }
            }
            // The number shown comes from the list position, not the name: position 0 with
            // "12.Pilot" reads as the prefix string plus "01.Pilot".
            String text = getString(R.string.detail_episode_list_prefix) + formatSequence(i)
                    + DIVIDE + name;
            episodeView.setText(text);
            episodeView.setSingleLine();
            // The tag holds the episode's TV id, the same id matched against downloaded episodes
            // in the download lists.
            episodeView.setTag(episode.getTVId());

            episodeView.setTextSize(17);
            episodeView.setTextColor(Color.WHITE);

            episodeView.setEllipsize(TextUtils.TruncateAt.END);

            episodeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Plays the chosen episode and forwards the caller's category id.
                    QYFunctionUtils.playVideo(VideoDetailActivity.this, album, episode,
                            mCurrentCategoryId);
                }
            });
            linearLayout.addView(episodeView);
        }
    }

    /**
     * Initialize the download episode list of record video type of certain album;
     * 
     * @param linearLayout
     *            List that will contain all the episodes
     * @param album
     *            album instance with all the episode information
     */
    private void initDownloadRecordEpisodeList(final LinearLayout linearLayout, final Album album) {
        linearLayout.setVisibility(View.VISIBLE);
        // Ids of episodes already downloaded, used below to mark rows as done when the list is
        // built.
        final List<String> downloadeds = QYFunctionUtils.getDownloadEpisodes(this, album);
        if (album == null) {
            return;
        }
        List<Episode> episodes = album.getEpisodes();

        if (episodes == null) {
            return;
        }

        int size = episodes.size();
        for (int i = 0; i < size; i++) {
            // Each row is a RelativeLayout, so a "downloaded" icon can later sit at the right edge
            // over the episode text.
            final RelativeLayout line = new RelativeLayout(this);
            final Episode episode = episodes.get(i);
            final TextView episodeView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            episodeView.setLayoutParams(layoutParams);

            episodeView.setGravity(Gravity.CENTER_VERTICAL);

            String name = episode.getTVName();

            // strip a leading numeric prefix such as "12." from the episode name
            if (name.contains(DIVIDE)) {
                String[] names = name.split("\\" + DIVIDE);
                boolean isnumber = isNumber(names[0]);
                if (isnumber) {
                    name = name.substring(names[0].length() + 1, name.length());
                }
            }
            String text = getString(R.string.detail_episode_list_prefix) + formatSequence(i)
                    + DIVIDE + name;
            episodeView.setText(text);

            episodeView.setSingleLine();
            episodeView.setTag(episode.getTVId());

            episodeView.setTextSize(17);
            episodeView.setTextColor(Color.WHITE);

            episodeView.setEllipsize(TextUtils.TruncateAt.END);
            episodeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same single-init rule as the main download button: a busy flag, an
                    // unclickable view while pending, and a reset on failure.
                    if (mBusyInInitDownload) {
                        QYUtils.notifyByToastDisLast(VideoDetailActivity.this,
                                R.string.busy_in_initdownload);
                    } else {
                        mBusyInInitDownload = true;
                        final View ev = v;
                        ev.setClickable(false);
                        boolean verify = WelcomeActivity.verifyNetworkType(VideoDetailActivity.this,
                                false);
                        if (verify) {
                            QYFunctionUtils.initDownLoad(VideoDetailActivity.this, episode,
                                    new InitLoad() {
                                        @Override
                                        public void initSucess() {
                                            // On success the row is marked in place, which also
                                            // disables its text view so it cannot start another
                                            // init.
                                            markerRecordDownload(line, episodeView);
                                            mBusyInInitDownload = false;
                                        }

                                        @Override
                                        public void initFailed() {
                                            ev.setClickable(true);
                                            mBusyInInitDownload = false;
                                        }
                                    });
                        } else {
                            ev.setClickable(true);
                            mBusyInInitDownload = false;
                        }
                    }
                }
            });
            line.addView(episodeView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));

            // Episodes whose TV id is in the downloaded list are marked at build time, so they
            // start disabled.
            if (downloadeds.indexOf(episode.getTVId()) >= 0) {
                markerRecordDownload(line, episodeView);
            }
            LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            lineLayoutParams.topMargin = QYUtils.dipToPx(this, 10);
            linearLayout.addView(line, lineLayoutParams);
        }
    }

    /**
     * Puts the "downloaded" icon at the right of the row and disables the episode text, so tapping
     * it does nothing.
     */
    private void markerRecordDownload(RelativeLayout line, TextView episodeView) {
        ImageView downloaded = new ImageView(this);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        downloaded.setLayoutParams(rl);
        downloaded.setImageResource(R.drawable.detail_episode_downloaded);
        line.addView(downloaded);
        episodeView.setEnabled(false);
    }

    /**
     * Example: i = 0 gives "01", i = 9 gives "10", i = 99 gives "100"; only one-digit numbers are
     * padded.
     */
    private String formatSequence(int i) {
        String seq = String.valueOf(i + 1);
        if (seq.length() == 1) {
            seq = SEQUENCE_PREFIX + seq;
        }
        return seq;
    }

    /**
     * Initialize the play episode list of TV type of certain album;
     * 
     * @param episodeContainer
     *            View that will contain all the episodes
     * @param album
     *            album instance with all the episode information
     */
    private void initPlayTVEpisodeList(TableLayout episodeContainer, final Album album) {
        // Container is shown before the null checks, like the row lists.
        episodeContainer.setVisibility(View.VISIBLE);
        int buttonWidth = QYUtils.dipToPx(this, 57);
        int buttonHeight = QYUtils.dipToPx(this, 30);
        if (album == null) {
            return;
        }
        List<Episode> episodes = album.getEpisodes();
        if (episodes == null) {
            return;
        }
        TableRow row = null;
        int size = episodes.size();
        TableLayout.LayoutParams tabLayoutParams = new TableLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A new TableRow starts whenever i is a multiple of COLUM_EPISODES, so row is set before
        // the first addView.
        for (int i = 0; i < size; i++) {

            if (i % COLUM_EPISODES == 0) {
                row = new TableRow(this);
                episodeContainer.addView(row, tabLayoutParams);
            }
            final Episode epis = episodes.get(i);

            Button episodeView = new Button(this);
            TableRow.LayoutParams layoutParam = new TableRow.LayoutParams(buttonWidth, buttonHeight);
            layoutParam.setMargins(QYUtils.dipToPx(this, 6), QYUtils.dipToPx(this, 4),
                    QYUtils.dipToPx(this, 6), QYUtils.dipToPx(this, 0));
            episodeView.setLayoutParams(layoutParam);

            episodeView.setTextSize(15);
            episodeView.setPadding(QYUtils.dipToPx(this, 5), QYUtils.dipToPx(this, 2),
                    QYUtils.dipToPx(this, 5), QYUtils.dipToPx(this, 0));
            episodeView.setBackgroundResource(R.drawable.button_detail_episode);
            episodeView.setTextColor(Color.WHITE);
            // Button text is the episode's order value, not its list position.
            episodeView.setText(epis.getOrder());
            episodeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    QYFunctionUtils.playVideo(VideoDetailActivity.this, album, epis,
                            mCurrentCategoryId);
                }
            });
            row.addView(episodeView);
        }
    }

    /**
     * Initialize the download episode list of TV type of certain album;
     * 
     * @param episodeContainer
     *            View that will contain all the episodes
     * @param album
     *            album instance with all the episode information
     */
    private void initDownloadTVEpisodeList(TableLayout episodeContainer, final Album album) {
        episodeContainer.setVisibility(View.VISIBLE);
        int buttonWidth = QYUtils.dipToPx(this, 57);
        int buttonHeight = QYUtils.dipToPx(this, 30);
        // Downloaded episode ids, checked against each episode's TV id when its cell is built.
        final List<String> downloadeds = QYFunctionUtils.getDownloadEpisodes(this, album);

        if (album == null) {
            return;
        }
        List<Episode> episodes = album.getEpisodes();
        if (episodes == null) {
            return;
        }
        TableRow row = null;
        int size = episodes.size();
        for (int i = 0; i < size; i++) {
            if (i % COLUM_EPISODES == 0) {
                row = new TableRow(this);
                episodeContainer.addView(row);
            }
            // Each cell is a RelativeLayout holding a button that fills it, so a "downloaded" icon
            // can be laid over its right corner.
            final RelativeLayout block = new RelativeLayout(this);
            final Episode epis = episodes.get(i);

            final Button episodeView = new Button(this);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

            LayoutParams lp = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            block.setLayoutParams(lp);
            episodeView.setLayoutParams(rl);

            episodeView.setTextSize(15);
            episodeView.setPadding(QYUtils.dipToPx(this, 12), QYUtils.dipToPx(this, 2),
                    QYUtils.dipToPx(this, 12), QYUtils.dipToPx(this, 0));
            episodeView.setBackgroundResource(R.drawable.button_detail_episode);
            episodeView.setTextColor(Color.WHITE);
            episodeView.setText(epis.getOrder());
            episodeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Same single-init rule as the other download entries, sharing
                    // mBusyInInitDownload.
                    if (mBusyInInitDownload) {
                        QYUtils.notifyByToastDisLast(VideoDetailActivity.this,
                                R.string.busy_in_initdownload);
                    } else {
                        mBusyInInitDownload = true;
                        final View ev = v;
                        ev.setClickable(false);
                        boolean verify = WelcomeActivity.verifyNetworkType(VideoDetailActivity.this,
                                false);
                        if (verify) {
                            QYFunctionUtils.initDownLoad(VideoDetailActivity.this, epis,
                                    new InitLoad() {
                                        @Override
                                        public void initSucess() {
                                            // Success marks this cell and disables its button, so
                                            // the same episode cannot be sent again from here.
                                            markerTVDownload(block, episodeView);
                                            mBusyInInitDownload = false;
                                        }

                                        @Override
                                        public void initFailed() {
                                            ev.setClickable(true);
                                            mBusyInInitDownload = false;
                                        }
                                    });
                        } else {
                            ev.setClickable(true);
                            mBusyInInitDownload = false;
                        }
                    }
                }
            });
            block.addView(episodeView);
            if (downloadeds.indexOf(epis.getTVId()) >= 0) {
                markerTVDownload(block, episodeView);
            }

            // Cells use the same 57 x 30 dp size and margins as the play grid, so both flipper
            // pages line up.
            TableRow.LayoutParams tl = new TableRow.LayoutParams(buttonWidth, buttonHeight);
            tl.setMargins(QYUtils.dipToPx(this, 6), QYUtils.dipToPx(this, 4),
                    QYUtils.dipToPx(this, 6), QYUtils.dipToPx(this, 0));
            row.addView(block, tl);
        }
    }

    /**
     * Adds the "downloaded" icon at the right of the cell and disables the button so it no longer
     * reacts to clicks.
     */
    private void markerTVDownload(RelativeLayout block, Button episodeView) {
        ImageView downloaded = new ImageView(this);

        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        downloaded.setLayoutParams(rLayoutParams);
        downloaded.setImageResource(R.drawable.detail_episode_downloaded);
        block.addView(downloaded);
        episodeView.setEnabled(false);
    }

    /**
     * Check if a string contains only numbers
     * 
     * @param str
     *            string to be checked
     * @return true if string contains only numbers; false otherwise
     */
    private boolean isNumber(String str) {
        // matches() needs the whole string to be digits with at least one: "12" is true, "" and
        // "1a" are false.
        Pattern pattern = Pattern.compile("[0-9]{1,}");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Implementation for toggling description view size as well as updating toggle
     * indicator image.
     * 
     */
    private class DescriptionToggleEvent implements OnClickListener {
        /**
         * Each tap uses the current expand value and then flips it, so taps alternate; the first
         * tap passes false and shrinks the block to 70 dp.
         */
        @Override
        public void onClick(View v) {
            toggleDescrition(expand);
            expand = !expand;
        }
    }
}
