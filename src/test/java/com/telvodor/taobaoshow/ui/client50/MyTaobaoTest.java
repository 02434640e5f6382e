/*
 * Drives sign-in from the myTaobaoLL tab. The tab starts the access screen for a result, the
 * access screen's WebView client is handed a callback address that carries the tokens, and the
 * result is fed back into the main screen. The tokens then reach the server and the user card
 * fills in. The first test also checks error toasts and logout. The second stores a token the
 * server rejects and checks that the app asks to sign in again.
 */
package com.telvodor.taobaoshow.ui.client50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Sign-in through the OAuth callback, token upload, user card, logout, invalid session. */
public class MyTaobaoTest extends AppTestBase {

	/**
	 * The default preferences hold the stored nick and access token.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static MainActivity launch() {
		MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		waitFor(() -> main.findViewById(R.id.myTaobaoLL).getVisibility() == View.VISIBLE);
		return main;
	}

	/** The My Taobao child, once its user card shows buyer_wang. */
	static Activity myTaobao(MainActivity main) {
		// The child is looked up by its embedded id, taobaoLoginActivity.
		Activity child = main.getLocalActivityManager().getActivity("taobaoLoginActivity");
		// The card shows the nick only after the user-info answer arrives.
		waitFor(() -> "buyer_wang".equals(text(child, R.id.userName)));
		return child;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void signInShowsTheUserCardAndLogoutGoesHome() throws Exception {
		MainActivity main = launch();
		main.findViewById(R.id.myTaobaoLL).performClick();
		// peek does not consume the start, so nextStarted can still take it.
		assertEquals(135780, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		Intent request = nextStarted();
		UserAccessActivity access = start(UserAccessActivity.class, request);
		WebView web = access.findViewById(R.id.webview);
		// The access screen first loads the authorize page.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://oauth.taobao.com/authorize?"));
		// The tokens and nick travel in the fragment after '#'. Catching this callback address
		// makes the access screen finish with RESULT_OK and login_successful true.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:18080/callback"
				+ "#access_token=6201a2b3&refresh_token=6202c4&taobao_user_nick=buyer_wang&expires_in=86400");
		assertTrue(access.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());
		Intent result = shadowOf(access).getResultIntent();
		assertTrue(result.getBooleanExtra("login_successful", false));

		// Hands the result to the main screen as the system would after the access screen closes.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		Activity child = myTaobao(main);
		// Signing in uploads both tokens to the server, keyed by the nick.
		assertEquals("6201a2b3", server.data.getJSONObject("tokens").getJSONObject("buyer_wang").getString("access_token"));
		assertEquals("6202c4", server.data.getJSONObject("tokens").getJSONObject("buyer_wang").getString("refresh_token"));
		assertTrue(text(child, R.id.userCredibility).endsWith("36"));
		// The chrome client still answers alerts, so page scripts continue.
		assertTrue(alertAnswered(access));

		// another error than an invalid session ends the wait with the reading-error toast
		MyTaobaoActivity card = (MyTaobaoActivity) child;
		// Calls onReponse directly with the pending request id and error code 7. An error other
		// than an invalid session gives the reading-error toast.
		card.onReponse(card.dataId, new ByteArrayInputStream("{\"code\":7,\"msg\":\"App Call Limited\"}".getBytes()));
		waitFor(() -> child.getString(R.string.reading_error).equals(ShadowToast.getTextOfLatestToast()));
		// back from another tab it still shows network errors
		main.findViewById(R.id.selectionLL).performClick();
		// After the tab is left and reopened, a refresh with the server stopped still gives the
		// network-error toast.
		main.findViewById(R.id.myTaobaoLL).performClick();
		server.stop();
		child.findViewById(R.id.right_btn).performClick();
		waitFor(() -> child.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));

		// Logout is confirmed in a dialog. It returns to the selection tab and clears the nick and
		// token.
		child.findViewById(R.id.logout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "selection".equals(main.getLocalActivityManager().getCurrentId()));
		// The default "x" tells a stored empty string apart from an absent key.
		assertEquals("", prefs().getString("taobao_user_nick", "x"));
		assertEquals("", prefs().getString("access_token", "x"));
	}

	@Test
	public void invalidSessionAsksToSignInAgainAndCancelGoesHome() throws Exception {
		// The server accepts only the token "right", while the preferences hold "wrong", so the
		// session is rejected.
		server.data.put("tokens", new org.json.JSONObject("{buyer_wang:{access_token:right}}"));
		prefs().edit().putString("taobao_user_nick", "buyer_wang").putString("access_token", "wrong").commit();
		MainActivity main = launch();
		main.findViewById(R.id.myTaobaoLL).performClick();
		Activity child = main.getLocalActivityManager().getActivity("taobaoLoginActivity");
		// After the rejection, the child starts the access screen with request code 135781 and
		// clears the stored nick and token.
		waitFor(() -> shadowOf(child).peekNextStartedActivityForResult() != null);
		assertEquals(135781, shadowOf(child).peekNextStartedActivityForResult().requestCode);
		assertEquals(UserAccessActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", prefs().getString("taobao_user_nick", "x"));
		assertEquals("", prefs().getString("access_token", "x"));

		// Delivers the result to the child through its embedded id, as the local activity manager
		// routes it. The parameter list must match the framework method exactly or the reflective
		// call fails. With login_successful false, the main screen goes back to the selection tab.
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(child, "mEmbeddedID")),
				ClassParameter.from(int.class, 135781), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().putExtra("login_successful", false)),
				ClassParameter.from(android.app.ComponentCaller.class, null), ClassParameter.from(String.class, null));
		assertEquals("selection", main.getLocalActivityManager().getCurrentId());
	}
}
