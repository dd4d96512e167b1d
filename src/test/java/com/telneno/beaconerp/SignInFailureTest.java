/*
 * Tests RegisterActivity's sign-in failure paths against the test server. One test checks the two
 * entries shown when signing in fails; the other checks the answers that a wrong account or wrong
 * passwords bring, and what freezing an account clears.
 */
package com.telneno.beaconerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import db.DbControll;

public class SignInFailureTest extends ErpTestBase {

	@Test
	public void failedSignInOffersCareersAndOfflinePunch() throws Exception {
		// id 105 goes into the careers link checked below.
		prefs().edit().putString("id", "105").commit();
		signedInBefore("erin");
		RegisterActivity r = start(RegisterActivity.class, null);
		View careers = r.findViewById(R.id.img_notlogin01);
		View offline = r.findViewById(R.id.img_notlogin02);
		// Waits because the failure entries appear only after the sign-in attempt completes.
		waitFor(() -> careers.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, offline.getVisibility());
		// The login button is hidden while the two entries show.
		assertEquals(View.GONE, r.findViewById(R.id.bt_login).getVisibility());
		careers.performClick();
		// The link is built from the server base, an empty ios value and the stored id.
		assertEquals(server.base() + "/careers/index.php?ios=&id=105", started(r).getDataString());
		offline.performClick();
		assertEquals(Login.class.getName(), started(r).getComponent().getClassName());
		// Login is started with offline set to "1", and the sign-in screen finishes.
		assertEquals("1", started(r).getStringExtra("offline"));
		assertTrue(r.isFinishing());
	}

	/**
	 * Types the user and password, clicks login and waits until displayMsg shows exactly answer.
	 */
	private static void signIn(RegisterActivity r, String user, String password, String answer) throws Exception {
		((EditText) r.findViewById(R.id.username)).setText(user);
		((EditText) r.findViewById(R.id.password)).setText(password);
		r.findViewById(R.id.bt_login).performClick();
		TextView shown = (TextView) r.findViewById(R.id.displayMsg);
		waitFor(() -> shown.getText().toString().equals(answer));
	}

	@Test
	public void answersCountFailuresThenFreezeAndSignOut() throws Exception {
		// Values set here so the test can see them cleared when the account freezes.
		prefs().edit().putString("com", "2").putString("friend", "202").commit();
		received("102", "陳大文", "在嗎");
		RegisterActivity r = start(RegisterActivity.class, null);
		signIn(r, "nobody", "x", "帳號不存在！");
		// Five wrong passwords in a row, each answer numbering the failure.
		for (int n = 1; n <= 5; n++) {
			signIn(r, "bob", "wrong", "密碼錯誤第" + n + "次！");
		}
		// After five failures even the right password gets the frozen answer.
		signIn(r, "bob", "bob123", "帳號已凍結！");
		// Freezing clears both stored values and the received messages.
		assertEquals("/", prefs().getString("com", "?") + "/" + prefs().getString("friend", "?"));
		assertTrue(new DbControll(app()).getGCM(null).isEmpty());
		// The password field is emptied and the button enabled again.
		assertEquals("", ((EditText) r.findViewById(R.id.password)).getText().toString());
		assertTrue(r.findViewById(R.id.bt_login).isEnabled());
	}
}
