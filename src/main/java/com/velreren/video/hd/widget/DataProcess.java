/*
 * Talks to the remote video service over HTTP: it obtains a device DID, fetches and parses widget
 * data, downloads cover images, resolves a mediator address into a play address and reports app
 * exit. Connections come from XMLDataGetter, and parseXMLData hands the response stream to
 * XMLDataParser and returns its status code. parseXMLData needs a DID, so every call first makes a
 * getDID request. Downloaded bitmaps are shared through QYWidgetModel.mImageCache, keyed by image
 * URL, so repeat requests for one URL skip the network. The network methods block and report
 * failure through their return values (-1, null or an empty string) rather than by throwing
 * checked exceptions.
 */
package com.velreren.video.hd.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import com.velreren.video.hd.utils.NetWorkTypeUtils;

public class DataProcess {

    private static final String TAG = "DataProcess";
    static String TIME_SERVER;
    private static final String DID_INIT_URL = "http://iface.videoservice.example/api/initApp";
    private static final String EXIT_APP_URL = "http://iface.videoservice.example/api/exitApp";
    /**
     * Created eagerly when the class loads, so the null check in getInstance only matters if this
     * field is ever cleared.
     */
    private static DataProcess sInstance = new DataProcess();

    /**
     * Synchronized so that callers arriving at the same time cannot create two instances.
     */
    static synchronized DataProcess getInstance() {
        if (sInstance == null) {
            sInstance = new DataProcess();
        }
        return sInstance;
    }

    private DataProcess() {

    }

