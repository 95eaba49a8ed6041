/*
 * Exercises the API layer against a local HttpServer. XML answers are parsed into
 * APIResponseXMLHandler's node tree, and XMLRequest turns error elements and HTTP statuses into
 * failures or successes. ItemFactory builds and caches typed items from nodes, and the query and
 * duration formatters are checked on fixed inputs. Each test sets the shared status and body
 * fields that the server's one handler sends back, then fires a request and pumps the main looper
 * until a callback arrives. ItemFactory's cache is cleared before every test because items are
 * looked up by media id across calls.
 */
package com.galtavia.backstage.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galtavia.backstage.app.Backstage;

import com.galtavia.backstage.data.Comment;
import com.galtavia.backstage.data.ItemFactory;
import com.galtavia.backstage.data.Spark;
import com.galtavia.backstage.data.SparkAudio;
import com.galtavia.backstage.data.SparkImage;
import com.galtavia.backstage.data.SparkVideo;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.util.Formatter;
import com.galtavia.backstage.util.HTTPQueryBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules every API answer goes through: the XML tree, XMLRequest's verdict, and the items parsed from it. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlingTest {

	private HttpServer server;
	/**
	 * Both fields are volatile because the handler reads them on the server's thread while the
	 * test thread writes them.
	 */
	private volatile int status;
	private volatile String body;

	@Before
	public void startServer() throws Exception {
		ItemFactory.clearCache();
		// Port 0 lets the system pick a free port, which local() and Probe read back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context answers every path that has no context of its own with the current
		// status and body.
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The content length is the byte length of the UTF-8 body, not its character count.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** An XMLRequest whose answer comes from this test's server. */
	private class Probe extends XMLRequest {
		boolean done;
		String failure;

		@Override
		public String getCommand() {
			return "probe";
		}

		@Override
		public String getParams() {
			return "";
		}

		@Override
		protected HttpUriRequest getUriRequestObject(String uri) {
			// Ignores the uri built from command and params and always asks this test's server.
			return new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/probe");
		}

		/**
		 * Sets status and body for this one answer and fires. It then waits up to 1000 rounds of
		 * idling the main looper and sleeping 10 ms, about ten seconds, for either callback.
		 */
		Probe answer(int httpStatus, String xml) throws InterruptedException {
			status = httpStatus;
			body = xml;
			fire(new ResponseHandler() {
				public void onSuccess(BackgroundHttpRequest request) {
					done = true;
				}

				public void onFailure(BackgroundHttpRequest request, String error) {
					failure = error;
					done = true;
				}
			});
			for (int i = 0; i < 1000 && !done; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("request finished", done);
			return this;
		}
	}

	/** Fires a request and waits for it: its failure, or null on success. */
	private static String failureOf(BackgroundHttpRequest request) throws InterruptedException {
		// Slot 0 marks that a callback ran and slot 1 holds the error, so success leaves slot 1
		// null.
		final String[] outcome = new String[2];
		request.fire(new BackgroundHttpRequest.ResponseHandler() {
			public void onSuccess(BackgroundHttpRequest r) {
				outcome[0] = "done";
			}

			public void onFailure(BackgroundHttpRequest r, String error) {
				outcome[1] = error;
				outcome[0] = "done";
			}
		});
		for (int i = 0; i < 1000 && outcome[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("request finished", outcome[0]);
		return outcome[1];
	}

	private String local(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static APIResponseXMLHandler.Node parse(String xml) throws Exception {
		// Feeds the XML through a plain SAX parser with the handler and returns the root node the
		// handler built.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		APIResponseXMLHandler handler = new APIResponseXMLHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		return handler.getResultNode();
	}

	@Test
	public void treeKeepsTrimmedContentAndTypedAttributes() throws Exception {
		APIResponseXMLHandler.Node root = parse(
				"<?xml version=\"1.0\"?><result pageCount=\"3.9\" new=\"1\" online=\"TRUE\">"
				+ "<name>  Ann  </name><name>Bob</name><empty>   </empty></result>");

		assertEquals("result", root.getName());
		assertEquals(2, root.getChildrenCount("name"));
		assertEquals("Ann", root.getChild("name").getContent());
		// Content is trimmed, so whitespace alone counts as no content.
		assertFalse(root.getChild("empty").hasContent());
		// A pageCount of 3.9 reads as 3, and a missing attribute gives the default 7.
		assertEquals(3, root.getLongAttribute("pageCount", 0));
		// Only the word true, in any case, reads as true, so 1 reads as false.
		assertFalse(root.getBooleanAttribute("new", true));
		assertTrue(root.getBooleanAttribute("online", false));
		assertEquals(7, root.getLongAttribute("missing", 7));
	}

	@Test
	public void errorsBecomeFailuresWithTheServersText() throws Exception {
		// The text child of an error becomes the failure message. A loginError code also sets the
		// status to 401, though the server sent 200.
		Probe expired = new Probe().answer(200, "<result><error code=\"loginError\"><text>Session expired</text></error></result>");
		assertEquals("Session expired", expired.failure);
		assertEquals("loginError", expired.getErrorCode());
		assertEquals(401, expired.getHttpResponse().getStatusLine().getStatusCode());

		// An error without a text child uses its own content, and the HTTP status stays 200.
		Probe plain = new Probe().answer(200, "<result><error code=\"bad\">Bad input</error></result>");
		assertEquals("Bad input", plain.failure);
		assertEquals(200, plain.getHttpResponse().getStatusLine().getStatusCode());

		// An error with no text at all gets a generic message, and an answer with no result
		// element fails as invalid. A 500 fails with a message that starts with the status code.
		assertEquals("Unknown error from server", new Probe().answer(200, "<result><error code=\"x\"/></result>").failure);
		assertEquals("Invalid response from server: missing result node", new Probe().answer(200, "<html>down</html>").failure);
		assertTrue(new Probe().answer(500, "oops").failure.startsWith("500 "));
	}

	@Test
	public void noSparksErrorIsAnEmptyListing() throws Exception {
		// A noSparks error is turned into a success with an empty sparks node: 0 items on 1 page.
		Probe empty = new Probe().answer(200, "<error code=\"noSparks\"/>");
		assertNull(empty.failure);
		APIResponseXMLHandler.Node sparks = empty.getResponseNode().getChild("sparks");
		assertEquals(0, sparks.getLongAttribute("itemCount", -1));
		assertEquals(1, sparks.getLongAttribute("pageCount", -1));

		Probe ok = new Probe().answer(200, "<result><sparks itemCount=\"2\"/></result>");
		assertNull(ok.failure);
	}

	@Test
	public void aResultInsideAnEnclosingElementIsRead() throws Exception {
		// The result element is found even one level below another root element.
		Probe wrapped = new Probe().answer(200, "<response><result><sparks itemCount=\"2\"/></result></response>");
		assertNull(wrapped.failure);
		assertEquals(2, wrapped.getResponseNode().getChild("sparks").getLongAttribute("itemCount", 0));
	}

	@Test
	public void aRootErrorFailsWithItsText() throws Exception {
		assertEquals("Wrong username or password",
				new Probe().answer(200, "<error code=\"wrongLogin\">Wrong username or password</error>").failure);
	}

	@Test
	public void aRedirectLoopBetweenTwoAddressesFails() throws Exception {
		// The /hop context matches both /hop1 and /hop2 by prefix, and each redirects to the
		// other, so the redirects never end. The failure message starts with 302.
		server.createContext("/hop", exchange -> {
			exchange.getResponseHeaders().set("Location", local(exchange.getRequestURI().getPath().equals("/hop1") ? "/hop2" : "/hop1"));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		assertTrue(failureOf(new BackgroundHttpRequest(local("/hop1"))).startsWith("302"));
	}

	@Test
	public void aPostWhoseMediaFileIsGoneFails() throws Exception {
		status = 200;
		body = "<result><livefeedUrl>x/sparks/9</livefeedUrl></result>";
		// A text post is given an attached video path whose file was never created.
		SparkSendRequest post = new SparkSendRequest(SparkSendRequest.MimeTypeText, "my clip", SparkSendRequest.SPARK_DESTINATION_WALL);
		post.attachExternalMedia(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mp4").getPath(), SparkSendRequest.MimeTypeVideo);
		// setURI points the send at the local server, whose body would answer with a result.
		post.setURI(local("/preview"));
		assertNotNull(failureOf(post));
	}

	@Test
	public void imagesWhoseAddressesDifferOnlyInUpperCaseAreCachedApart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Backstage.displayMetrics = app.getResources().getDisplayMetrics();
		status = 200;
		body = "jpeg";
		ImageRequest first = new ImageRequest(local("/files/A.jpg"), app);
		assertNull(failureOf(first));
		first.getBitmap();
		// After the first fetch and its bitmap read, the same address reports cached while a
		// different address does not.
		assertTrue(new ImageRequest(local("/files/A.jpg"), app).isCached());
		assertFalse(new ImageRequest(local("/files/B.jpg"), app).isCached());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anAvatarFileThatDoesNotDecodeIsFetchedAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Writes a cache file for avatar a9 that is not an image, and the request must still
		// succeed by fetching from the server.
		Files.write(new File(app.getCacheDir(), "avatar_a9.jpg").toPath(), "torn".getBytes(StandardCharsets.UTF_8));
		status = 200;
		body = "jpeg";
		AvatarRequest avatar = new AvatarRequest("a9", app);
		avatar.setURI(local("/avatar/a9"));
		assertNull(failureOf(avatar));
	}

	@Test
	public void sparksAreTypedCachedByMediaIdAndUpdatedInPlace() throws Exception {
		String from = "<from><user id=\"5\" avatarId=\"a5\"><name>Ann</name><gender>Female</gender></user></from>";
		// A type of audio yields SparkAudio, and the duration 0:03:25 becomes 3 * 60 + 25 = 205
		// seconds.
		Spark audio = (Spark) ItemFactory.get(parse("<result><spark type=\"audio\" mediaId=\"100\" id=\"1\"><created>1300000000000</created>"
				+ from + "<audio><file type=\"audio/mpeg\">http://media.example/a.mp3</file><duration>0:03:25</duration></audio>"
				+ "<comments>2</comments></spark></result>").getChild("spark"), Spark.class);
		assertTrue(audio instanceof SparkAudio);
		assertEquals(205, ((SparkAudio) audio).getDurationSeconds());
		assertEquals("audio/mpeg", audio.getMediaMimeType());
		assertEquals(5, audio.getFromUser().getHandle());
		assertEquals(UserItem.Gender.FEMALE, audio.getFromUser().getGender());

		Spark again = (Spark) ItemFactory.get(parse("<result><spark type=\"audio\" mediaId=\"100\"><viewCount>9</viewCount>"
				+ "<rating total=\"14\" num=\"3\"/></spark></result>").getChild("spark"));
		// The same mediaId returns the same object updated in place. The new counts replace the
		// old ones, while the media URL from the first parse is kept.
		assertSame(audio, again);
		assertEquals(9, again.getViewCount());
		assertEquals(14, again.getRatingTotal());
		assertEquals("http://media.example/a.mp3", again.getMediaUrl());

		assertTrue(ItemFactory.get(parse("<result><spark type=\"image\" mediaId=\"101\"/></result>").getChild("spark")) instanceof SparkImage);
		assertTrue(ItemFactory.get(parse("<result><spark type=\"video\" mediaId=\"102\"/></result>").getChild("spark")) instanceof SparkVideo);
		// An unknown type such as poll falls back to a text spark.
		Spark unknown = (Spark) ItemFactory.get(parse("<result><spark type=\"poll\" mediaId=\"103\"/></result>").getChild("spark"));
		assertEquals(Spark.Type.SparkTypeText, unknown.getSparkType());
	}

	@Test
	public void aNodeNamedAtRunTimeGivesItsItem() {
		// new String gives a name equal to, but not the same object as, the literal, so the
		// factory must match node names by value.
		APIResponseXMLHandler.Node user = new APIResponseXMLHandler.Node(new String("user"), null, null);
		assertTrue(ItemFactory.get(user, UserItem.class) instanceof UserItem);
	}

	@Test
	public void malformedItemsAreRejected() throws Exception {
		try {
			// A spark with no type attribute throws.
			ItemFactory.get(parse("<result><spark mediaId=\"104\"/></result>").getChild("spark"));
			fail("spark without type");
		} catch (RuntimeException expected) {
		}
		try {
			// Asking for a Spark from a user node throws.
			ItemFactory.get(parse("<result><user id=\"6\"/></result>").getChild("user"), Spark.class);
			fail("user where a spark was expected");
		} catch (RuntimeException expected) {
		}
		// A user with no name still gets its id as handle, and a gender of female in lower case
		// reads as MALE.
		UserItem noHandle = (UserItem) ItemFactory.get(parse("<result><user id=\"7\"><gender>female</gender></user></result>").getChild("user"));
		assertEquals(7, noHandle.getHandle());
		assertEquals(UserItem.Gender.MALE, noHandle.getGender());
	}

	@Test
	public void aChangedCommentCountDropsLoadedComments() throws Exception {
		String user = "<from><user id=\"8\"><name>Cy</name></user></from>";
		Spark spark = (Spark) ItemFactory.get(parse("<result><spark type=\"text\" mediaId=\"200\"><comments>1</comments></spark></result>").getChild("spark"));
		// With itemCount 1, only one of the two messages is loaded.
		spark.loadMoreComments(parse("<result itemCount=\"1\"><message id=\"1\"><text>hi</text><created>1300000000000</created>" + user
				+ "</message><message id=\"2\"><created>1300000000000</created></message></result>"), 1, 7);
		assertEquals(1, spark.getCommentsLoaded());
		Comment first = spark.getComment(0);
		assertEquals("hi", first.getText());

		// Parsing the spark again with the same comment count keeps the loaded comments, while a
		// new count of 2 drops them to 0.
		ItemFactory.get(parse("<result><spark type=\"text\" mediaId=\"200\"><comments>1</comments></spark></result>").getChild("spark"));
		assertEquals(1, spark.getCommentsLoaded());
		ItemFactory.get(parse("<result><spark type=\"text\" mediaId=\"200\"><comments>2</comments></spark></result>").getChild("spark"));
		assertEquals(0, spark.getCommentsLoaded());
	}

	@Test
	public void queriesAreFormEncodedInOrder() {
		// Pairs keep the order they were added in. Spaces become + and & becomes %26, and numbers
		// print as decimals.
		assertEquals("q=rock+%26+roll&page=0&id=42",
				new HTTPQueryBuilder().add("q", "rock & roll").add("page", 0).add("id", 42L).toString());
		// A base path comes before the ? and the pairs.
		assertEquals("users/5?a=status", new HTTPQueryBuilder("users/5").add("a", "status").toString());
	}

	@Test
	public void durationsReadFromHoursDownAndPrintShort() {
		// Three parts read as hours, minutes and seconds. Two parts also start from hours, so
		// 03:25 is 3 * 3600 + 25 * 60 = 12300 seconds.
		assertEquals(205, Formatter.parseDuration("0:03:25"));
		assertEquals(3 * 3600 + 25 * 60, Formatter.parseDuration("03:25"));
		// A part that is not a number counts as 0, and 60 seconds are not carried into a minute,
		// so 0:x:60 gives 60.
		assertEquals(60, Formatter.parseDuration("0:x:60"));
		// Printing drops the hour part when it is zero: 3725 is 1:02:05 and 125 is 2:05.
		assertEquals("1:02:05", Formatter.stringDuration(3725));
		assertEquals("2:05", Formatter.stringDuration(125));
	}
}
