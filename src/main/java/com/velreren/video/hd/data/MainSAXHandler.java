/*
 * A SAX handler that gathers the albums inside a "focus" element and the response code.
 * startElement records the current tag name and creates a new Album for each album tag. characters
 * routes text into that album's fields by tag name, and endElement adds the album to the focus
 * list. After parsing, callers read the results through getRespcode and getVideos.
 */
package com.velreren.video.hd.data;

import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.utils.QYUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MainSAXHandler extends DefaultHandler {
	private static String TAG = "VideoSAXHandler";
	/**
	 * Reset to null at every end tag, so whitespace text between tags matches no branch in
	 * characters.
	 */
	private String currentElem;
	/**
	 * The text of the current element so far, emptied at every start tag.
	 */
	private StringBuilder currentText = new StringBuilder();

	private List<Category> categoryList;
	private List<Album> focusVideoList;
	private Category currCategory;
	private Album currentVideo;

	private boolean isCategoryList;
	private boolean isFocusList;
	/**
	 * Stays empty until a respcode element's text is seen.
	 */
	private String mRespcode = "";

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// localName is the name used for matching. SAX parsers only fill it when namespace
		// processing is on.
		this.currentElem = localName;
		this.currentText.setLength(0);

		// isFocusList is set at a focus tag and cleared at its end tag, so only albums inside a
		// focus element are added.
		if ("focus".equals(localName)) {
			this.focusVideoList = new ArrayList<Album>();
			this.isFocusList = true;
		} else if ("focus".equals(localName)) {
			this.focusVideoList = new ArrayList<Album>();
		} else if ("album".equals(localName)) {
			this.currentVideo = new Album();
		} else if ("categories".equals(localName)) {
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		QYUtils.printLog(TAG, "endElement is :  " + localName + ".qName: "
				+ qName);

		// The album is only added on its own end tag. Field tags closing inside it add nothing.
		if (this.currentVideo != null) {
			if ("album".equals(localName)) {

				if (isFocusList) {
					this.focusVideoList.add(currentVideo);
				}
			}
		}
		if ("focus".equals(localName)) {
			this.isFocusList = false;
		}

		this.currentElem = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may split one text node across several calls. Each call adds its chunk to the text
		// so far and sets the field to the whole of it.
		String currValue = currentText.append(ch, start, length).toString();
		QYUtils.printLog(TAG, "currentElem:" + currentElem + ",currValue: "
				+ currValue);

		if ("respcode".equals(currentElem)) {
			// respcode
			mRespcode = currValue;
		} else if ("album_id".equals(currentElem)) {
			// album_id
			currentVideo.setId(currValue);
		} else if ("name".equals(currentElem) ) {
			currentVideo.setTitle(currValue);
		} else if ("img".equals(currentElem)) {
			// img
			currentVideo.setCover(currValue);
		} else if ("score".equals(currentElem)) {
			// score
			QYUtils.printLog(TAG, currValue);
			// Blank text becomes "0.0", for example "  " → "" → 0.0f. Text that is not a number
			// still makes parseFloat throw NumberFormatException.
			currValue = currValue.trim();
			if (currValue == null || "".equals(currValue)) {
				currValue = "0.0";
			}
			currentVideo.setRate(Float.parseFloat(currValue));
		} else if ("seg_count".equals(currentElem)) {
			currentVideo.setEpisodeCount(currValue);
		} else if ("duration".equals(currentElem)) {
			// duration
			currentVideo.setDuration(currValue);
		} else if ("focus_desc".equals(currentElem)) {
			// focus_desc
			currentVideo.setFocusDesc(currValue);
		} else if ("focus_pic".equals(currentElem)) {
			// focus_pic
			currentVideo.setFocusImage(currValue);
		} else if ("".equals(currentElem)) {

		}
	}

	public String getRespcode() {
		return mRespcode;
	}

	/**
	 * Null when the document had no focus element.
	 */
	public List<Album> getVideos() {
		return focusVideoList;
	}

}
