package com.velreren.video.hd.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XMLDataParser on the replies of the init, home, video-list and album requests. */
@RunWith(RobolectricTestRunner.class)
public class XMLDataParserTest {
	private final XMLDataParser parser = XMLDataParser.getInstance();

	private static InputStream xml(String body) {
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body
				+ "</response>").getBytes());
	}

	private static String album(String id, String title, String episodes) {
		return "<album><album_id>" + id + "</album_id><title>" + title + "</title><img>http://img/" + id
				+ ".png</img><category_id>2</category_id><score>8.5</score><episode_count>2</episode_count>"
				+ "<download>1</download>" + episodes + "</album>";
	}

	@Test
	public void initReplyStoresDeviceIdLimitsAndVersion() {
		assertEquals(0, parser.parseInitAppXML(xml("<respcode>0</respcode>"
				+ "<did>AAAAAAAA0123456789abcdefBBBBBBBB</did><download_limit>3</download_limit>"
				+ "<nldl>5</nldl><vldl>20</vldl><version><type>1</type><changes>fixes</changes>"
				+ "<url>http://update/app.apk</url><newversion>2.0</newversion></version>")));
		assertEquals("0123456789abcdef", XMLDataGetter.DID);
		assertEquals("5", parser.getDownloadLimit().getUserLimit());
		assertEquals("1", parser.getVersion().getUpdateType());
		assertEquals("http://update/app.apk", parser.getVersion().getUpdateUrl());
	}

	@Test
	public void initReplyErrorCodes() {
		assertEquals(-1000, parser.parseInitAppXML(xml("<respcode>-1000</respcode><reason>maintenance</reason>")));
		assertEquals(-4, parser.parseInitAppXML(xml("<respcode>-4</respcode>")));
		assertEquals("no version element", -1, parser.parseInitAppXML(xml("<respcode>0</respcode><did>d</did>")));
		assertEquals(-1, parser.parseInitAppXML(null));
		assertEquals("broken xml", -1, parser.parseInitAppXML(new ByteArrayInputStream("<response>".getBytes())));
	}

	@Test
	public void homeReplyFillsFocusCategoriesAndPrefectures() {
		int focusBefore = parser.getFocusVideos().size();
		assertEquals(0, parser.parseCommendXMLNew(xml("<respcode>0</respcode>"
				+ "<focus>" + album("11", "Focus one", "") + "</focus>"
				+ "<categories><category><category_id>11</category_id><category_name>Music</category_name>"
				+ "<subtypes><subtype><sub_type_id>2</sub_type_id><sub_type_name>Singer</sub_type_name>"
				+ "<leaf_categories><leaf_category><leaf_category_id>5</leaf_category_id>"
				+ "<leaf_category_name>Rock</leaf_category_name></leaf_category></leaf_categories>"
				+ "</subtype></subtypes></category></categories>"
				+ "<prefectures><prefecture><prefecture_name>Hot</prefecture_name><albums>"
				+ album("12", "Row one", "") + album("13", "Row two", "") + "</albums></prefecture></prefectures>")));
		List<Album> focus = parser.getFocusVideos();
		assertEquals(focusBefore + 1, focus.size());
		assertEquals("Focus one", focus.get(focus.size() - 1).getTitle());
		List<Album> hot = parser.getPrefectures().get("Hot");
		assertEquals(2, hot.size());
		assertEquals("13", hot.get(1).getId());
		Category music = parser.getCategoryList().get(parser.getCategoryList().size() - 1);
		assertEquals("Music", music.getName());
		assertEquals("Rock", music.getSubTypes().get(0).getLeafCategory().get(0).getName());
		assertEquals(-4, parser.parseCommendXMLNew(xml("<respcode>-4</respcode>")));
		assertEquals(-1, parser.parseCommendXMLNew(xml("<respcode>7</respcode>")));
	}

	@Test
	public void videoListReplyGivesTotalOrErrorCode() {
		assertEquals(42, parser.parseVideosXML(xml("<respcode>0</respcode><total>42</total><result>"
				+ album("21", "Listed", "") + "</result>")));
		assertEquals("0", XMLDataParser.RESPONSECODE);
		assertEquals("Listed", parser.getVideos().get(0).getTitle());
		assertEquals("no match, recommendations", 1, parser.parseVideosXML(xml("<respcode>122</respcode>"
				+ "<total>1</total><result>" + album("22", "Recommended", "") + "</result>")));
		assertEquals("122", XMLDataParser.RESPONSECODE);
		assertEquals(-1, parser.parseVideosXML(xml("<respcode>5</respcode>")));
		assertEquals(-1000, parser.parseVideosXML(xml("<respcode>-1000</respcode><reason>r</reason>")));
		assertEquals(-1, parser.parseVideosXML(null));
	}

	@Test
	public void albumReplyCarriesEpisodesAndTheirResources() {
		Album a = (Album) parser.parseAlbumInfoXML(xml("<respcode>0</respcode><result>" + album("31", "Series",
				"<episodes><episode><tv_id>311</tv_id><tv_name>Part 1</tv_name><order>1</order>"
				+ "<tv_duration>600</tv_duration><res_list><res><res_sort>1</res_sort><type>TS</type>"
				+ "<value>http://media/311.ts</value></res></res_list></episode>"
				+ "<episode><tv_id>312</tv_id><tv_name>Part 2</tv_name><order>2</order></episode></episodes>")
				+ "</result>")).content;
		assertEquals("Series", a.getTitle());
		assertEquals(8.5f, a.getRate(), 0.001f);
		assertTrue(a.isDownLoad());
		List<Episode> episodes = a.getEpisodes();
		assertEquals(2, episodes.size());
		assertEquals("31", episodes.get(0).getAlbumId());
		assertEquals("TS", episodes.get(0).getmResList().get(0).getmType());
		assertEquals("http://media/311.ts", episodes.get(0).getmResList().get(0).getmValue());
		assertTrue(episodes.get(1).getmResList().isEmpty());
		assertNull("no album element", parser.parseAlbumInfoXML(xml("<respcode>0</respcode><result/>")));
	}
}
