/*
 * Checks saving, reading, updating, deleting, querying and parceling MeObject against the
 * in-process server that ServerTest starts before each test. Most tests keep the synchronous mode
 * that setup turns on, so an Answer is already filled when the call returns. The one test that
 * sets MeCloud.async to true waits with Answer.await instead.
 */
package com.obbelix.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MeObjectTest extends ServerTest {

	@Test
	public void saveAndGetInAsyncMode() throws InterruptedException {
		// Set after setup turned async off, so callbacks come later on the main looper and each
		// Answer must be awaited before it is read.
		MeCloud.async = true;
		MeObject score = new MeObject("Score");
		score.put("name", "ann");
		score.put("score", 5);
		Answer saved = new Answer();
		score.saveInBackground(saved);
		assertSame(score, saved.await().value);
		assertNotNull(score.getObjectId());

		MeObject read = (MeObject) get("Score", score.getObjectId()).await().value;
		assertEquals(score.getObjectId(), read.getObjectId());
		assertEquals("ann", read.getString("name"));
		assertEquals(5, read.getIntValue("score"));

		// An id that was never saved must give no object and code 101.
		Answer unknown = get("Score", "unknown").await();
		assertNull(unknown.value);
		assertEquals(101, unknown.error.getCode());
	}

	@Test
	public void updateSetsAndIncreases() {
		MeObject score = new MeObject("Score");
		score.put("score", 5);
		saved(score);
		score.put("name", "bob");
		// After this save the stored score should be 5 + 2 = 7.
		score.increase("score", 2);
		saved(score);
		// This object knows only the class and id, so the expected 10 (7 + 3) holds only if the
		// increase is added to the stored score, not to a local value.
		MeObject same = MeObject.createWithoutData("Score", score.getObjectId());
		same.increase("score", 3);
		saved(same);

		MeObject read = (MeObject) get("Score", score.getObjectId()).value;
		assertEquals("bob", read.getString("name"));
		assertEquals(10, read.getIntValue("score"));
	}

	@Test
	public void relatedObjectIsSavedAndReadBack() {
		MeObject player = new MeObject("Player");
		player.put("name", "cid");
		MeObject score = new MeObject("Score");
		score.put("player", player);
		// Only the score is saved; the player is expected to get its own id through it.
		saved(score);
		String playerId = score.getMeObject("player").getObjectId();
		assertNotNull(playerId);

		MeObject read = (MeObject) get("Score", score.getObjectId()).value;
		assertEquals(playerId, read.getMeObject("player").getObjectId());
		assertEquals("cid", read.getMeObject("player").getString("name"));
		assertEquals("cid", ((MeObject) get("Player", playerId).value).getString("name"));
	}

	@Test
	public void deleteRemovesObject() throws InterruptedException {
		MeObject score = saved(new MeObject("Score"));
		MeCloud.delete(MeCloud.getClassUrl() + "Score/" + score.getObjectId());
		// Retries get, up to 1000 rounds of 10 ms, until it reports an error, so the check does
		// not need the delete to be done when delete returns.
		idleUntil(() -> get("Score", score.getObjectId()).error != null);
		Answer read = get("Score", score.getObjectId());
		assertNull(read.value);
		assertEquals(101, read.error.getCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void findFiltersAndSortsNearestFirst() {
		// From (0,0) these lie about 14.14, 1.41 and 7.07 away, so the near query is expected to
		// give the (1,1) shop first and the (5,5) shop second, whatever the save order.
		double[][] places = { { 10, 10 }, { 1, 1 }, { 5, 5 } };
		for (double[] place : places) {
			MeObject shop = new MeObject("Place");
			shop.put("kind", "shop");
			shop.put("loc", Arrays.asList(place[0], place[1]));
			saved(shop);
		}
		MeObject park = new MeObject("Place");
		park.put("kind", "park");
		// The park has no loc, so only the three shops are expected from the query near (0,0).
		saved(park);

		MeQuery parks = new MeQuery("Place");
		parks.whereEqualTo("kind", "park");
		Answer found = new Answer();
		parks.findInBackground(found);
		List<MeObject> parkList = (List<MeObject>) found.value;
		assertEquals(1, parkList.size());
		assertEquals(park.getObjectId(), parkList.get(0).getObjectId());

		MeQuery near = new MeQuery("Place");
		near.whereNear("loc", 0, 0);
		near.findInBackground(found);
		List<MeObject> nearest = (List<MeObject>) found.value;
		assertEquals(3, nearest.size());
		assertEquals(1.0, nearest.get(0).getJSONArray("loc").getDoubleValue(0), 0);
		assertEquals(5.0, nearest.get(1).getJSONArray("loc").getDoubleValue(0), 0);
	}

	@Test
	public void parcelKeepsClassIdFieldsAndRelatedObjects() {
		MeObject score = new MeObject("Score");
		score.put("name", "dee");
		score.put("player", new MeObject("Player"));
		saved(score);
		Parcel parcel = Parcel.obtain();
		score.writeToParcel(parcel, 0);
		// Rewinds so createFromParcel reads from where writeToParcel began.
		parcel.setDataPosition(0);
		MeObject copy = MeObject.CREATOR.createFromParcel(parcel);
		assertEquals("Score", copy.getClassName());
		assertEquals(score.getObjectId(), copy.getObjectId());
		assertEquals("dee", copy.getString("name"));
		assertEquals(score.getMeObject("player").getObjectId(), copy.getMeObject("player").getObjectId());
		assertTrue(copy.dirty.isEmpty());
	}

	@Test
	public void timesAreReadAndWrittenInMicroseconds() throws ParseException {
		// Six fraction digits are given, but a Date holds only milliseconds, so .500000 must read
		// as 500 ms, while toString is expected to print all six digits back.
		MeObject score = new MeObject("Score", JSONObject.parseObject("{\"createAt\":\"2026-12-16 10:00:00.500000\"}"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-12-16 10:00:00.500"), score.getDate("createAt"));
		assertTrue(score.toString(), score.toString().contains("10:00:00.500000"));
	}

	@Test
	public void serverDownFailsWithConnectionError() {
		server.stop();
		Answer answer = new Answer();
		new MeObject("Score").saveInBackground(answer);
		// With async off the failure is recorded already; assertSame wants the one shared
		// CONNECTION_SERVER_ERR instance for save, get and find alike.
		assertSame(MeException.CONNECTION_SERVER_ERR, answer.error);
		assertSame(MeException.CONNECTION_SERVER_ERR, get("Score", "id").error);
		Answer found = new Answer();
		new MeQuery("Score").findInBackground(found);
		assertSame(MeException.CONNECTION_SERVER_ERR, found.error);
	}

	@Test
	public void deviceIdIsStableUpperCaseHex() {
		String id = MeCloud.deviceId();
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		assertEquals(id, MeCloud.deviceId());
	}

}
