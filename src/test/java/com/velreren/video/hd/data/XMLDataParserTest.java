/*
 * Feeds hand-built XML replies to XMLDataParser, AlbumDataParser and MainSAXHandler, checking the
 * codes they return and the fields they keep. The parse methods return a count or code and store
 * what they read on the parser or in statics such as XMLDataGetter.DID and
 * XMLDataParser.RESPONSECODE, which the tests read right after each call. The parser is one shared
 * instance, so lists such as the focus videos and categories grow across calls. Tests therefore
 * compare against sizes taken before a call or read the last entry.
 */
package com.velreren.video.hd.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.VideoResource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XMLDataParser on the replies of the init, home, video-list and album requests. */
@RunWith(RobolectricTestRunner.class)
public class XMLDataParserTest {
	/**
	 * One shared instance, so whatever a parse stores is also seen by later tests in this class.
	 */
	private final XMLDataParser parser = XMLDataParser.getInstance();

	private static InputStream xml(String body) {
		// Wraps a reply body in an XML prolog and a response root. Tests that need other markup
		// build their own streams.
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body
				+ "</response>").getBytes());
	}

	private static String album(String id, String title, String episodes) {
		// Every album built here has category 2, score 8.5, two episodes and download flag 1. The
		// episodes argument goes in as raw XML, or as an empty string for none.
		return "<album><album_id>" + id + "</album_id><title>" + title + "</title><img>http://img/" + id
				+ ".png</img><category_id>2</category_id><score>8.5</score><episode_count>2</episode_count>"
				+ "<download>1</download>" + episodes + "</album>";
	}

	@Test
	public void initReplyStoresDeviceIdLimitsAndVersion() {
		// A 0 means success. The 32-character did keeps the 16 characters after the first 8,
		// "0123456789abcdef", and the user download limit comes from nldl (5 here), not from
		// download_limit or vldl.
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
		// Codes -1000 and -4 come back as given. A success reply without a version element, a null
		// stream and unclosed XML all give -1.
		assertEquals(-1000, parser.parseInitAppXML(xml("<respcode>-1000</respcode><reason>maintenance</reason>")));
		assertEquals(-4, parser.parseInitAppXML(xml("<respcode>-4</respcode>")));
		assertEquals("no version element", -1, parser.parseInitAppXML(xml("<respcode>0</respcode><did>d</did>")));
		assertEquals(-1, parser.parseInitAppXML(null));
		assertEquals("broken xml", -1, parser.parseInitAppXML(new ByteArrayInputStream("<response>".getBytes())));
	}

	@Test
	public void homeReplyFillsFocusCategoriesAndPrefectures() {
		// Focus videos accumulate on the shared parser, so one more is expected than before, and
		// the new one is last.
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
		// The new category is read from the end of the list, and its tree runs category, subtype,
		// leaf.
		Category music = parser.getCategoryList().get(parser.getCategoryList().size() - 1);
		assertEquals("Music", music.getName());
		assertEquals("Rock", music.getSubTypes().get(0).getLeafCategory().get(0).getName());
		// Code -4 is passed through, while an unknown code such as 7 becomes -1.
		assertEquals(-4, parser.parseCommendXMLNew(xml("<respcode>-4</respcode>")));
		assertEquals(-1, parser.parseCommendXMLNew(xml("<respcode>7</respcode>")));
	}

	@Test
	public void videoListReplyGivesTotalOrErrorCode() {
		// A success reply returns its total, 42, not the number of albums listed, and RESPONSECODE
		// keeps the respcode text.
		assertEquals(42, parser.parseVideosXML(xml("<respcode>0</respcode><total>42</total><result>"
				+ album("21", "Listed", "") + "</result>")));
		assertEquals("0", XMLDataParser.RESPONSECODE);
		assertEquals("Listed", parser.getVideos().get(0).getTitle());
		// Code 122 still reads its albums and returns its total. Code 5 gives -1, -1000 passes
		// through, and an empty or blank total counts as 0.
		assertEquals("no match, recommendations", 1, parser.parseVideosXML(xml("<respcode>122</respcode>"
				+ "<total>1</total><result>" + album("22", "Recommended", "") + "</result>")));
		assertEquals("122", XMLDataParser.RESPONSECODE);
		assertEquals(-1, parser.parseVideosXML(xml("<respcode>5</respcode>")));
		assertEquals(-1000, parser.parseVideosXML(xml("<respcode>-1000</respcode><reason>r</reason>")));
		assertEquals(-1, parser.parseVideosXML(null));
		assertEquals("empty total", 0, parser.parseVideosXML(xml("<respcode>0</respcode><total></total>")));
		assertEquals("blank total", 0, parser.parseVideosXML(xml("<respcode>122</respcode><total> </total>")));
	}

	@Test
	public void albumWithBlankScoreOrNoDownloadElementIsStillRead() {
		// A blank score reads as rate 0, and an album with no download element still counts as
		// downloadable.
		assertEquals(1, parser.parseVideosXML(xml("<respcode>0</respcode><total>1</total><result><album>"
				+ "<album_id>41</album_id><title>Plain</title><score> </score></album></result>")));
		Album a = parser.getVideos().get(0);
		assertEquals("Plain", a.getTitle());
		assertEquals(0f, a.getRate(), 0f);
		assertTrue(a.isDownLoad());
	}

	@Test
	public void indentedResourceListKeepsItsTsEntries() {
		// Newlines and indentation between elements add no entries: one res element gives one
		// resource.
		List<VideoResource> res = parser.parseVideoListInfoXMLForIs(xml("<respcode>0</respcode><video><res_list>\n"
				+ "  <res><res_sort>1</res_sort><type>TS</type><value>51r4</value><res_type>4</res_type></res>\n"
				+ "</res_list></video>"));
		assertEquals(1, res.size());
		assertEquals("51r4", res.get(0).getmValue());
	}

	@Test
	public void accountRepliesKeepTheirFields() {
		// The login code is on the returned NetData. The uid and cookie_qencry values are kept in
		// getEnterResponse under "uid" and "cookie".
		NetData login = parser.parseEnterResponse(xml("<respcode>0</respcode><data><code>A00000</code><uid>7</uid>"
				+ "<uname>viewer</uname><cookie_qencry>AUTH</cookie_qencry></data>"));
		assertEquals("A00000", login.code);
		assertEquals("7", parser.getEnterResponse().get("uid"));
		assertEquals("AUTH", parser.getEnterResponse().get("cookie"));

		// The VIP reply's inner data element and msg are kept in a map as the content.
		NetData vip = parser.parseVIPResponse(xml("<respcode>0</respcode><data>\n<code>Q00301</code>"
				+ "<data>d</data><msg>not a member</msg></data>"));
		assertEquals("Q00301", vip.code);
		assertEquals("d", ((Map<?, ?>) vip.content).get("data"));
		assertEquals("not a member", ((Map<?, ?>) vip.content).get("msg"));

		String record = "<data><albumId>1</albumId><tvId>11</tvId><videoPlayTime>5</videoPlayTime></data>"
				+ "<data><albumId>2</albumId><tvId>21</tvId><videoPlayTime>9</videoPlayTime></data>";
		// History records are read whether the code and records sit directly in the response or
		// inside an outer data element. Both forms give two records, and the second has tvId 21.
		for (String body : new String[] { "<code>A00000</code>" + record, "<data><code>A00000</code>" + record + "</data>" }) {
			List<?> records = (List<?>) parser.parseHistoryRecords(xml("<respcode>0</respcode>" + body)).content;
			assertEquals(body, 2, records.size());
			assertEquals("21", ((Map<?, ?>) records.get(1)).get("tvId"));
		}
	}

	@Test
	public void focusHandlerKeepsTextSplitByAnEntity() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		MainSAXHandler handler = new MainSAXHandler();
		// A SAX parser may deliver the text around the &amp; entity in separate pieces; the
		// handler must join them into "Salt & Pepper" as the title.
		factory.newSAXParser().parse(xml("<respcode>0</respcode><focus><album><album_id>61</album_id>"
				+ "<name>Salt &amp; Pepper</name></album></focus>"), handler);
		assertEquals("0", handler.getRespcode());
		assertEquals("61", handler.getVideos().get(0).getId());
		assertEquals("Salt & Pepper", handler.getVideos().get(0).getTitle());
	}

	/** An album reply on the request line, then a broken one: the broken one gives null, not the album before. */
	@Test
	public void albumRequestsGiveNullForABrokenReply() throws Exception {
		// Each request to the server takes the next reply in order: unclosed XML, a success
		// holding album 71, then unclosed XML again.
		Iterator<String> replies = Arrays.asList("<feed><album>", "<feed><respcode>0</respcode>"
				+ album("71", "Asked", "") + "</feed>", "<feed><album>").iterator();
		// Port 0 binds any free local port. Each exchange sends the whole reply with its length
		// and then closes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = replies.next().getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		Map<String, String> saved = new HashMap<String, String>();
		// The proxy settings are saved, with null for unset ones, so the finally block can restore
		// or clear each one.
		for (String key : new String[] { "http.proxyHost", "http.proxyPort" }) {
			saved.put(key, System.getProperty(key));
		}
		// Plain HTTP sent through this proxy brings AlbumDataParser's requests to the local
		// server, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// The third call must give null rather than the album the second call read. No reply
			// may remain afterwards, so exactly three requests were made.
			assertNull(AlbumDataParser.getAlbum("71"));
			assertEquals("Asked", AlbumDataParser.getAlbum("71").getTitle());
			assertNull(AlbumDataParser.getAlbum("71"));
			assertFalse(replies.hasNext());
		} finally {
			server.stop(0);
			for (Map.Entry<String, String> e : saved.entrySet()) {
				if (e.getValue() == null) {
					System.clearProperty(e.getKey());
				} else {
					System.setProperty(e.getKey(), e.getValue());
				}
			}
		}
	}

	@Test
	public void albumReplyCarriesEpisodesAndTheirResources() {
		// The album id 31 is passed down to each episode, and a res_list gives typed resources.
		// The second episode has no res_list and gets an empty list.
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
		// A success reply whose result holds no album element gives null instead of a NetData.
		assertNull("no album element", parser.parseAlbumInfoXML(xml("<respcode>0</respcode><result/>")));
	}
}
