/*
 * Fetches a list of search keywords from the server over HTTP and parses the XML reply with a pull
 * parser. getSearchKey opens the request and parseSearchKey walks the document, recording the
 * respcode and keywords texts. The keywords are split on commas only when the code stored in
 * responseCode is "0".
 */
package com.velreren.video.hd.data;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SearchKeyParser {
    public boolean searchKeyError;// 判断访问服务器是否出错标志
    /**
     * Kept on the instance, set back to "-100" at each request and overwritten when a respcode tag
     * is parsed.
     */
    private String responseCode="-100";

    public List<String> getSearchKey(Integer keyNumber) {
        List<String> res=new ArrayList<String>();
        responseCode = "-100";
        try {
            URLConnection con = XMLDataGetter.getHttpConnection(
                    XMLDataGetter.appendReqUrl(XMLDataGetter.IFACE_SEARCH_KEY, "limit=" + keyNumber), "GET");
            if (con == null) {
                return null;
            }
            InputStream in = con.getInputStream();
            String response = parseSearchKey(in);
            in.close();
            if("0".equals(responseCode)){
            	// Keywords text "a,b,c" gives three entries, while an empty text still gives one
            	// empty string, since splitting "" returns a one-element array.
            	String[] searchKey=response.split(",");
            	for (String s : searchKey) {
					res.add(s);
				}
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a URL or I/O error the returned list is empty rather than null; null comes only
        // from a missing connection.
        return res;
    }

    private String parseSearchKey(InputStream in) {
        String responseString="";
        XmlPullParser parse;
        try {
            parse = Xml.newPullParser();
            parse.setInput(in, "UTF-8");
            int event = parse.getEventType(); // 当前事件类型
            while (event != XmlPullParser.END_DOCUMENT) {// 循环遍历，直到文档结束
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("respcode".equals(parse.getName())) {// 判断有么有出错
                            // nextText advances to the matching end tag; a later tag of the same
                            // name replaces the earlier value.
                            responseCode = parse.nextText();
                        }else if ("keywords".equals(parse.getName())){
                        	responseString=parse.nextText();
                        }
                        break;
                }
                event = parse.next();
            }
            return responseString;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public boolean isSearchKeyError() {
        return searchKeyError;
    }

    public void setSearchKeyError(boolean searchKeyError) {
        this.searchKeyError = searchKeyError;
    }
}
