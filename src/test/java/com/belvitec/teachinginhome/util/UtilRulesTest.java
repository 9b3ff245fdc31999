/*
 * Each test feeds fixed inputs to one util class and asserts its exact output. The upload test
 * also starts a throwaway local HTTP server that answers 500, and calls AppTestBase's waitUntil
 * and idle between each upload and its checks.
 */
package com.belvitec.teachinginhome.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.belvitec.teachinginhome.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app utilities the jobs rest on: phone check, card masking, server dates, the sign digest and
 * the picture upload.
 */
public class UtilRulesTest extends AppTestBase {

	@Test
	public void mobileNumbersAndCardMasking() {
		assertTrue(StrUtil.isMobileNo("13900000001"));
		assertTrue(StrUtil.isMobileNo("19912345678"));
		assertFalse(StrUtil.isMobileNo(null));
		assertFalse(StrUtil.isMobileNo(""));
		assertFalse(StrUtil.isMobileNo("12900000001")); // second digit 2
		assertFalse(StrUtil.isMobileNo("1390000000")); // 10 digits
		assertFalse(StrUtil.isMobileNo("139000000012")); // 12 digits
		assertFalse(StrUtil.isMobileNo("1390000000a"));

		// Surrounding spaces are dropped and only the last four digits stay, here 0123 of the
		// 19-digit number; a four-digit input comes back unchanged and null gives an empty string.
		assertEquals("**** **** **** 0123", StrUtil.showBankCard(" 6222021234567890123 "));
		assertEquals("1234", StrUtil.showBankCard("1234"));
		assertEquals("", StrUtil.showBankCard(null));
	}

	@Test
	public void serverSecondsBecomeDatesAndOtherTextStays() {
		TimeZone zone = TimeZone.getDefault();
		// 1500000000 seconds is 02:40 UTC on 2017-07-14, so the expected 10:40 holds only in a
		// UTC+8 zone; the previous default is restored in finally so later tests keep their zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("2017-07-14 10:40", DateUtil.times("1500000000"));
			assertEquals("2017-07-14", DateUtil.times2("1500000000"));
			// Text that is not a number, such as 刚刚 or an already formatted date, comes back as
			// given.
			assertEquals("刚刚", DateUtil.times("刚刚"));
			assertEquals("2017-07-14 10:40", DateUtil.times2("2017-07-14 10:40"));
			assertNull(DateUtil.times(null));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void md5IsTheLowerCaseHexDigest() {
		// The server stores this digest of the seeded password 123456.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Util.convertToMD5("123456"));
		// UTF-8 text, and a digest whose first byte is 0 keeps its leading zeros
		assertEquals("7eca689f0d3389d9dea66ae112e5cfd7", MD5Util.convertToMD5("你好"));
		// Each byte is written as two hex digits, so the 00 first byte is kept and the digest
		// stays 32 characters long.
		assertEquals("006f52e9102a8d3be2fe5614f42ba989", MD5Util.convertToMD5("168"));
	}

	@Test
	public void postBitmapAnswersOnTheMainThreadOnlyOnSuccess() throws Exception {
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF336699);
		final List<String> answers = new ArrayList<String>();
		// A one-element array lets the anonymous listener record a value that the test reads
		// afterwards.
		final boolean[] onMain = new boolean[1];
		UpData.UploadListener listener = new UpData.UploadListener() {
			@Override
			public void onSuccess(String responseBody) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				answers.add(responseBody);
			}
		};
		// The student's head, as MeFragment uploads it: the server reads the multipart picture.
		Map<String, String> params = Collections.singletonMap("parms", "{\"method\":\"altStudentHead\",\"uid\":\"2\"}");
		UpData.postBitmap(RuntimeEnvironment.getApplication(), " http://tutors.example/index.php/Home/index/index", params,
				Collections.singletonList(picture), listener);
		waitUntil(new Condition() {
			public boolean met() {
				return answers.size() == 1;
			}
		});
		// onSuccess must have run on the main looper, and the reply's data is the stored path,
		// fetched back to show the 40 by 30 bitmap arrived whole.
		assertTrue(onMain[0]);
		JSONObject answer = new JSONObject(answers.get(0));
		assertEquals(1, answer.getInt("status"));
		InputStream in = new URL(" http://tutors.example" + answer.getString("data")).openStream();
		Bitmap stored = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(40, stored.getWidth());
		assertEquals(30, stored.getHeight());

		// A server that fails: the upload reaches it, and the listener is never called.
		final CountDownLatch served = new CountDownLatch(1);
		// Port 0 lets the system pick a free port. The handler reads the whole body before
		// answering 500 with no body, and counts down in finally so the await below ends even if
		// reading fails.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					ex.getRequestBody().readAllBytes();
					ex.sendResponseHeaders(500, -1);
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				} finally {
					ex.close();
					served.countDown();
				}
			}
		});
		failing.start();
		try {
			UpData.postBitmap(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + failing.getAddress().getPort() + "/up", params,
					Collections.singletonList(picture), listener);
			assertTrue(served.await(15, TimeUnit.SECONDS));
			// Once the failing request has been served, idle runs repeatedly before the check that
			// answers still holds only the first reply.
			for (int i = 0; i < 25; i++) {
				idle();
			}
			assertEquals(1, answers.size());
		} finally {
			failing.stop(0);
		}
	}
}
