/*
 * Robolectric tests of the network layer that run against real sockets. They use the backend from
 * AppTestBase, reached through the JVM http.proxyPort property, and small in-process HttpServer
 * instances built per test. Most tests send through the app's screens or App.getQueue() and wait
 * on the main looper for the callbacks, while the retry test calls BasicNetwork.performRequest
 * directly on the test thread. closedPort supplies a port with nothing listening, to produce
 * connection failures.
 */
package cn.melsavel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsavel.App;
import cn.melsavel.net.toolbox.BasicNetwork;
import cn.melsavel.net.toolbox.ImageListener;
import cn.melsavel.net.toolbox.ImageLoader;
import cn.melsavel.net.toolbox.StringRequest;
import cn.melsavel.util.ImageUtil;

import com.belvitec.teachinginhome.AppTestBase;
import com.belvitec.teachinginhome.R;
import com.belvitec.teachinginhome.bean.User;
import com.belvitec.teachinginhome.ui.tab.TabMainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The network layer under every job: the error dialog and its retry, cancelling a closing screen's
 * answer, the error kinds, the charset rule and the retry policy.
 */
public class NetworkRulesTest extends AppTestBase {

	@Test
	public void failedRequestShowsErrorDialogWhoseRetrySendsItAgain() throws Exception {
		Activity login = next(startApp());
		String before = User.id;
		// The backend's port is kept for the retry, and the proxy is pointed at a closed port so
		// the login cannot connect.
		String serverPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		type(login, R.id.et_login_phone, TEACHER_PHONE);
		type(login, R.id.et_login_password, "123456");
		click(login, R.id.btn_login_sub);
		waitUntil(new Condition() {
			public boolean met() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("网络错误", dialogText(dialog, R.id.tv_dialog_msg));
		assertEquals("取消", dialogText(dialog, R.id.btn_cancle));
		assertEquals("重试", dialogText(dialog, R.id.btn_sure));
		assertEquals(before, User.id);

		// The server is reachable again: 重试 sends the same login once more.
		System.setProperty("http.proxyPort", serverPort);
		dialog.findViewById(R.id.btn_sure).performClick();
		assertTrue(!dialog.isShowing());
		waitUntil(new Condition() {
			public boolean met() {
				// Success shows as User.id becoming "1" once the retried login's answer is
				// handled.
				return "1".equals(User.id);
			}
		});
		assertEquals(TabMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closingScreenNeverGetsTheAnswerOfItsRequest() throws Exception {
		Activity login = next(startApp());
		String before = User.id;
		// A backend that holds the login until the screen is closed, then answers it.
		final CountDownLatch arrived = new CountDownLatch(1);
		// arrived tells the test that the login reached the server; release lets the handler
		// answer only after the screen is closed.
		final CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				arrived.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// The body reports status 1 and u_id "1", so if it reached the login screen,
				// User.id would change.
				byte[] body = "{\"status\":1,\"msg\":\"\",\"data\":{\"base\":{\"u_id\":\"1\"}}}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		slow.start();
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		try {
			// Earlier requests are let come back before the login is sent.
			idle();
			type(login, R.id.et_login_phone, TEACHER_PHONE);
			type(login, R.id.et_login_password, "123456");
			login.findViewById(R.id.btn_login_sub).performClick();
			// Waiting until the handler is reached makes the finish below happen while the request
			// is in flight, not before it is sent.
			assertTrue(arrived.await(15, TimeUnit.SECONDS));
			login.finish(); // the user leaves while the login is in flight
			release.countDown();
			long end = System.currentTimeMillis() + 15000;
			// Spins until something is posted to the main looper, the answer's delivery, and fails
			// after 15 s; idle then runs it.
			while (shadowOf(Looper.getMainLooper()).isIdle()) {
				assertTrue("the answer never came back", System.currentTimeMillis() < end);
				Thread.yield();
			}
			idle();
		} finally {
			slow.stop(0);
		}
		// Though the answer carried u_id "1", the finished screen got nothing: User.id is
		// unchanged and no screen was started.
		assertEquals(before, User.id);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void answersKeepTheirCharsetAndFailuresTheirKind() throws Exception {
		HttpServer test = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		test.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				// /gbk is encoded in GBK with a quoted charset in Content-Type; other paths are
				// UTF-8 with no charset, and /missing adds a 404 status.
				byte[] body = "网络正常".getBytes(path.equals("/gbk") ? "GBK" : "UTF-8");
				ex.getResponseHeaders().set("Content-Type", path.equals("/gbk") ? "text/plain; charset=\"GBK\"" : "text/plain");
				ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		test.start();
		String base = "http://127.0.0.1:" + test.getAddress().getPort();
		String nobody = "http://127.0.0.1:" + closedPort() + "/any";
		final Map<String, Object> got = new HashMap<String, Object>();
		try {
			send(base + "/gbk", got);
			send(base + "/utf8", got);
			send(base + "/missing", got);
			send(nobody, got);
			waitUntil(new Condition() {
				public boolean met() {
					return got.size() == 4;
				}
			});
		} finally {
			test.stop(0);
		}
		// Both bodies must decode to the same text: the GBK one through its declared charset, the
		// UTF-8 one though no charset is named.
		assertEquals("网络正常", got.get(base + "/gbk"));
		assertEquals("网络正常", got.get(base + "/utf8"));
		ServerError notFound = (ServerError) got.get(base + "/missing");
		assertEquals(404, notFound.networkResponse.statusCode);
		// A 404 becomes a ServerError carrying the response, while a refused connection becomes a
		// NoConnectionError.
		assertTrue(got.get(nobody) instanceof NoConnectionError);
	}

	@Test
	public void timeOutGrowsByTheMultiplierUntilRetriesRunOut() throws Exception {
		final AtomicInteger attempts = new AtomicInteger();
		final CountDownLatch done = new CountDownLatch(1);
		HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The default executor runs handlers on one thread; the pool lets the second attempt reach
		// the handler while the first still blocks on done.
		silent.setExecutor(Executors.newCachedThreadPool());
		silent.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				attempts.incrementAndGet();
				try {
					done.await();
				} catch (InterruptedException e) {
					// the test is over
				}
				ex.close();
			}
		});
		silent.start();
		final List<Integer> timeouts = new ArrayList<Integer>();
		// getHeaders runs on each attempt, so recording getTimeoutMs there captures the timeout
		// each attempt was sent with.
		StringRequest request = new StringRequest(Request.Method.GET, "http://127.0.0.1:" + silent.getAddress().getPort() + "/", null, null) {
			@Override
			public Map<String, String> getHeaders() {
				timeouts.add(getTimeoutMs());
				return Collections.emptyMap();
			}
		};
		// Start 200 ms, one retry, multiplier 1: the first timeout raises the timeout to 200 + 200
		// * 1 = 400 and the count to 1; the second raises the count to 2, past the limit of 1, so
		// TimeoutError is thrown.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(200, 1, 1f);
		request.setRetryPolicy(policy);
		VolleyError error = null;
		try {
			// performRequest blocks the test thread until the policy gives up, without going
			// through the request queue.
			new BasicNetwork().performRequest(request);
		} catch (VolleyError e) {
			error = e;
		} finally {
			// done is released before stopping so the handler threads blocked in await can close
			// their exchanges.
			done.countDown();
			silent.stop(0);
		}
		assertTrue(error instanceof TimeoutError);
		assertEquals(2, attempts.get());
		assertEquals(java.util.Arrays.asList(200, 400), timeouts);
		assertEquals(2, policy.getCurrentRetryCount());
	}

	@Test
	public void imagesAreScaledAndCachedByAddressAndSize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = " http://tutors.example/Uploads/cert/edc1.png"; // 320 x 200
		final ImageView view = new ImageView(activity);
		// Asked for width 160, the 320 x 200 picture must arrive at 160 x 100, its aspect kept:
		// 200 * 160 / 320 = 100.
		ImageUtil.loadImage(view, url, 160, 0, 0);
		waitUntil(new Condition() {
			public boolean met() {
				return view.getDrawable() instanceof BitmapDrawable;
			}
		});
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(160, bitmap.getWidth());
		assertEquals(100, bitmap.getHeight());

		// With the server gone, the same image and size still show at once, from the cache.
		server.stop();
		ImageView again = new ImageView(activity);
		ImageUtil.loadImage(again, url, 160, 0, 0);
		// With the backend stopped, only the cache can serve this load, and it sets the same
		// Bitmap instance synchronously.
		assertSame(bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap());
		// Another size is another image: it is requested, and fails.
		final List<Object> got = new ArrayList<Object>();
		// Width 0 and height 100 differ from the 160 used above, so nothing cached applies and a
		// request is sent.
		ImageUtil.getImageLoader().get(url, new ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				got.add(response.getBitmap());
			}

			public void onErrorResponse(VolleyError error) {
				got.add(error);
			}
		}, 0, 100);
		waitUntil(new Condition() {
			public boolean met() {
				return got.size() == 2;
			}
		});
		// The first callback is the immediate one with no bitmap yet; the second is the failure
		// from the stopped server.
		assertNull(got.get(0));
		assertTrue(got.get(1) instanceof NoConnectionError);
	}

	@Test
	public void aLargeSquarePictureFileIsSampledDownToTheBound() throws Exception {
		java.io.File file = java.io.File.createTempFile("square", ".png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2000, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
		// A 2000 x 2000 file must come back at 500 x 500, a reduction by 4 on each side.
		Bitmap bitmap = ImageUtil.compressImageFromFile(file.getPath()); // 480 x 800 by default
		assertEquals(500, bitmap.getWidth());
		assertEquals(500, bitmap.getHeight());
		file.delete();
	}

	private static void send(final String url, final Map<String, Object> got) {
		// Success and failure are both stored under the url, so the caller waits on the map's size
		// and checks each entry's type.
		App.getQueue().add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			public void onResponse(String s) {
				got.put(url, s);
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				got.put(url, error);
			}
		}));
	}

	private static int closedPort() throws IOException {
		// Port 0 lets the system pick a free port, and closing the socket leaves a port number
		// that nothing listens on at that moment.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
