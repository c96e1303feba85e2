/*
 * Part of the replacement of the video service that the app talks to (the real service can't be
 * had): the catalogue it serves, read from stubs/server/catalogue.xml (see the comment at the top
 * of that file), with the lookups, filters and orders that the replies are computed from.
 */
package stubs.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Catalogue {

	public static final String SORT_HOT = "0";
	public static final String SORT_SCORE = "4";
	public static final String SORT_NEWEST = "5";
	public static final String SORT_SEARCH = "6";

	public static class Leaf {
		public String id, name, category;
	}

	public static class SubType {
		public String id, name;
		public List<Leaf> leaves = new ArrayList<Leaf>();
	}

	public static class Channel {
		public String id, name;
		public boolean all;
		public List<SubType> subTypes = new ArrayList<SubType>();
	}

	public static class Episode {
		public Album album;
		public String tvId, name;
		public int order, seconds;
	}

	public static class Album {
		public String id, category, title, year, createtime, directors, actors, tag, producer,
				column, focus, desc, download;
		public List<String> leaves = new ArrayList<String>();
		public int voters, plays, sets, seconds, opening, ending, colour;
		public float score;
		public int[] resTypes;
		public List<Episode> episodes = new ArrayList<Episode>();
	}

	public static class Prefecture {
		public String name, category, sort;
		public int size;
	}

	public final List<Channel> channels = new ArrayList<Channel>();
	public final List<Album> albums = new ArrayList<Album>();
	public final List<Prefecture> prefectures = new ArrayList<Prefecture>();
	public final List<String> keywords = new ArrayList<String>();
	/** featrues, contact_me, about, usage in catalogue order. */
	public final Map<String, String> info = new LinkedHashMap<String, String>();
	/** Question and answer pairs. */
	public final List<String[]> faq = new ArrayList<String[]>();
	public String downloadLimit, userLimit, vipLimit, updateVersion, updateChanges, updatePackage;

	private final Map<String, Album> albumById = new LinkedHashMap<String, Album>();
	private final Map<String, Episode> episodeById = new LinkedHashMap<String, Episode>();

	/**
	 * The catalogue named by the system property videoservice.catalogue, else
	 * stubs/server/catalogue.xml in the working folder or the nearest folder above it.
	 */
	public static File locate() {
		String path = System.getProperty("videoservice.catalogue");
		if (path != null) {
			return new File(path);
		}
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File file = new File(dir, "stubs/server/catalogue.xml");
			if (file.exists()) {
				return file;
			}
		}
		return new File("stubs/server/catalogue.xml");
	}

	public Catalogue(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		for (Element e : children(root)) {
			String tag = e.getTagName();
			if (tag.equals("limits")) {
				downloadLimit = e.getAttribute("download");
				userLimit = e.getAttribute("user");
				vipLimit = e.getAttribute("vip");
			} else if (tag.equals("update")) {
				updateVersion = e.getAttribute("version");
				updateChanges = e.getAttribute("changes");
				updatePackage = e.getAttribute("package");
			} else if (tag.equals("keywords")) {
				for (String k : e.getTextContent().split(",")) {
					if (k.trim().length() > 0) {
						keywords.add(k.trim());
					}
				}
			} else if (tag.equals("info")) {
				for (Element i : children(e)) {
					if (i.getTagName().equals("faq")) {
						faq.add(new String[] { i.getAttribute("q"), i.getAttribute("a") });
					} else {
						info.put(i.getTagName(), i.getTextContent().trim());
					}
				}
			} else if (tag.equals("channel")) {
				channels.add(readChannel(e));
			} else if (tag.equals("album")) {
				add(readAlbum(e, e.getAttribute("id"), e.getAttribute("title"), 0));
			} else if (tag.equals("series")) {
				int first = Integer.parseInt(e.getAttribute("firstId"));
				int count = Integer.parseInt(e.getAttribute("count"));
				for (int i = 0; i < count; i++) {
					add(readAlbum(e, String.valueOf(first + i), String.format(e.getAttribute("title"), i + 1), i));
				}
			} else if (tag.equals("prefecture")) {
				Prefecture p = new Prefecture();
				p.name = e.getAttribute("name");
				p.category = e.getAttribute("category");
				p.sort = e.getAttribute("sort");
				p.size = Integer.parseInt(e.getAttribute("size"));
				prefectures.add(p);
			}
		}
	}

	private static Channel readChannel(Element e) {
		Channel c = new Channel();
		c.id = e.getAttribute("id");
		c.name = e.getAttribute("name");
		c.all = "1".equals(e.getAttribute("all"));
		for (Element s : children(e)) {
			SubType st = new SubType();
			st.id = s.getAttribute("id");
			st.name = s.getAttribute("name");
			for (Element l : children(s)) {
				Leaf leaf = new Leaf();
				leaf.id = l.getAttribute("id");
				leaf.name = l.getAttribute("name");
				leaf.category = l.getAttribute("category");
				st.leaves.add(leaf);
			}
			c.subTypes.add(st);
		}
		return c;
	}

	/**
	 * One album from an album element, or the index-th album of a series (its score, year, plays
	 * and createtime stepped by the index).
	 */
	private static Album readAlbum(Element e, String id, String title, int index) throws Exception {
		Album a = new Album();
		a.id = id;
		a.title = title;
		a.category = e.getAttribute("category");
		for (String l : e.getAttribute("leaves").split(",")) {
			if (l.trim().length() > 0) {
				a.leaves.add(l.trim());
			}
		}
		a.score = Math.min(10f, Float.parseFloat(e.getAttribute("score")) + (index * 7 % 30) / 10f);
		a.voters = intAttr(e, "voters", 0) + index * 3;
		a.plays = intAttr(e, "plays", 0) - index * 1000;
		a.year = String.valueOf(Integer.parseInt(e.getAttribute("year")) - index / 12);
		a.createtime = e.getAttribute("createtime");
		if (index > 0) {
			java.time.LocalDate date = java.time.LocalDate.parse(a.createtime).plusDays(index);
			a.createtime = date.toString();
		}
		a.seconds = intAttr(e, "seconds", 0);
		a.opening = intAttr(e, "opening", 0);
		a.ending = intAttr(e, "ending", a.seconds);
		a.directors = e.getAttribute("directors");
		a.actors = e.getAttribute("actors");
		a.tag = e.getAttribute("tag");
		a.producer = e.getAttribute("producer");
		a.column = e.getAttribute("column");
		a.focus = e.getAttribute("focus");
		a.download = e.hasAttribute("download") ? e.getAttribute("download") : "1";
		a.colour = Integer.parseInt(e.getAttribute("colour"), 16) + index * 0x0b0905 & 0xffffff;
		String res = e.hasAttribute("res") ? e.getAttribute("res") : "16,8,4";
		String[] types = res.length() == 0 ? new String[0] : res.split(",");
		a.resTypes = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			a.resTypes[i] = Integer.parseInt(types[i].trim());
		}
		StringBuilder desc = new StringBuilder();
		List<String> names = new ArrayList<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE) {
				desc.append(n.getNodeValue());
			} else if (n.getNodeType() == Node.ELEMENT_NODE) {
				names.add(((Element) n).getAttribute("name"));
			}
		}
		a.desc = desc.toString().trim().replaceAll("\\s+", " ");
		int count = names.isEmpty() ? intAttr(e, "episodes", 1) : names.size();
		for (int i = 0; i < count; i++) {
			Episode ep = new Episode();
			ep.album = a;
			ep.order = i + 1;
			ep.tvId = String.valueOf(Long.parseLong(id) * 1000 + ep.order);
			ep.name = !names.isEmpty() ? names.get(i) : count == 1 ? title : title + " " + ep.order;
			ep.seconds = a.seconds;
			a.episodes.add(ep);
		}
		a.sets = intAttr(e, "sets", count);
		return a;
	}

	private void add(Album a) {
		albums.add(a);
		albumById.put(a.id, a);
		for (Episode ep : a.episodes) {
			episodeById.put(ep.tvId, ep);
		}
	}

	private static int intAttr(Element e, String name, int value) {
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : value;
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	public Album album(String id) {
		return id == null ? null : albumById.get(id);
	}

	public Episode episode(String tvId) {
		return tvId == null ? null : episodeById.get(tvId);
	}

	public Channel channel(String id) {
		for (Channel c : channels) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The albums of a channel, narrowed to a leaf (by id; "" or null = all) or by a field value:
	 * the albums of that source (column) or of the leaves of that name; in the given order.
	 */
	public List<Album> list(String categoryId, String leafId, String fieldValue, String sort,
			Map<String, Integer> extraPlays) {
		Channel channel = channel(categoryId);
		List<Album> result = new ArrayList<Album>();
		if (channel == null) {
			return result;
		}
		List<Leaf> leaves = new ArrayList<Leaf>();
		for (SubType st : channel.subTypes) {
			for (Leaf leaf : st.leaves) {
				if (leafId != null && leafId.length() > 0 ? leaf.id.equals(leafId)
						: fieldValue != null && fieldValue.length() > 0 && leaf.name.equals(fieldValue)) {
					leaves.add(leaf);
				}
			}
		}
		boolean filtered = (leafId != null && leafId.length() > 0) || (fieldValue != null && fieldValue.length() > 0);
		for (Album a : albums) {
			if (!channel.all && !a.category.equals(channel.id)) {
				continue;
			}
			if (filtered && !matches(a, leaves) && !(fieldValue != null && fieldValue.equals(a.column))) {
				continue;
			}
			result.add(a);
		}
		sort(result, sort, extraPlays);
		return result;
	}

	private static boolean matches(Album a, List<Leaf> leaves) {
		for (Leaf leaf : leaves) {
			if (leaf.category.length() > 0 ? a.category.equals(leaf.category) : a.leaves.contains(leaf.id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Orders albums in place: 5 newest (createtime, then year), 4 by score, 0 and others hot (plays
	 * in the catalogue plus the plays counted by the replacement).
	 */
	public static void sort(List<Album> list, String sort, final Map<String, Integer> extraPlays) {
		Comparator<Album> c;
		if (SORT_NEWEST.equals(sort)) {
			c = new Comparator<Album>() {
				public int compare(Album x, Album y) {
					int r = y.createtime.compareTo(x.createtime);
					return r != 0 ? r : y.year.compareTo(x.year);
				}
			};
		} else if (SORT_SCORE.equals(sort)) {
			c = new Comparator<Album>() {
				public int compare(Album x, Album y) {
					return Float.compare(y.score, x.score);
				}
			};
		} else {
			c = new Comparator<Album>() {
				public int compare(Album x, Album y) {
					return Integer.compare(plays(y, extraPlays), plays(x, extraPlays));
				}
			};
		}
		Collections.sort(list, c);
	}

	static int plays(Album a, Map<String, Integer> extraPlays) {
		Integer extra = extraPlays == null ? null : extraPlays.get(a.id);
		return a.plays + (extra == null ? 0 : extra);
	}

	/**
	 * Albums whose title or actors hold the keyword (ignoring case); title hits first, each group by
	 * score.
	 */
	public List<Album> search(String keyword) {
		List<Album> byTitle = new ArrayList<Album>();
		List<Album> byActor = new ArrayList<Album>();
		String k = keyword.trim().toLowerCase();
		if (k.length() == 0) {
			return byTitle;
		}
		for (Album a : albums) {
			if (a.title.toLowerCase().contains(k)) {
				byTitle.add(a);
			} else if (a.actors.toLowerCase().contains(k)) {
				byActor.add(a);
			}
		}
		sort(byTitle, SORT_SCORE, null);
		sort(byActor, SORT_SCORE, null);
		byTitle.addAll(byActor);
		return byTitle;
	}

	/**
	 * Titles, actors and hot keywords that start with the prefix, or have a word that does.
	 */
	public List<String> suggest(String prefix, int limit) {
		List<String> result = new ArrayList<String>();
		String p = prefix.trim().toLowerCase();
		if (p.length() == 0) {
			return result;
		}
		List<String> names = new ArrayList<String>(keywords);
		for (Album a : albums) {
			names.add(a.title);
			for (String actor : a.actors.split(",")) {
				names.add(actor.trim());
			}
		}
		for (String name : names) {
			String n = name.toLowerCase();
			if (name.length() > 0 && (n.startsWith(p) || n.contains(" " + p)) && !result.contains(name)
					&& result.size() < limit) {
				result.add(name);
			}
		}
		return result;
	}
}
