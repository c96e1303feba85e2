/*
 * Downloads a video over HTTP into a preallocated temporary file next to the target path, and
 * resumes from byte ranges saved in a sibling XML record. start() runs run() on a new thread,
 * which resolves the play address, plans or reloads the ranges, starts one VideoThread per range
 * and reports progress every 100 ms. stop() writes each range's start, current and end positions
 * to the record so the next run() can resume. A completion broadcast checks every range, renames
 * the temp file to the target and deletes the record. The caller, the worker thread and the
 * receiver share path, fileLength, mList, loading and stop.
 */
package com.velreren.video.hd.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.velreren.video.hd.play.PlayHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class VideoLoader implements VideoExecutor,Runnable {
	//startPosition、currentPosition、endPosition分别为xml节点属性名称
	private String id = "id";
	/**
	 * stop() writes these names and getBlockFeeds() reads them, so changing one side alone makes
	 * saved progress unreadable.
	 */
	private String startPosition = "startPosition";
	private String endPosition = "endPosition";
	private String currentPosition = "currentPosition";
	/**
	 * Number of byte ranges a fresh plan in run() splits the file into, each given its own
	 * VideoThread; with 1, a single range spans the whole file.
	 */
	private int THREAD_SIZE = 1;//默认线程数
	/**
	 * run() replaces this with the resolved play address when an episode address was given; each
	 * VideoThread receives the value current at planning time.
	 */
	private URL mURL;
	// fileLength代表xml对应的文件的长度，也就是电影文件的长度，该长度主要是为了设置目标文件本地的初始分配空间
	private long fileLength;
	// context主要是为了注册广播，当该对象出现任务完成事件时，会接到该广播
	private Context context;
	private DocumentBuilder db;
	/**
	 * run() builds this list anew on each call and it is null until then, so getCurrentFileSize()
	 * and getIncompleteFileSize() need run() to have got this far.
	 */
	private ArrayList<VideoThread> mList;
	// 保存的电影文件的路径
	private String path;
	private OnCompletionListener onCompletionListener;
	private OnLoadingUpdateListener onLoadingUpdateListener;
	private OnPrepareListener onPrepareListener;
	private OnErrorListener onErrorListener;
	/**
	 * Set by stop() to end the progress loop in run(); nothing in this class resets it.
	 */
	private boolean stop;
	private boolean prepare;
	/**
	 * True while run() works; it is cleared on each early error exit, after stop() has saved the
	 * record, or once the completion broadcast is handled, and clearing it ends the progress loop.
	 */
	private boolean loading;
	// actualUrl为true标识传入的是具体的播放地址，而不是需要进一步处理的剧集地址；episodeId为剧集ID，通过PlayHandle将剧集地址转为具体的播放地址
	private boolean actualUrl;
	private String episodeId;
	private String episodeName;
	private static final String TAG = "VideoLoader";

	/**
	 * The completion receiver is registered right away and stays registered until stop() or a
	 * completed download unregisters it; a malformed address throws here.
	 */
	public VideoLoader(String urlPath, Context context, boolean actualUrl) throws MalformedURLException, ParserConfigurationException {
		mURL = new URL(urlPath);
		this.context = context;
		this.actualUrl = actualUrl;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.qiyi.ACTION_COMPLETE");
		context.registerReceiver(receiver, intentFilter);
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		db = dbfactory.newDocumentBuilder();
	}

	/**
	 * Listeners are read on the worker and receiver threads when each event happens, so one set
	 * after start() misses earlier events.
	 */
	public void setOnLoadingUpdateListener(OnLoadingUpdateListener onLoadingUpdateListener) {
		this.onLoadingUpdateListener = onLoadingUpdateListener;
	}

	public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	public void setOnPrepareListener(OnPrepareListener onPrepareListener) {
		this.onPrepareListener = onPrepareListener;
	}

	/*开始获取文件长度  **/
	@Override
	public long getContentLength() {
		try {
			// Opening the connection sends nothing; reading the header does. Content-Length is
			// read as an int, so a missing header gives -1 and that is stored in fileLength. I/O
			// failures also return -1, which run() reports as ERROR_NO_FILE_LENGTH.
			HttpURLConnection connection = getConntection();
			fileLength = connection.getContentLength();
			return fileLength;
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
		return -1;
	}

	@Override
	public void start() throws IOException, NullPointerException, XmlPullParserException {
		// Returns at once; all work and error reporting happen on the new thread through the
		// listeners.
		new Thread(this).start();
	}

	private HttpURLConnection getConntection() throws IOException {

		// Each call opens a fresh connection with a 3000 ms read timeout and a 5000 ms connect
		// timeout.
		HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();
		connection.setReadTimeout(3000);
		connection.setConnectTimeout(5000);
		return connection;
	}

	@Override
	public void setPath(String path) throws NullPointerException {
		// Null or empty paths are rejected; run() derives a path itself only when none was set.
		if (TextUtils.isEmpty(path)) {
			throw new NullPointerException();
		}
		this.path = path;
	}

	/**
	 * May still be null until run() derives a default path.
	 */
	public  String getPath() {
		return path;
	}

	/*供外部类调用，获取当前下载文件的大小**/
	@Override
	public synchronized  long getCurrentFileSize() {
		// Sums each range's fetched bytes; run() divides this by fileLength for the progress
		// ratio, e.g. 50 MB of 200 MB gives 0.25.
		long currentSize = 0;
		for (VideoThread mThread : mList) {
			currentSize+=mThread.getCurrentSize();
		}
		return currentSize;
	}

	/*获取尚未下载部分的大小 **/
	public synchronized long getIncompleteFileSize() {
		// Sums end minus current over the ranges, e.g. a range ending at 999 that is now at 400
		// adds 599; run() compares the total with free storage when resuming.
		long incompleteSize = 0;
		for (VideoThread mThread : mList) {
			incompleteSize+=(mThread.getEndPosition()-mThread.getCurrentPosition());
		}
		return incompleteSize;
	}

	/*当任务需要结束时，调用该方法   **/
	@Override
	public void stop() throws IllegalArgumentException, IllegalStateException, IOException {
		// The flag is raised first so the progress loop in run() ends. Unregistering can fail if
		// the completion broadcast already did it, so that error is only logged.
		stop = true;
		try {
			context.unregisterReceiver(receiver);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		new Thread() {
			public void run() {
				FileOutputStream out = null;
				StringWriter writer = null;
				try {
					XmlSerializer serializer = Xml.newSerializer();
					writer = new StringWriter();
					// 获取xml对应的文件并重新命名，然后启用新的线程将重命名的文件删除掉
					final String xmlPath = new StringBuffer().append(path.substring(0, path.lastIndexOf(VideoConstant.CHARACTER_POINT))).append(VideoConstant.SUFFIX_LOADING_CONFIGURE_NAME).toString();
					File file = new File(xmlPath);
					// An existing record is moved aside and deleted on its own thread before the
					// new one is written under the same name.
					if (file.exists()) {
						final File newNameFile = new File(xmlPath + ".rename");
						// 重命名
						file.renameTo(newNameFile);
						new Thread(new Runnable() {
							@Override
							public void run() {
								newNameFile.delete();
							}
						}).start();
					}
					// 截止上面的代码为重命名xml配置文件
					serializer.setOutput(writer);
					// 创建文档
					serializer.startDocument("UTF-8", true);
					// 创建节点
					serializer.startTag("", "block");
					// 设置节点属性，将整个文件的长度加入属性串中
					serializer.attribute("", "length", fileLength + "");
					// 遍历线程数组，取得每个线程的相关信息
					for (VideoThread mThread : mList) {
						// Each range is told to stop, then its start, current and end positions
						// are written as one piece element.
						mThread.stopLoading();
						serializer.startTag("", "piece");
						serializer.attribute("", startPosition, mThread.getStartPosition() + "");
						serializer.attribute("", currentPosition, mThread.getCurrentPosition() + "");
						serializer.attribute("", endPosition, mThread.getEndPosition() + "");
						serializer.endTag("", "piece");
					}
					// 上面的代码在循环中节点属性添加了对应的开始位置、当前位置、和结束位置
					serializer.endTag("", "block");
					serializer.endDocument();
					// The file is opened only after the whole document is serialized, so a failure
					// above writes no new record.
					out = new FileOutputStream(xmlPath);
					// 取得生成的xml内容
					byte[] buff = writer.toString().getBytes();
					// 将内容输出到对应的文件
					out.write(buff);
					// 刷新
					out.flush();
					// loading is cleared only when the write succeeds.
					loading = false;
				}catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (writer != null) {
							writer.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	/***
	 * 判断任务是否全部完成
	 ***/
	@Override
	public synchronized boolean isCompletelyDownLoad() {
		// 任务尚未分配线程（未开始或开始前出错）时不算完成
		if (mList == null || mList.isEmpty()) {
			return false;
		}
		// One unfinished range makes the whole task incomplete.
		for (VideoThread mThread : mList) {
			if (mThread.isCompletelyDownLoad() == false) {
				return false;
			}
		}
		return true;
	}

	public boolean isLoading() {
		return loading;
	}

	/*设置剧集名称，如果传进来的是剧集地址该属性的值可用作临时文件的名字**/
	public void setEpisodeName(String episodeName) {
		// run() reads this only when no path was set, to name the derived target file.
		this.episodeName = episodeName;
	}

	/*设置剧集ID属性如果传入的是需要处理的剧集地址的话，需要特别对该属性设值****/
	public void setEpisodeId(String episodeId) {
		// Must be set before start(); run() reads it once to decide whether the address needs
		// resolving.
		this.episodeId = episodeId;
	}

	/*获取xml文件，但是当xml不存在时，并不会立刻创建，主要在setPath方法之后调用  存在则返回对应的文件，不存在对应的文件存根，并未实际创建xml*/
	public File getXmlPath() {
		// Derived the same way as in stop(); throws if path is null or has no dot.
		final String xmlPath = new StringBuffer().append(path.substring(0,path.lastIndexOf(VideoConstant.CHARACTER_POINT))).append(VideoConstant.SUFFIX_LOADING_CONFIGURE_NAME).toString();
		return new File(xmlPath);
	}

	/**
	 * Reads the record back into ranges: the block element's length restores fileLength and each
	 * piece element becomes one VideoBlock. A missing or empty record gives an empty list. A parse
	 * error or a missing attribute is logged, and the pieces read before it are returned.
	 */
	private ArrayList<VideoBlock> getBlockFeeds(){
		ArrayList<VideoBlock> blocks = new ArrayList<VideoBlock>();
		XmlPullParser xpp = null;
		FileInputStream in = null;
		try{
			xpp= Xml.newPullParser();
			File xmlPath = getXmlPath();
			if(xmlPath != null && xmlPath.exists() && xmlPath.length() > 0){
				in = new FileInputStream(xmlPath);
				xpp.setInput(in, "UTF-8");	
			} else {
				return blocks;
			}
			for(int eventType=xpp.getEventType();eventType!=XmlPullParser.END_DOCUMENT;eventType=xpp.next()){
				// For text and other non-tag events the name is null and matches neither tag.
				String tag = xpp.getName();	
				if(eventType==XmlPullParser.START_TAG){
					if("block".equals(tag)){
						fileLength = Long.valueOf(xpp.getAttributeValue("",  "length"));
					}
					if("piece".equals(tag)){
						VideoBlock block = new VideoBlock();
						block.setStartPosition(Long.valueOf(xpp.getAttributeValue("", startPosition)));
						block.setCurrentPosition(Long.valueOf(xpp.getAttributeValue("", currentPosition)));
						block.setEndPosition(Long.valueOf(xpp.getAttributeValue("", endPosition)));
						blocks.add(block);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return blocks;
	}

	@Override
	public void delete() {
		// Removes the target file, then the file named by the target path without its extension,
		// e.g. movie.mp4 then movie; the .tp temp file and the .xml record are not touched.
		File file = new File(path);
		if (file.exists() || file.isDirectory()) {
			file.delete();
		}
		final String directry = new StringBuffer().append(path.substring(0,path.lastIndexOf(VideoConstant.CHARACTER_POINT))).toString();
		File directryFile = new File(directry);
		if(directryFile.exists()){
			directryFile.delete();
		}
	}
	/** 执行下载任务 **/
	@Override
	public void run() {
		try{
			//这部分用于获取实际的播放地址
			loading = true;
			// The address is resolved only when actualUrl is false and an episode ID was set; a
			// null result ends the task with ERROR_NO_ACTUAL_URL.
			if(!actualUrl&&episodeId!=null){
				String actualUrl = PlayHandle.getActualPlayUrl(mURL.toString(),episodeId);
				if(actualUrl==null){
					loading = false;
					if(onErrorListener!=null){
						onErrorListener.error(ErrorType.ERROR_NO_ACTUAL_URL);
					}
					return ;
				}
				mURL = new URL(actualUrl);
			}
			
			//这部分用于获取文件路径
			if(TextUtils.isEmpty(path)){
				// Without an explicit path, the target is derived from the address and the episode
				// name.
				path = VideoUtils.getExternalStorageFilePath(mURL.toString(), episodeName);
			}
			mList = new ArrayList<VideoThread>();
			//每次开始任务时先删除对应的文件
			File file = new File(path);
			// Any file already at the target is removed on every run, because completion renames
			// the temp file onto this name.
			if (file.exists()) {
				file.delete();
			}
			// 重新构造临时文件的命名，由原文件名命名+上“.tp”
			String tempPath = new StringBuffer().append(path).append(VideoConstant.SUFFIX_LOADING_VIDEO_NAME).toString();
			File tempFile = new File(tempPath);
			/***********************************先判断目标文件是否存在，然后再判断对应的xml是否存在，只有当相应的文件都存在时才读取xml**********************************/
			// 临时文件或xml不存在时，从头开始下载
			if (!tempFile.exists() || !getXmlPath().exists()){
				// 如果对应的xml文件不存在，而对应的临时文件存在，就删除对应的临时文件，因为没有xml，说明
				// 对应的记录文件信息不存在，就无法使用断点续传功能，所以只能从头开始下载，使用的还是原来的文件名
				if (tempFile.exists()){
					tempFile.delete();
				}
				// 创建一个新的文件，如果之前文件存在，在前面已经删除了，所以目的是重新创建
				tempFile.createNewFile();
				// 获取相应的网络资源的Content-Length，表示该网络资源的大小
				long size = getContentLength();
				// A length of 0 or -1 cannot be split into ranges, so the task stops here.
				if (size <= 0) {
					loading = false;
					if(onErrorListener!=null){
						onErrorListener.error(ErrorType.ERROR_NO_FILE_LENGTH);
					}
					return;
				}
				// Free storage must exceed the full size plus the 2 MiB headroom, e.g. a 100 MiB
				// file needs more than 102 MiB free.
				if (VideoUtils.getAvailableExternalSotrageSize() <= (size + VideoConstant.DEFAULT_SIZE)) {
					loading = false;
					if(onErrorListener!=null){
						onErrorListener.error(ErrorType.ERROR_INSUFFICIENT_DISK_SPACE);
					}
					return;
				}
				//RandomAccessFile 类的实例支持读取和写入随机存取文件
				RandomAccessFile randomFile = new RandomAccessFile(tempFile, "rwd");
				//分配空间
				randomFile.setLength(size);
				// The full length is preallocated so each range can write at its own offset; each
				// VideoThread gets the File, not this handle.
				randomFile.close();
				// Content-Length / 线程数
				long per = size / THREAD_SIZE;
				// 根据对应的线程数，每份的大小，和当前份数等配置信息，创建对应数目的并分配好相应开始点
				for (int i = 0; i < THREAD_SIZE; i++) {
					// Ranges start per = size / THREAD_SIZE bytes apart. All but the last end at
					// (i + 1) * per - 1, and the last ends at size and so takes the remainder;
					// with size 1000 and 3 ranges that gives 0–332, 333–665 and 666–1000.
					if (i != THREAD_SIZE - 1) {
						VideoThread mVideoThread = new VideoThread(i * per, i * per, (i + 1) * per - 1,tempFile, mURL, context);
						mList.add(mVideoThread);
					} else {
						VideoThread mVideoThread = new VideoThread(i * per, i * per, size,tempFile, mURL, context);
						mList.add(mVideoThread);
					}
				}
			} else {
				/********************************代码执行到这里时，就可以正常读取xml内容了，**********************************/
				ArrayList<VideoBlock> blocks = getBlockFeeds();
				// A record that yields no pieces falls back to a fresh plan, the same as the first
				// branch.
				if(blocks.size()!=0){
					for (VideoBlock block : blocks) {
						// Each saved piece resumes from its stored current position, keeping its
						// original start and end.
						VideoThread mVideoThread = new VideoThread(block.getStartPosition(),block.getCurrentPosition(), block.getEndPosition(),
								tempFile, mURL, context);
						mList.add(mVideoThread);
					}
					// On resume only the missing bytes must fit: free storage minus the 2 MiB
					// headroom must exceed the incomplete size, e.g. 30 MiB left needs more than
					// 32 MiB free.
					if ((VideoUtils.getAvailableExternalSotrageSize()-VideoConstant.DEFAULT_SIZE) <= getIncompleteFileSize()) {
						loading = false;
						if(onErrorListener!=null){
							onErrorListener.error(ErrorType.ERROR_INSUFFICIENT_DISK_SPACE);
						}
						return;
					}
				}else{
					if (tempFile.exists()){
						tempFile.delete();
					}
					tempFile.createNewFile();
					// 获取相应的网络资源的Content-Length，表示该网络资源的大小
					long size = getContentLength();	
					if (size <= 0) {
						loading = false;
						if(onErrorListener!=null){
							onErrorListener.error(ErrorType.ERROR_NO_FILE_LENGTH);
						}
						return;
					}
					if (VideoUtils.getAvailableExternalSotrageSize() <= (size + VideoConstant.DEFAULT_SIZE)) {
						loading = false;
						if(onErrorListener!=null){
							onErrorListener.error(ErrorType.ERROR_INSUFFICIENT_DISK_SPACE);
						}
						return;
					}
					//RandomAccessFile 类的实例支持读取和写入随机存取文件
					RandomAccessFile randomFile = new RandomAccessFile(tempFile, "rwd");
					//分配空间
					randomFile.setLength(size);
					randomFile.close();
					// Content-Length / 线程数
					long per = size / THREAD_SIZE;
					// 根据对应的线程数，每份的大小，和当前份数等配置信息，创建对应数目的并分配好相应开始点
					for (int i = 0; i < THREAD_SIZE; i++) {
						if (i != THREAD_SIZE - 1) {
							VideoThread mVideoThread = new VideoThread(i * per, i * per, (i + 1) * per - 1,tempFile, mURL, context);
							mList.add(mVideoThread);
						} else {
							VideoThread mVideoThread = new VideoThread(i * per, i * per, size,tempFile, mURL, context);
							mList.add(mVideoThread);
						}
					}
				}
			}
			// Ranges start only after the plan is complete and the space check has passed.
			for (VideoThread thread : mList) {
				thread.start();
			}
			// Reports progress every 100 ms until completion or stop() clears loading, or the stop
			// flag is raised; the loop itself does not check the ranges for completion.
			while(loading&&!stop){
				float p = (float)getCurrentFileSize()/(float)fileLength;
				if(onLoadingUpdateListener!=null){
				   onLoadingUpdateListener.onLoadingUpdate(p);
				}
				Thread.sleep(100);
			}
		}catch (Exception e) {
			// Any failure in setup or polling, including an interrupted sleep, is reported as
			// ERROR_LOAD_FAIL.
			Log.e(TAG, "init download file fail");
			loading = false;
			if(onErrorListener!=null){
				onErrorListener.error(ErrorType.ERROR_LOAD_FAIL);
			}
		}
	}

	/**
	 * The intent's content is not inspected, so every broadcast only triggers a check of this
	 * loader's own ranges, and unfinished tasks ignore it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 //任务完成
			 boolean isComletely = isCompletelyDownLoad();
			 if(isComletely){
				 final String tempPath = new StringBuffer().append(path).append(VideoConstant.SUFFIX_LOADING_VIDEO_NAME).toString();
				 File file = new File(tempPath);
				 if(file.exists()){
					 // Cutting at the last dot turns movie.mp4.tp back into movie.mp4, the target
					 // path.
					 file.renameTo(new File(tempPath.substring(0, tempPath.lastIndexOf(VideoConstant.CHARACTER_POINT))));
				 }
				 // Once the target file is in place, the resume record is deleted.
				 final String xmlPath = new StringBuffer().append(path.substring(0, path.lastIndexOf(VideoConstant.CHARACTER_POINT))).append(VideoConstant.SUFFIX_LOADING_CONFIGURE_NAME).toString();
				 file = new File(xmlPath);
				 if(file.exists()){
					 file.delete();
				 }
				 try{
			     	 context.unregisterReceiver(receiver);
				 }catch(Throwable e){
					 e.printStackTrace();
				 }
				 // Clearing loading lets the progress loop in run() exit at its next check.
				 loading = false;
				 if(onCompletionListener!=null){
					 onCompletionListener.onCompletion();
				 }
			 }
		}
	};

	/**
	 * Builds a name in the download directory by inserting + before the first dot of the file
	 * name, e.g. movie.mp4 becomes movie+.mp4; a name without a dot makes substring throw.
	 */
	private String renamePath(String orginPath){	
		File file = new File(orginPath);
		String fileName = file.getName();
		String[] strs = {fileName.substring(0,fileName.indexOf(VideoConstant.CHARACTER_POINT)),fileName.substring(fileName.indexOf(VideoConstant.CHARACTER_POINT)+1)};
		if (strs.length == VideoConstant.NO_1) {
			String prefix = strs[0];
			String tempName = new StringBuilder(prefix).append(VideoConstant.CHARACTER_MORE).toString();
			File tempFile = new File(VideoUtils.getDownloadDirectory(), tempName);
			return tempFile.getAbsolutePath();
		} else if(strs.length == VideoConstant.NO_2){
			String prefix = strs[0];
			String surfix = strs[1];
			String tempName = new StringBuilder(prefix).append(VideoConstant.CHARACTER_MORE).append(VideoConstant.CHARACTER_POINT).append(surfix).toString();
			File tempFile = new File(VideoUtils.getDownloadDirectory(), tempName);
			return tempFile.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Receives the downloaded fraction, e.g. 0.25, from the polling loop in run().
	 */
	public interface OnLoadingUpdateListener {
		public void onLoadingUpdate(float p);
	}

	public interface OnCompletionListener {
		public void onCompletion();
	}
	
	/**
	 * Receives an ErrorType code each time run() gives up; each early exit reports one code.
	 */
	public interface OnErrorListener{
		public void error(int errorType);
	}
	
	public interface OnPrepareListener{
		public void onPrepare();
	}
	
	/**
	 * Codes passed to OnErrorListener.error: length unknown, too little storage, no resolved play
	 * address, or any other failure in setup or polling.
	 */
	public interface ErrorType{
		int ERROR_NO_FILE_LENGTH = 0x0;
		int ERROR_INSUFFICIENT_DISK_SPACE = 0x1;
		int ERROR_NO_ACTUAL_URL = 0x2;
		int ERROR_LOAD_FAIL = 0x3;
	}
}