    /**
     * 功能：定时服务器获取数据并解析
     * 
     * @param size
     *            每页条数
     * 
     */
    public int parseXMLData(String page, String size) {
        // Remains -1 when the DID is null or empty, when no connection is made, or when anything
        // throws; otherwise it becomes 0 or the parser's code.
        int responseCode = -1;
        try {
            QYWidgetUtils.printLog(TAG, "start fetch and parse XML ...");
            String strIEM = "000000000000000";
            if (strIEM.length() > 0)
                strIEM = QYWidgetService.strIEMI;
            // A DID request precedes every data request, and a null or empty DID skips the data
            // request entirely.
            String strDID = getDID(QYWidgetService.strIEMI);
            if (strDID != null && !"".equals(strDID)) {
                // Only the OS string and the user agent are URL-encoded, since they can contain
                // spaces or symbols; the other values are inserted as they are.
                String param = "did=" + strDID + "&page_size=" + size + "&id=" + QYWidgetService.strIEMI + "&ver="
                        + QYWidgetUtils.getClientVersionName(QYVideoAppWidgetProvider.mContext) + "&os="
                        + URLEncoder.encode(QYWidgetUtils.getOSInfo()) + "&network="
                        + NetWorkTypeUtils.getNetWorkType(QYVideoAppWidgetProvider.mContext) + "&ua="
                        + URLEncoder.encode(QYWidgetUtils.getUserAgent(), "UTF-8");
                String requestURL = XMLDataGetter.appendReqUrl(XMLDataGetter.IFACE_GET_WIDGET_DATA, param);
                QYWidgetUtils.printLog(TAG, "url: " + requestURL);
                URLConnection connection = XMLDataGetter.getHttpConnection(requestURL);
                if (connection == null) {
                    QYWidgetUtils.printLog(TAG, "URLConnection faliure ");
                    return responseCode;
                }
                InputStream is = connection.getInputStream();
                XMLDataParser xmlParser = XMLDataParser.getInstance();
                if (xmlParser == null)
                    QYWidgetUtils.printLog(TAG, "xmlParser null ");
                // 0 marks a connected request; the parser's result replaces it once a stream is
                // available.
                responseCode = 0;
                if (is != null) {
                    responseCode = xmlParser.parseWidgetDataXML(is);
                }
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            // Any failure, including one inside parsing, resets the result to -1 so a partial run
            // is never reported as success.
            responseCode = -1;
        }
        return responseCode;
    }

    // 功能：通过imgurl获取图片
    public Bitmap returnBitMap(String imgUrl, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // A null or empty URL returns null without touching the cache.
        if(imgUrl != null && !"".equals(imgUrl)){
            // Checks the shared cache first; a hit returns the stored bitmap with no network
            // request.
            bitmap = QYWidgetModel.mImageCache.get(imgUrl);
            if (bitmap == null) {
                URL myFileUrl;
                try {
                    myFileUrl = new URL(imgUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A malformed URL returns null before any request is made.
                    return null;
                }
                HttpGet httpRequest = null;
                try {
                    httpRequest = new HttpGet(myFileUrl.toURI());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return null;
                }
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(httpRequest);
                    HttpEntity entity = response.getEntity();
                    // BufferedHttpEntity holds a non-repeatable body in memory, so decodeStream
                    // reads from memory rather than from the live connection.
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                    InputStream is = bufHttpEntity.getContent();
                    if (is != null) {
                        // The options are passed straight to BitmapFactory, so callers can control
                        // decoding, for example by sampling.
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                        // Only successful decodes are cached, so a URL that failed is fetched
                        // again on the next call.
                        if (bitmap != null) {

                            QYWidgetModel.mImageCache.put(imgUrl, bitmap);
                        }
                        is.close();
                    }
                } catch (IOException ex) {
                    // On an I/O failure the bitmap stays null and nothing is cached.
                    ex.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 
     * 功能：根据用户的IMEI，获取对应的DID
     * 
     * @return did
     */
    public static String getDID(String iemi) {
        // The key and the device id are sent as the POST body without URL-encoding.
        String param = "key=" + QYWidgetUtils.KEY + "&id=" + iemi;
        String strDID = null;
        String realDID = "";
        try {
            // When no connection is made this returns null; in every other case the result is a
            // string, empty unless the response is long enough.
            URLConnection connection = XMLDataGetter.getHttpPostConnection(DID_INIT_URL, "POST", param);
            if (connection == null) {
                return null;
            }
            InputStream is = connection.getInputStream();
            if (is != null) {
                strDID = inputStream2String(is);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // the DID is wrapped by 8 characters on each side
        if (strDID != null && strDID.length() > 16) {
            // Example: a 20-character response yields characters 8 to 11, a 4-character DID; a
            // response of 16 characters or fewer returns an empty string.
            realDID = strDID.substring(8, strDID.length() - 8);
            QYWidgetUtils.printLog("DID", "realDID: " + realDID + " strDID.length" + strDID.length());
        }
        return realDID;
    }

    /**
     * 功能：把inputStream 转换成String
     * 
     * @return String类型
     */
    public static String inputStream2String(InputStream is) {
        // Decodes with the platform default charset and joins lines without separators, so a
        // multi-line response comes back as a single line.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = null;
        try {
            // A read error ends the loop silently and returns whatever was read up to that point.
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Exception e) {

        }
        return buffer.toString();
    }

    /**
     * 功能：通过mediator地址获取真实播放地址
     * 
     * @return 真实播放地址
     */
    public static String getActualPlayUrl(String mediaUrl) {
        URLConnection con;
        try {
            // The first request fetches a time value used to build the key; if no connection is
            // made, the mediator URL is requested without a key.
            con = XMLDataGetter.getHttpConnection("http://data.videoservice.example/t");
            if (con != null) {
                InputStream input = con.getInputStream();
                StringBuilder strBuilder = new StringBuilder();
                byte[] buffer = new byte[32 * 1024];
                int length;
                while ((length = input.read(buffer)) > 0) {
                    strBuilder.append(new String(buffer, 0, length));
                }
                input.close();
                String timeString = strBuilder.toString() ;
                // Example: for {"t":"1234","i":"x"}, startT is 1+5=6 (just past the opening quote)
                // and endT is 12-2=10, so the substring is 1234.
                int startT = timeString.indexOf("\"t\":\"") + 5;
                int endT = timeString.indexOf("\"i\":\"") - 2;
                // If either marker is missing or the text is not numeric, substring or valueOf
                // throws, and the method returns null.
                Long checkTime = Long.valueOf(timeString.substring(startT, endT).trim());
                QYWidgetUtils.printLog("URLtest", "checkTime: " + checkTime);
                // The key sent is the server time XORed with a fixed constant, so it changes
                // whenever the time value changes.
                final long param_t = (long) (checkTime) ^ 0x24cb016eaL;
                mediaUrl = mediaUrl + "?key=" + String.valueOf(param_t);
            }

            QYWidgetUtils.printLog("URLtest","mediatorUrl: "+mediaUrl);
            // 网络流转换为String类型
            con = XMLDataGetter.getHttpConnection(mediaUrl);
            if (con != null) {
                InputStream input = con.getInputStream();
                StringBuilder strBuilder = new StringBuilder();
                byte[] buffer = new byte[32 * 1024];
                int length;
                while ((length = input.read(buffer)) > 0) {
                    strBuilder.append(new String(buffer, 0, length));
                }
                input.close();
                String actualUrl = strBuilder.toString();
                int start = actualUrl.indexOf("http:");
                int end = actualUrl.indexOf("\"t\":") - 2;
                // When "http:" or the "t" marker is absent, the indices are invalid; substring
                // throws and the method returns null.
                String reslutUrl = actualUrl.substring(start, end);
                QYWidgetUtils.printLog("URLtest", "actualUrl: " + mediaUrl);
                return reslutUrl;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 功能：Exit App（退出应用）
     * 
     * @return 0: success
     */
    public static int exitApp(Context context) {
        // Becomes 0 once the exit request's stream has been opened; it stays -1 when no connection
        // is made or anything throws.
        int responseCode = -1;
        try {
            String param = "key=" + QYWidgetUtils.KEY + "&id=" + QYWidgetService.strIEMI + "&ver="
                    + QYWidgetUtils.getClientVersionName(context) + "&os=" + QYWidgetUtils.getOSInfo();
            URLConnection connection = XMLDataGetter.getHttpPostConnection(EXIT_APP_URL, "POST", param);
            if (connection == null) {
                QYWidgetUtils.printLog(TAG, "URLConnection faliure ");
                return responseCode;
            } else {
                // The reply body is never read; opening the stream sends the request and waits for
                // the response.
                InputStream is = connection.getInputStream();
                is.close();
                responseCode = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        return responseCode;
    }
}
