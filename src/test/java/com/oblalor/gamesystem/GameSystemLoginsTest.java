/*
 * Covers the VK, OK, Mail.ru and Facebook sign-ins of the game activity. Each Login starts a
 * sign-in screen for result, and the test checks its class and request code. It then feeds an
 * answer back through the activity's shadow, which must reach the matching login object. That
 * object then reports finished, success and token, fetches user info, and resets on Logout.
 */
package com.oblalor.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.oblalor.glads.GladiatorsActivity;
import com.vk.sdk.VKAccessToken;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The sign-in servers can't be reached here: each sign-in screen's answer is delivered to the
 * activity as Android delivers it, and user-info requests end the way the code handles failure.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSystemLoginsTest
{
	private GladiatorsActivity m_activity;

	@Before
	public void setUp()
	{
		m_activity = TestGame.Start().get();
	}

	private IntentForResult SignInScreen(String className, int requestCode)
	{
		// Takes the next activity started for result, so each call uses up one started screen, in
		// order.
		IntentForResult started = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(className, started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	@Test
	public void vkLoginUserInfoAndLogout() throws Exception
	{
		GameSystemLoginsVK vk = m_activity.GetGameSystemLoginsVK();
		vk.Login();
		IntentForResult screen = SignInScreen("com.vk.sdk.VKServiceActivity", 10485);
		assertFalse(vk.IsLoginFinished());
		// VK's screen keeps the token it got before it answers RESULT_OK.
		VKAccessToken.tokenFromUrlString("access_token=vk-token&expires_in=0&user_id=42").save();
		// An empty result Intent is enough, because the token is read from what was saved.
		shadowOf(m_activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
		assertTrue(vk.IsLoginFinished());
		assertTrue(vk.IsLoginSuccess());
		assertEquals("vk-token", vk.GetAccessToken());

		vk.RequestUserInfo();
		TestGame.Await(() -> vk.HasUserInfo());
		// With the servers out of reach the request still ends, leaving the ID and name as empty
		// strings.
		assertEquals("", vk.GetUserID());
		assertEquals("", vk.GetUserName());

		vk.Logout();
		// Logout clears the finished flag, the user info and the token.
		assertFalse(vk.IsLoginFinished());
		assertFalse(vk.HasUserInfo());
		assertNull(vk.GetAccessToken());
	}

	@Test
	public void vkErrorAnswerFinishesWithoutSuccess()
	{
		GameSystemLoginsVK vk = m_activity.GetGameSystemLoginsVK();
		vk.Login();
		// RESULT_CANCELED with no data still counts as finished, but not as success.
		shadowOf(m_activity).receiveResult(SignInScreen("com.vk.sdk.VKServiceActivity", 10485).intent, Activity.RESULT_CANCELED, null);
		assertTrue(vk.IsLoginFinished());
		assertFalse(vk.IsLoginSuccess());
	}

	@Test
	public void okLoginUserInfoErrorAndLogout() throws Exception
	{
		GameSystemLoginsOK ok = m_activity.GetGameSystemLoginsOK();
		ok.Login("512", "app-key");
		IntentForResult screen = SignInScreen("ru.ok.android.sdk.OkAuthActivity", 22890);
		// OK's screen answers with the token and session secret as extras.
		shadowOf(m_activity).receiveResult(screen.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "ok-token").putExtra("session_secret_key", "secret"));
		assertTrue(ok.IsLoginFinished());
		assertEquals("ok-token", ok.GetAccessToken());

		ok.RequestUserInfo();
		TestGame.Await(() -> ok.HasUserInfo());
		assertEquals("", ok.GetUserName());
		// A second request is not ready before its task has run.
		ArrayList<Runnable> held = new ArrayList<>();
		// Tasks sent to the AsyncTask executor are kept in held instead of being run, so the
		// request stays pending until the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ok.RequestUserInfo();
		assertFalse(ok.HasUserInfo());
		held.get(0).run();
		TestGame.Await(() -> ok.HasUserInfo());

		ok.Logout();
		assertFalse(ok.IsLoginFinished());
		assertNull(ok.GetAccessToken());

		ok.Login("512", "app-key");
		screen = SignInScreen("ru.ok.android.sdk.OkAuthActivity", 22890);
		// An error extra in place of a token ends the login without success.
		shadowOf(m_activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertTrue(ok.IsLoginFinished());
		assertFalse(ok.IsLoginSuccess());
	}

	/**
	 * Runs the web view sign-in that Login started: other URLs stay in it, and the answer is the
	 * first URL that holds auth_ok_url, or CANCEL on Back.
	 */
	private void WebSignIn(int requestCode, String appID, String answerUrl)
	{
		IntentForResult screen = SignInScreen(GameSystemWebviewActivity.class.getName(), requestCode);
		// The sign-in URL travels in the auth_url extra and carries the app ID as client_id.
		String authUrl = screen.intent.getStringExtra("auth_url");
		assertTrue(authUrl.contains("client_id=" + appID + "&"));
		GameSystemWebviewActivity signIn = Robolectric.buildActivity(GameSystemWebviewActivity.class, screen.intent).setup().get();
		WebView view = signIn.findViewById(R.id.webView1);
		assertEquals(authUrl, shadowOf(view).getLastLoadedUrl());
		// Returning true means the web view client handles the URL itself, loading it in the same
		// view rather than ending the sign-in.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/login"));
		assertEquals("https://example.com/login", shadowOf(view).getLastLoadedUrl());
		assertFalse(signIn.isFinishing());

		// Back also gives RESULT_OK; only the result extra, CANCEL, marks a cancelled sign-in.
		if (answerUrl == null)
			signIn.onBackPressed();
		else
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, answerUrl);
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals(answerUrl == null ? "CANCEL" : answerUrl, shadowOf(signIn).getResultIntent().getStringExtra("result"));
		// The result has to be handed to the game activity by hand, since the two activities are
		// built separately.
		shadowOf(m_activity).receiveResult(screen.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
	}

	@Test
	public void mailRuWebLoginUserInfoAndLogout()
	{
		GameSystemLoginsMM mm = m_activity.GetGameSystemLoginsMM();
		mm.Login("707", "mm-key");
		// The token comes from access_token in the fragment of the success URL.
		WebSignIn(GameSystemLoginsMM.WEBVIEW_ACTIVITY_TYPE, "707", "http://connect.mail.ru/oauth/success.html#access_token=mm-token&x_mailru_vid=99&expires_in=86400");
		assertTrue(mm.IsLoginFinished());
		assertEquals("mm-token", mm.GetAccessToken());

		mm.RequestUserInfo();
		// Here the user info is ready as soon as RequestUserInfo returns, unlike VK and OK, and
		// its failure leaves the ID empty.
		assertTrue(mm.HasUserInfo());
		assertEquals("", mm.GetUserID());

		mm.Logout();
		assertFalse(mm.IsLoginFinished());
		assertNull(mm.GetAccessToken());

		mm.Login("707", "mm-key");
		WebSignIn(GameSystemLoginsMM.WEBVIEW_ACTIVITY_TYPE, "707", null);
		assertTrue(mm.IsLoginFinished());
		assertFalse(mm.IsLoginSuccess());

		// A new sign-in without Logout waits for its own answer.
		mm.Login("707", "mm-key");
		assertFalse(mm.IsLoginFinished());
	}

	@Test
	public void facebookWebLoginUserInfoAndLogout()
	{
		GameSystemLoginsFB fb = m_activity.GetGameSystemLoginsFB();
		fb.Login("808", "fb-key");
		// Facebook's answer is its login_success page, with the token in the fragment.
		WebSignIn(GameSystemLoginsFB.WEBVIEW_ACTIVITY_TYPE, "808", "https://www.facebook.com/connect/login_success.html#access_token=fb-token&expires_in=5183");
		assertTrue(fb.IsLoginFinished());
		assertEquals("fb-token", fb.GetAccessToken());

		fb.RequestUserInfo();
		assertTrue(fb.HasUserInfo());
		assertEquals("", fb.GetUserName());

		fb.Logout();
		assertFalse(fb.IsLoginFinished());

		fb.Login("808", "fb-key");
		WebSignIn(GameSystemLoginsFB.WEBVIEW_ACTIVITY_TYPE, "808", null);
		assertTrue(fb.IsLoginFinished());
		assertFalse(fb.IsLoginSuccess());

		fb.Login("808", "fb-key");
		assertFalse(fb.IsLoginFinished());
		// MD5 returns lowercase hex; the empty string hashes to the standard 32-digit digest.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", GameSystemLoginsFB.MD5(""));
	}
}
