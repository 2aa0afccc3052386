package com.cysavel.zsp.WiFiDataCable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The browser's jobs, over HTTP to the server that the screen's Start button runs. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * 1520 is the port after a fresh launch, as MainActivityTest checks.
	 */
	private static final String BASE = "http://127.0.0.1:1520/";
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Context app;
	private File storage;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		storage = temp.newFolder("sdcard");
		Launcher.setUpDevice(storage);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		Launcher.toggle(controller.get());
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		Launcher.runHost();
	}

	/** An HTTP answer: status, Set-Cookie and Location headers (or null) and body. */
	static class Answer {
		int status;
		String cookie;
		byte[] body;
		String location;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private static Answer http(String path, String contentType, byte[] body, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		// Redirects are not followed, so a 302 to password.html can be seen and its Location read.
		c.setInstanceFollowRedirects(false);
		// Each read waits at most 20 s, so a server that never answers fails the test instead of
		// hanging it.
		c.setReadTimeout(20000);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		Answer a = new Answer();
		a.status = c.getResponseCode();
		a.cookie = c.getHeaderField("Set-Cookie");
		a.location = c.getHeaderField("Location");
		// getInputStream throws on error statuses, so bodies for 400 and above (including 600)
		// come from the error stream. That stream may be null when there is no body.
		InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
		a.body = in == null ? new byte[0] : in.readAllBytes();
		return a;
	}

	private static Answer json(String path, String body) throws Exception {
		return http(path, "application/json", body.getBytes(StandardCharsets.UTF_8), null);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Posts what password.html posts: pd, Base64 of the UTF-8 password, and remme when ticked. */
	private static Answer login(String password, boolean remember) throws Exception {
		// The password is Base64 of its UTF-8 bytes, then URL-encoded because Base64 can hold +, /
		// and =. For example, "pw" becomes cHc=, which is sent as cHc%3D.
		String form = "pd=" + enc(Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)))
				+ (remember ? "&remme=on" : "");
		return http("open.do", "application/x-www-form-urlencoded", form.getBytes(), null);
	}

	private static String cookieOf(Answer a) {
		// Keeps only name=value from Set-Cookie, dropping attributes such as Expires, which is how
		// a browser sends the cookie back.
		return a.cookie.substring(0, a.cookie.indexOf(';'));
	}

	private File file(String path, String content) throws Exception {
		File f = new File(storage, path);
		// Parent folders are made first, so nested paths such as docs/report.txt can be written in
		// one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private List<String> names(String listing) throws Exception {
		// Reads the name of each fileItems entry, in the order the server sent them.
		JSONArray items = new JSONObject(listing).getJSONArray("fileItems");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			names.add(items.getJSONObject(i).getString("name"));
		}
		return names;
	}

	private List<String> list(String sortname, String sortorder) throws Exception {
		return names(json("getFileList.do", "{\"path\":\"" + storage + "\",\"sortname\":\"" + sortname
				+ "\",\"sortorder\":\"" + sortorder + "\"}").text());
	}

	@Test
	public void openRoutesByPasswordAndCookie() throws Exception {
		// With no password, open.do answers the file page straight away. Once a password is set,
		// it answers the login form with the remme box.
		assertTrue(http("open.do", null, null, null).text().contains("getFileList.do"));
		WFMConstants.setConnPassword(app, "密码pw");
		assertTrue(http("open.do", null, null, null).text().contains("name=\"remme\""));
		// A wrong password gets the error page and no cookie.
		Answer wrong = login("nope", false);
		assertTrue(wrong.text().contains("password is wrong"));
		assertNull(wrong.cookie);

		// Without remme the cookie has no Expires, so it lasts only the browser session. With
		// remme it carries an Expires date. Either cookie, sent back, opens the file page.
		Answer session = login("密码pw", false);
		assertTrue(session.text().contains("getFileList.do"));
		assertFalse(session.cookie.contains("Expires"));
		assertTrue(http("open.do", null, null, cookieOf(session)).text().contains("getFileList.do"));

		Answer remembered = login("密码pw", true);
		assertTrue(remembered.cookie.contains("Expires"));
		assertTrue(http("open.do", null, null, cookieOf(remembered)).text().contains("getFileList.do"));
	}

	@Test
	public void badCookiesAreRefused() throws Exception {
		WFMConstants.setConnPassword(app, "pw");
		// The cookie's name is the package name. Its value is Base64 of text made of two parts
		// joined by a colon.
		String name = "com.cysavel.zsp.WiFiDataCable=";
		String expired = Base64.getEncoder().encodeToString("1000:0123abcd".getBytes());
		Answer a = http("open.do", null, null, name + expired);
		assertTrue(a.text().contains("name=\"remme\""));
		// A refused cookie is also cleared: the answer sets it again with an Expires date at the
		// start of 1970.
		assertTrue(a.cookie.contains("Expires=Thu, 01-Jan-1970"));

		String remembered = cookieOf(login("pw", true));
		// Adds one to the first part, keeps the second part and re-encodes the pair. The server
		// refuses the result, so the first part cannot be changed on its own.
		String[] parts = new String(Base64.getMimeDecoder().decode(remembered.substring(name.length()))).split(":");
		String tampered = Base64.getEncoder().encodeToString(((Long.parseLong(parts[0]) + 1) + ":" + parts[1]).getBytes());
		assertTrue(http("open.do", null, null, name + tampered).text().contains("name=\"remme\""));

		// A session cookie is bound to the address that logged in.
		String session = cookieOf(login("pw", false));
		// HTTP/1.0 makes the server close the connection, so readAllBytes returns once the whole
		// answer has been sent.
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 1520, InetAddress.getByName("127.0.0.2"), 0)) {
			s.getOutputStream().write(("GET /open.do HTTP/1.0\r\nCookie: " + session + "\r\n\r\n").getBytes());
			assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("name=\"remme\""));
		}
	}

	@Test
	public void listsFoldersTypesAndSearches() throws Exception {
		file("pics/photo.png", "png");
		file("notes.txt", "notes");
		file("docs/report.txt", "report");
		// An empty path lists the first storage's root. The JSON also carries the storages, the
		// battery level set by setUpDevice (80) and the space figures.
		JSONObject root = new JSONObject(json("getFileList.do", "{\"path\":\"\",\"sortname\":\"name\",\"sortorder\":\"asc\"}").text());
		assertEquals(storage.getPath(), root.getString("currentPath"));
		assertEquals(storage.getPath(), root.getJSONArray("storages").getJSONObject(0).getString("path"));
		assertEquals(80, root.getInt("battery"));
		assertTrue(root.getLong("totalSpace") >= root.getLong("freeSpace"));
		// Sorted by name ascending, folders come before files: docs, pics, then notes.txt.
		assertEquals(List.of("docs", "pics", "notes.txt"), names(root.toString()));
		// "Up" from the storage's root asks for a folder outside every storage: the root is listed.
		assertEquals(storage.getPath(), new JSONObject(json("getFileList.do", "{\"path\":\"" + storage.getParent()
				+ "\",\"sortname\":\"name\",\"sortorder\":\"asc\"}").text()).getString("currentPath"));

		// A type searches the whole storage rather than one folder: png counts as pic and txt as
		// document. With no music files the body is empty rather than an empty list.
		assertEquals(List.of("photo.png"), names(json("getFileList.do", "{\"type\":\"pic\",\"sortname\":\"name\",\"sortorder\":\"asc\"}").text()));
		assertEquals(List.of("notes.txt", "report.txt"),
				names(json("getFileList.do", "{\"type\":\"document\",\"sortname\":\"name\",\"sortorder\":\"asc\"}").text()));
		assertEquals(0, json("getFileList.do", "{\"type\":\"music\",\"sortname\":\"name\",\"sortorder\":\"asc\"}").body.length);
		// Searching for "rep" finds report.txt inside docs and gives its absolute path.
		JSONObject found = new JSONObject(json("getFileList.do?method=search", "{\"path\":\"" + storage + "\",\"findstr\":\"rep\"}").text());
		assertEquals(new File(storage, "docs/report.txt").getPath(),
				found.getJSONArray("fileItems").getJSONObject(0).getString("absPath"));
	}

	@Test
	public void listingRules() throws Exception {
		// Sizes of 6 and 4 bytes and times set far apart make each order unambiguous. By name the
		// folder leads. By size descending, a.txt (6) comes before b.txt (4) and zdir ends the
		// list. By date descending, the newer b.txt leads.
		file("b.txt", "1234").setLastModified(3000000000000L);
		file("a.txt", "123456").setLastModified(2000000000000L);
		new File(storage, "zdir").mkdir();
		assertEquals(List.of("zdir", "a.txt", "b.txt"), list("name", "asc"));
		assertEquals(List.of("a.txt", "b.txt", "zdir"), list("size", "desc"));
		assertEquals(List.of("b.txt", "a.txt", "zdir"), list("date", "desc"));

		WFMConstants.setConnPassword(app, "pw");
		// With a password set and no cookie, the list request is redirected (302) to
		// password.html. With the login cookie it gets 200.
		Answer refused = json("getFileList.do", "{\"path\":\"\",\"sortname\":\"name\",\"sortorder\":\"asc\"}");
		assertEquals(302, refused.status);
		assertTrue(refused.location.endsWith("/password.html"));
		String cookie = cookieOf(login("pw", false));
		assertEquals(200, http("getFileList.do", "application/json",
				"{\"path\":\"\",\"sortname\":\"name\",\"sortorder\":\"asc\"}".getBytes(), cookie).status);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage is answered with status 600. The storage is mounted again straight
		// after.
		assertEquals(600, http("getFileList.do", "application/json", "{}".getBytes(), cookie).status);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void fileOperations() throws Exception {
		String root = storage.getPath();
		String boundary = "XyZ";
		// One part named file, with the text "uploaded" and a UTF-8 file name.
		byte[] multipart = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"新.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nuploaded\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The path and name query values are URL-encoded twice, so each % from the first pass is
		// itself sent as %25. The file still lands in root under its plain name.
		http("fileOperation.do?method=upload&path=" + enc(enc(root)) + "&name=" + enc(enc("新.txt")),
				"multipart/form-data; boundary=" + boundary, multipart, null);
		assertEquals("uploaded", Files.readString(new File(storage, "新.txt").toPath()));
		// checkExisting answers 1 or 0 as text, while isFileExists below answers true or false.
		assertEquals("1", http("fileOperation.do?method=checkExisting&path=" + enc(root) + "&filename=" + enc("新.txt"), null, null, null).text());
		assertEquals("0", http("fileOperation.do?method=checkExisting&path=" + enc(root) + "&filename=x", null, null, null).text());
		assertEquals("uploaded", http("fileOperation.do?method=download&path=" + enc(root + "/新.txt"), null, null, null).text());

		json("fileOperation.do?method=rename", "{\"path\":\"" + root + "\",\"oldName\":\"新.txt\",\"newName\":\"a.txt\"}");
		assertEquals("true", json("fileOperation.do?method=isFileExists", "{\"path\":\"" + root + "\",\"filename\":\"a.txt\"}").text());
		assertEquals("false", json("fileOperation.do?method=isFileExists", "{\"path\":\"" + root + "\",\"filename\":\"新.txt\"}").text());

		// createFolder takes the first free name: New folder, then New folder1, then New folder2.
		assertEquals("New folder", json("fileOperation.do?method=createFolder", "{\"path\":\"" + root + "\"}").text());
		assertEquals("New folder1", json("fileOperation.do?method=createFolder", "{\"path\":\"" + root + "\"}").text());
		assertEquals("New folder2", json("fileOperation.do?method=createFolder", "{\"path\":\"" + root + "\"}").text());

		// copy and move accept either srcPath with plain filenames or absFilePaths. Copying New
		// folder into New folder1 copies its contents as well.
		json("fileOperation.do?method=copy", "{\"srcPath\":\"" + root + "\",\"destPath\":\"" + root + "/New folder\",\"filenames\":[\"a.txt\"]}");
		json("fileOperation.do?method=copy", "{\"destPath\":\"" + root + "/New folder1\",\"absFilePaths\":[\"" + root + "/New folder\"]}");
		assertEquals("uploaded", Files.readString(new File(storage, "New folder1/New folder/a.txt").toPath()));
		// New folder2 already holds a folder named a.txt with a file in it. After the move, a.txt
		// there is the uploaded file, so the existing entry has been replaced.
		file("New folder2/a.txt/old.txt", "old");
		json("fileOperation.do?method=move", "{\"srcPath\":\"" + root + "\",\"destPath\":\"" + root + "/New folder2\",\"filenames\":[\"a.txt\"]}");
		assertFalse(new File(storage, "a.txt").exists());
		assertEquals("uploaded", Files.readString(new File(storage, "New folder2/a.txt").toPath()));
		json("fileOperation.do?method=move", "{\"destPath\":\"" + root + "\",\"absFilePaths\":[\"" + root + "/New folder2/a.txt\"]}");
		assertTrue(new File(storage, "a.txt").exists());

		// Downloading a folder sends a zip whose entry paths start with the folder's own name.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				http("fileOperation.do?method=download&path=" + enc(root + "/New folder1"), null, null, null).body))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("New folder1/New folder/a.txt", entry.getName());
			assertEquals("uploaded", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}

		// del accepts path with filenames or a list of abspaths. Afterwards only New folder2
		// remains among the names not starting with a dot; the filter skips the app's
		// .WiFiDataCable folder.
		json("fileOperation.do?method=del", "{\"path\":\"" + root + "\",\"filenames\":[\"New folder\",\"a.txt\"]}");
		json("fileOperation.do?method=del", "{\"abspaths\":[\"" + root + "/New folder1\"]}");
		assertArrayEquals(new String[] {"New folder2"}, storage.list((dir, n) -> !n.startsWith(".")));

		// A move from another volume, where the rename fails, keeps the file it would replace.
		file("keep.txt", "kept");
		// The source folder lies under /dev/shm, which on Linux is a separate file system from the
		// temporary storage folder.
		Path otherVolume = Files.createTempDirectory(Path.of("/dev/shm"), "volume");
		Files.writeString(otherVolume.resolve("keep.txt"), "other");
		json("fileOperation.do?method=move", "{\"destPath\":\"" + root + "\",\"absFilePaths\":[\"" + otherVolume + "/keep.txt\"]}");
		assertEquals("kept", Files.readString(new File(storage, "keep.txt").toPath()));
		// Removed by hand because it lies outside the TemporaryFolder rule.
		Files.delete(otherVolume.resolve("keep.txt"));
		Files.delete(otherVolume);

		// A body longer than one read, with a character of the new name split between two reads.
		String name = "中".repeat(80), head = "{\"path\":\"" + root + "\",", tail = "\"oldName\":\"keep.txt\",\"newName\":\"";
		// Padding puts the start of the name at byte 5020, counting one byte per character before
		// it. Each 中 takes 3 bytes, so a read ending at byte 5120 falls 100 bytes in, one byte
		// into the 34th character (100 = 33×3 + 1).
		json("fileOperation.do?method=rename", head + " ".repeat(5120 - 100 - head.length() - tail.length()) + tail + name + "\"}");
		assertTrue(new File(storage, name).exists());

		// With a password set, no operation runs without the login cookie.
		WFMConstants.setConnPassword(app, "pw");
		assertEquals(302, json("fileOperation.do?method=del", "{\"abspaths\":[\"" + root + "/" + name + "\"]}").status);
		assertTrue(new File(storage, name).exists());
	}

	@Test
	public void servesImagesAndThumbnails() throws Exception {
		File image = new File(storage, "photo.png");
		// A 400×200 image. The thumbnail comes back 100 pixels wide.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
		// The path is given with a trailing slash, and the file's bytes come back unchanged.
		assertArrayEquals(Files.readAllBytes(image.toPath()), http("fileOperation.do?method=getImage&path="
				+ enc(storage.getPath() + "/") + "&filename=photo.png", null, null, null).body);
		byte[] thumb = http("fileOperation.do?method=getImageThumbnail&abspath=" + enc(image.getPath()), null, null, null).body;
		assertEquals(100, ImageIO.read(new ByteArrayInputStream(thumb)).getWidth());
	}

	@Test
	public void servesTheCopiedPages() throws Exception {
		// Starting the server leaves the web pages copied under .WiFiDataCable/www in storage, and
		// a page from there is served by its name.
		assertTrue(new File(storage, ".WiFiDataCable/www/files.html").exists());
		assertTrue(http("error_passwd.html", null, null, null).text().contains("open.do"));
	}

	@Test
	public void requestParameterRules() throws Exception {
		// For a=b=c the value stops at the second =, giving b. A bare flag maps to an empty
		// string, %E4%B8%AD is decoded as UTF-8, and a repeated key keeps its last value.
		Map<String, String> params = WFMConstants.getParametersFromUri("/x?a=b=c&flag&n=%E4%B8%AD&a2=1&a2=2");
		assertEquals("b", params.get("a"));
		assertEquals("", params.get("flag"));
		assertEquals("中", params.get("n"));
		assertEquals("2", params.get("a2"));
		// A URI with no query, or a blank URI, gives null rather than an empty map.
		assertNull(WFMConstants.getParametersFromUri("/x"));
		assertNull(WFMConstants.getParametersFromUri(" "));
		// getPostParams reads JSON bodies only: the same body sent as text creates no folder.
		http("fileOperation.do?method=createFolder", "text/plain", ("{\"path\":\"" + storage + "\"}").getBytes(), null);
		assertFalse(new File(storage, "New folder").exists());
	}
}
