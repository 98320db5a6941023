// Stand-in for the app's API and media server, for runs and tests on this machine: a small HTTP
// server on 127.0.0.1 (the JDK's com.sun.net.httpserver). The app reaches it through the JVM's
// proxy properties (http.proxyHost/http.proxyPort), which the host side sets, so the placeholder
// hosts in the app's code stay as they are. Every answer is computed from the request and the
// small catalogue below.
//   POST /api/<action>   form field message_string = the request message's bytes, percent-encoded;
//                        answers a ResponseString (content_type, content_string).
//   GET  /cover/<name>   a PNG in one solid colour; GET /music/<file> the track's audio
//                        (a WAV tone), both honouring Range (206, and 416 past the end).
// A test can make the link drop part way into a track (loseNetworkAfter) and come back (reconnect),
// count the music requests (musicRequests), and have Range ignored as some servers do (ignoreRange).
package apistub;

import com.google.protobuf.Message;
import com.renreto.boombox.proto.BBAPIMessageProtoc.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class ApiServer {

	/** The city name that stands for every city. */
	static final String ALL_CITIES = "全部";
	/** Creation date of the oldest track; each later track is one hour newer. */
	static final long FIRST_DATE = 1420070400000L;

	static final String[][] CITIES = { { "c1", "北京" }, { "c2", "上海" }, { "c3", "广州" } };
	/** id, name, city id */
	static final String[][] PLACES = {
			{ "p1", "三里屯", "c1" }, { "p2", "后海", "c1" }, { "p3", "798艺术区", "c1" },
			{ "p4", "外滩", "c2" }, { "p5", "田子坊", "c2" }, { "p6", "静安寺", "c2" },
			{ "p7", "珠江新城", "c3" }, { "p8", "沙面", "c3" }, { "p9", "北京路", "c3" } };
	/** id, name, tags */
	static final String[][] TAG_GROUPS = {
			{ "g1", "心情", "快乐,安静,伤感" }, { "g2", "风格", "摇滚,民谣,电子" }, { "g3", "场景", "咖啡馆,旅行,夜晚" } };
	/** id, name, publisher, place id, tags; the later a row, the newer the track */
	static final String[][] TRACKS = {
			{ "m1", "清晨", "小林", "p1", "快乐,咖啡馆" }, { "m2", "胡同", "老王", "p2", "民谣,安静" },
			{ "m3", "晚风", "阿杰", "p4", "安静,夜晚" }, { "m4", "珠江夜色", "阿强", "p7", "夜晚,电子" },
			{ "m5", "红墙", "小林", "p3", "摇滚" }, { "m6", "梧桐", "安娜", "p5", "民谣,旅行" },
			{ "m7", "老街", "阿明", "p8", "伤感,旅行" }, { "m8", "冰糖葫芦", "老王", "p1", "快乐,民谣" },
			{ "m9", "霓虹", "安娜", "p6", "电子,夜晚" }, { "m10", "早茶", "阿明", "p9", "快乐,咖啡馆" },
			{ "m11", "雪", "阿杰", "p2", "伤感,安静" }, { "m12", "黄浦江", "小美", "p4", "摇滚,旅行" },
			{ "m13", "骑楼", "阿强", "p9", "民谣,夜晚" }, { "m14", "鸽子", "小美", "p3", "电子,快乐" },
			{ "m15", "弄堂", "安娜", "p5", "安静,咖啡馆" }, { "m16", "木棉", "阿明", "p7", "旅行,快乐" } };

	private final HttpServer server;

	/** Bytes of music still to go out before the link drops, as when the phone loses its network; -1 while it holds. */
	private volatile int musicUntilLoss = -1;

	/** The Range header of the last music request. */
	public volatile String lastMusicRange;

	/** Music requests so far, answered or not. */
	public volatile int musicRequests;

	/** While set, a Range header is ignored: the whole file comes back with 200. */
	public volatile boolean ignoreRange;

	public ApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP proxy at this server, as the host side of a run does. */
	public ApiServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The link drops once that many more bytes of music have gone out, and stays down until reconnect(). */
	public void loseNetworkAfter(int bytes) {
		musicUntilLoss = bytes;
	}

	public void reconnect() {
		musicUntilLoss = -1;
	}

	private void handle(HttpExchange ex) throws IOException {
		// Proxy-form requests carry the whole URL; only its path matters here.
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/music/")) {
			musicRequests++;
		}
		if (musicUntilLoss == 0) {
			throw new IOException("network lost"); // the connection closes unanswered
		}
		try {
			if (path.startsWith("/api/") && ex.getRequestMethod().equals("POST")) {
				byte[] body = ex.getRequestBody().readAllBytes();
				Message answer = answer(path.substring("/api/".length()), messageString(body));
				if (answer == null) {
					send(ex, 404, new byte[0], "text/plain");
				} else {
					ResponseString rs = ResponseString.newBuilder()
							.setContentType("proto.BBAPIMessage_pb2." + answer.getDescriptorForType().getName())
							.setContentString(answer.toByteString()).build();
					send(ex, 200, rs.toByteArray(), "application/octet-stream");
				}
			} else if (path.startsWith("/cover/") && isImage(path.substring(7))) {
				sendRange(ex, png(path.substring(7)), "image/png");
			} else if (path.startsWith("/music/") && track(path.substring(7)) != null) {
				lastMusicRange = ex.getRequestHeaders().getFirst("Range");
				sendRange(ex, wav(track(path.substring(7))), "audio/wav");
			} else {
				send(ex, 404, new byte[0], "text/plain");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, new byte[0], "text/plain");
		}
	}

	/** The form field message_string, each percent escape turned back into the byte the app wrote. */
	private static byte[] messageString(byte[] body) {
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals("message_string")) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return new byte[0];
	}

	Message answer(String action, byte[] request) throws IOException {
		switch (action) {
		case "mq_api_city_music_feed_get": {
			MessageDiscoveryFeedPageGet get = MessageDiscoveryFeedPageGet.parseFrom(request);
			long since = date(get.getPagination());
			String city = get.getCityName();
			MessageDiscoveryFeedPage.Builder page = MessageDiscoveryFeedPage.newBuilder();
			page.addAllMusic(tracks(t -> date(t) > since && (city.equals(ALL_CITIES) || city.equals(cityOf(t)[1]))));
			return page.build();
		}
		case "mq_api_city_music_feed_count_get": {
			long since = date(MessageDiscoveryFeedCountGet.parseFrom(request).getPagination());
			MessageCityMusicCountContainer.Builder counts = MessageCityMusicCountContainer.newBuilder();
			for (String[] city : CITIES) {
				counts.addItems(MessageCityMusicCount.newBuilder().setCity(city(city))
						.setNumber(tracks(t -> date(t) > since && cityOf(t) == city).size()));
			}
			return counts.build();
		}
		case "api_recommend_get": {
			// One column a tag group: its tracks, newest first.
			MessageRecommendPage.Builder page = MessageRecommendPage.newBuilder();
			for (String[] group : TAG_GROUPS) {
				List<String> tags = Arrays.asList(group[2].split(","));
				page.addColumn(MessageRecommendColumn.newBuilder().setName(group[1])
						.addAllMusicItem(tracks(t -> tagsOf(t).stream().anyMatch(tags::contains))));
			}
			return page.build();
		}
		case "mq_api_search_prompt_get_with_count": {
			long since = date(MessageTagSortAndItemPromptCountGet.parseFrom(request).getPagination());
			MessageTagSortAndItemPromptCountContainer.Builder groups = MessageTagSortAndItemPromptCountContainer.newBuilder();
			for (String[] group : TAG_GROUPS) {
				List<String> tags = Arrays.asList(group[2].split(","));
				MessageTagSortAndItemPromptCount.Builder g = MessageTagSortAndItemPromptCount.newBuilder()
						.setId(group[0]).setName(group[1])
						.setNumber(tracks(t -> date(t) > since && tagsOf(t).stream().anyMatch(tags::contains)).size());
				for (String tag : tags) {
					g.addItems(MessageTagItemPromptCount.newBuilder().setTagItem(tagItem(tag))
							.setNumber(tracks(t -> date(t) > since && tagsOf(t).contains(tag)).size()));
				}
				groups.addItems(g);
			}
			return groups.build();
		}
		case "mq_api_search_by_keyword": {
			String keyword = MessageSearch.parseFrom(request).getKeyword();
			MessageSearchResultMusicAndLocationContainer.Builder result = MessageSearchResultMusicAndLocationContainer.newBuilder();
			for (String[] place : PLACES) {
				if (place[1].contains(keyword)) {
					result.addLocationItems(location(place));
				}
			}
			return result.addAllMusicItems(tracks(t -> t[1].contains(keyword) || t[2].contains(keyword)
					|| placeOf(t)[1].contains(keyword) || tagsOf(t).stream().anyMatch(tag -> tag.contains(keyword)))).build();
		}
		case "mq_api_search_by_tag": {
			String tag = MessageTag.parseFrom(request).getName();
			List<MessageMusic> music = tracks(t -> tagsOf(t).contains(tag));
			Map<String, MessageLocation> places = new LinkedHashMap<String, MessageLocation>();
			for (MessageMusic m : music) {
				places.put(m.getLocation(0).getId(), m.getLocation(0));
			}
			return MessageSearchResultMusicAndLocationContainer.newBuilder()
					.addAllLocationItems(places.values()).addAllMusicItems(music).build();
		}
		case "mq_api_location_music_list_get": {
			String id = MessageLocation.parseFrom(request).getId();
			return MessageMusicContainer.newBuilder().addAllItems(tracks(t -> t[3].equals(id))).build();
		}
		default:
			return null;
		}
	}

	private static long date(Pagination pagination) {
		return pagination.hasItemDate() ? Long.parseLong(pagination.getItemDate()) : 0;
	}

	static long date(String[] track) {
		return FIRST_DATE + Arrays.asList(TRACKS).indexOf(track) * 3600000L;
	}

	/** The tracks that pass the test, newest first. */
	static List<MessageMusic> tracks(Predicate<String[]> test) {
		List<MessageMusic> result = new ArrayList<MessageMusic>();
		for (int i = TRACKS.length - 1; i >= 0; i--) {
			if (test.test(TRACKS[i])) {
				result.add(music(TRACKS[i]));
			}
		}
		return result;
	}

	static MessageMusic music(String[] t) {
		MessageMusic.Builder m = MessageMusic.newBuilder().setId(t[0]).setName(t[1]).setPublisher(t[2])
				.setCover("cover_" + t[0] + ".png").setFile(t[0] + ".wav").setUrlShare(t[0])
				.setDateCreation(date(t)).addLocation(location(placeOf(t)));
		for (String tag : tagsOf(t)) {
			m.addTagRelationship(MessageTagRelationship.newBuilder().setTagItem(tagItem(tag)));
		}
		return m.setTagVisibleNumber(tagsOf(t).size()).build();
	}

	private static MessageLocation location(String[] place) {
		return MessageLocation.newBuilder().setId(place[0]).setName(place[1]).addImages("place_" + place[0] + ".png")
				.setCity(city(find(CITIES, place[2]))).build();
	}

	private static MessageCity city(String[] city) {
		return MessageCity.newBuilder().setId(city[0]).setName(city[1]).build();
	}

	private static MessageTagItem tagItem(String tag) {
		int i = 0;
		for (String[] group : TAG_GROUPS) {
			for (String name : group[2].split(",")) {
				i++;
				if (name.equals(tag)) {
					return MessageTagItem.newBuilder().setId("t" + i).setName(tag).build();
				}
			}
		}
		throw new IllegalArgumentException(tag);
	}

	static List<String> tagsOf(String[] track) {
		return Arrays.asList(track[4].split(","));
	}

	static String[] placeOf(String[] track) {
		return find(PLACES, track[3]);
	}

	static String[] cityOf(String[] track) {
		return find(CITIES, placeOf(track)[2]);
	}

	private static String[] find(String[][] table, String id) {
		for (String[] row : table) {
			if (row[0].equals(id)) {
				return row;
			}
		}
		return null;
	}

	private static String[] track(String file) {
		for (String[] t : TRACKS) {
			if (file.equals(t[0] + ".wav")) {
				return t;
			}
		}
		return null;
	}

	private static boolean isImage(String name) {
		Set<String> names = new LinkedHashSet<String>();
		for (String[] t : TRACKS) {
			names.add("cover_" + t[0] + ".png");
		}
		for (String[] p : PLACES) {
			names.add("place_" + p[0] + ".png");
		}
		return names.contains(name);
	}

	/** A 120×120 image in one colour taken from the name. */
	static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 120; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The track's audio: 8 kHz 8-bit mono, a tone of its own pitch, 8 s plus one a row. */
	static byte[] wav(String[] track) {
		int index = Arrays.asList(TRACKS).indexOf(track);
		int samples = 8000 * (8 + index);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 36 + samples);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 16);
		out.write(1); out.write(0); out.write(1); out.write(0);
		writeInt(out, 8000);
		writeInt(out, 8000);
		out.write(1); out.write(0); out.write(8); out.write(0);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, samples);
		double step = 2 * Math.PI * (220 + 20 * index) / 8000;
		for (int i = 0; i < samples; i++) {
			out.write((int) (128 + 60 * Math.sin(i * step)));
		}
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v); out.write(v >> 8); out.write(v >> 16); out.write(v >> 24);
	}

	/** Sends the whole file, or the part that a "Range: bytes=a-b" header asks for. */
	private void sendRange(HttpExchange ex, byte[] data, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || ignoreRange || !range.startsWith("bytes=")) {
			send(ex, 200, data, type);
			return;
		}
		String[] bounds = range.substring(6).split("-", -1);
		int from = Integer.parseInt(bounds[0].trim());
		int to = bounds[1].isBlank() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), data.length - 1);
		if (from >= data.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, new byte[0], type);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		int cut = musicUntilLoss;
		if (type.startsWith("audio/") && cut > 0 && cut <= to - from) {
			// Chunked, so that the client sees the body break off, not a shorter file.
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(206, 0);
			OutputStream out = ex.getResponseBody();
			out.write(data, from, cut);
			out.flush();
			musicUntilLoss = 0;
			throw new IOException("network lost");
		}
		send(ex, 206, Arrays.copyOfRange(data, from, to + 1), type);
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
