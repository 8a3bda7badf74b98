package com.obbelix.me;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import mecloud.MeCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the stub server of stubs/ and points MeCloud at it, in synchronous mode unless a test says otherwise. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected MeCloudServer server;

	@Before
	public void startServer() throws IOException {
		server = new MeCloudServer(0);
		MeCloud.initialize(RuntimeEnvironment.getApplication(), "appId", "appKey");
		MeCloud.setRestUrl("http://127.0.0.1:" + server.getPort() + "/");
		MeCloud.async = false;
	}

	@After
	public void stopServer() {
		server.stop();
		MeCloud.async = true;
	}

	/** Records what the library answered, for every callback type. */
	static class Answer implements SaveCallback, SignUpCallback, LoginCallback, GetCallback, FindCallback {
		int calls;
		Object value;
		MeException error;

		public void onSuccess(MeObject object) { answer(object, null); }
		public void onSuccess(MeUser user) { answer(user, null); }
		public void onFailure(MeException e) { answer(null, e); }
		public void done(MeObject object, MeException e) { answer(object, e); }
		public void done(List<MeObject> objects, MeException e) { answer(objects, e); }

		private void answer(Object v, MeException e) {
			calls++;
			value = v;
			error = e;
		}

		/** Waits until an asynchronous callback came. */
		Answer await() throws InterruptedException {
			idleUntil(() -> calls > 0);
			return this;
		}
	}

	/** Idles the main looper, where asynchronous callbacks come, until done or about ten seconds passed. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	static MeObject saved(MeObject object) {
		Answer answer = new Answer();
		object.saveInBackground(answer);
		if (answer.error != null)
			throw new AssertionError("save failed: " + answer.error.getCode());
		return object;
	}

	static Answer get(String className, String objectId) {
		Answer answer = new Answer();
		new MeQuery(className).getInBackground(objectId, answer);
		return answer;
	}

}
