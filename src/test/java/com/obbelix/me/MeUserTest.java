/*
 * Checks sign-up, login, password-free login, password change and logout of MeUser against the
 * in-process server that ServerTest starts, in synchronous mode except where a test sets
 * MeCloud.async. A taken name is expected to fail with code 202 and a wrong password with 203.
 */
package com.obbelix.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeUserTest extends ServerTest {

	/**
	 * Signs up a new MeUser and returns its Answer, already filled when async is off.
	 */
	private static Answer signUp(String username, String password) {
		MeUser user = new MeUser();
		user.put("username", username);
		user.put("password", password);
		Answer answer = new Answer();
		user.signUp(answer);
		return answer;
	}

	private static Answer login(String username, String password) {
		Answer answer = new Answer();
		MeUser.login(username, password, answer);
		return answer;
	}

	@Test
	public void signUpSavesUserLocallyAndRejectsTakenName() {
		MeUser user = (MeUser) signUp("eve", "secret").value;
		assertNotNull(user.getObjectId());
		// Sign-up is expected to leave this user as the current one.
		MeUser current = user.getCurrentUser();
		assertEquals(user.getObjectId(), current.getObjectId());
		assertEquals("eve", current.getString("username"));

		assertEquals(202, signUp("eve", "other").error.getCode());
	}

	@Test
	public void loginAnswersUserOnceAndRejectsWrongPassword() {
		String id = ((MeUser) signUp("fay", "secret").value).getObjectId();
		assertEquals(id, ((MeUser) login("fay", "secret").value).getObjectId());
		assertEquals(203, login("fay", "wrong").error.getCode());

		MeUser user = new MeUser();
		user.put("username", "fay");
		user.put("password", "secret");
		Answer answer = new Answer();
		user.login(answer);
		assertSame(user, answer.value);
		assertEquals(id, user.getObjectId());

		// A missing username must give the shared USERNAME_MISSING_ERR through exactly one
		// callback, both from the static login and from an empty MeUser.
		Answer missing = login(null, "secret");
		assertSame(MeException.USERNAME_MISSING_ERR, missing.error);
		assertEquals(1, missing.calls);
		missing = new Answer();
		new MeUser().login(missing);
		assertSame(MeException.USERNAME_MISSING_ERR, missing.error);
		assertEquals(1, missing.calls);
	}

	@Test
	public void loginWithoutPwdFindsOrCreatesUser() throws InterruptedException {
		MeCloud.async = true;
		Answer first = new Answer();
		new MeUser().loginWithoutPwd("gus", first);
		String id = ((MeUser) first.await().value).getObjectId();
		assertNotNull(id);
		Answer second = new Answer();
		// The same name a second time must give back the first user's id rather than create a new
		// user.
		new MeUser().loginWithoutPwd("gus", second);
		assertEquals(id, ((MeUser) second.await().value).getObjectId());
	}

	@Test
	public void modPwdChangesPassword() {
		signUp("hal", "old");
		MeUser user = (MeUser) login("hal", "old").value;
		user.put("password", "new");
		// Afterwards only the new password is expected to log in.
		user.modPwd();
		assertNotNull(login("hal", "new").value);
		assertEquals(203, login("hal", "old").error.getCode());
	}

	@Test
	public void logoutRemovesLocalUser() {
		MeUser user = (MeUser) signUp("ida", "secret").value;
		user.logout();
		assertNull(user.getCurrentUser());
		// Logout is expected to clear the object's own fields too.
		assertTrue(user.isEmpty());
	}

}
