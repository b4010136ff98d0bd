/*
 * Parses one sample document holding every plist value type, checks typed lookups through dotted
 * keys, then serialises the root, parses that text again and compares the two serialisations. A
 * second test holds one parse mid-stream on its own thread while another thread parses, then
 * checks that both trees came out whole.
 */
package com.cynovik.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListData;
import com.cynovik.plist.util.PListDate;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListReal;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;
import com.cynovik.treasurehunt.TreasureHuntApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plist text to objects, dotted-key lookups, and back to plist text. */
@RunWith(RobolectricTestRunner.class)
public class PListHandlerTest {
	/**
	 * Covers escaped entities, dates in two formats, data wrapped in whitespace, a nested
	 * dictionary and an array mixing a dictionary with a string.
	 */
	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ "<key>title</key><string>Old Town</string><key>note</key><string>Salt &amp; pepper &lt;3</string>\n"
			+ "<key>game</key><dict><key>id</key><integer>7</integer><key>radius</key><real>12.5</real>"
			+ "<key>start</key><date>Sat, 01 Jan 2011 12:00:00 GMT</date><key>end</key><date>2011-01-01T13:00:00Z</date></dict>\n"
			+ "<key>is_test</key><true/><key>hidden</key><false/>\n"
			+ "<key>blob</key><data>\n SGVsbG8=\n</data>\n"
			+ "<key>teams</key><array><dict><key>name</key><string>Red</string></dict><string>x</string></array>\n"
			+ "</dict></plist>";

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void parsesLooksUpAndWritesBack() throws Exception {
		PListDict root = (PListDict) TreasureHuntApp.getPListFromInputStream(stream(PLIST)).getRootElement();

		assertEquals("Old Town", root.getConfiguration("title").getValue());
		// A dotted key descends through nested dictionaries, here game then id.
		assertEquals(Integer.valueOf(7), root.getConfigurationInteger("game.id").getValue());
		assertEquals(12.5f, root.<PListReal>getConfigurationObject("game.radius").getValue(), 0f);
		assertEquals(1293883200000L, root.<PListDate>getConfigurationObject("game.start").getValue().getTime());
		assertEquals(1293886800000L, root.<PListDate>getConfigurationObject("game.end").getValue().getTime());
		// A missing leaf under an existing dictionary gives null, not an exception.
		assertNull(root.getConfiguration("game.missing"));
		assertTrue(root.getConfigurationObject("is_test") instanceof True);
		assertTrue(root.getConfigurationObject("hidden") instanceof False);
		// The data element is compared as decoded text, so the whitespace around its content must
		// not end up in the value.
		assertEquals("Hello", root.<PListData>getConfigurationObject("blob").getValue());
		PListArray teams = root.getConfigurationArray("teams");
		assertEquals(2, teams.size());
		assertEquals("Red", ((PListDict) teams.get(0)).getConfiguration("name").getValue());
		assertEquals("x", ((PListString) teams.get(1)).getValue());

		String text = root.getPListString();
		// The root's text has no plist wrapper, so one is added before parsing it again directly
		// through PListHandler.
		PList again = PListHandler.getPListFromInputStream(stream("<plist version=\"1.0\">" + text + "</plist>"));
		// Equal text after a second pass shows that serialisation and parsing agree, including
		// re-escaped ampersands and angle brackets in the note.
		assertEquals(text, again.getRootElement().getPListString());
		assertEquals("Salt & pepper <3", ((PListDict) again.getRootElement()).getConfiguration("note").getValue());
	}

	/** The hunt's threads parse replies at once: a parse held mid-document must not break another. */
	@Test
	public void parsesOnTwoThreadsAtOnce() throws Exception {
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The prefix is read freely; the first read of the remainder signals reading and then
		// blocks until release.
		InputStream held = new SequenceInputStream(stream("<plist version=\"1.0\"><dict><key>a</key>"), new InputStream() {
			private final InputStream rest = stream("<string>first</string></dict></plist>");

			@Override
			public int read() throws IOException {
				reading.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return rest.read();
			}
		});
		PList[] trees = new PList[2];
		Thread first = new Thread(() -> trees[0] = parse(held));
		first.start();
		// From here the first parse is stuck inside the document.
		reading.await();
		Thread second = new Thread(() -> trees[1] = parse(stream(PLIST)));
		second.start();
		// Spins until the second parse either finishes or blocks on a monitor, so both the
		// shared-lock case and the independent case end the loop before release.
		while (second.isAlive() && second.getState() != Thread.State.BLOCKED) {
			Thread.yield();
		}
		release.countDown();
		first.join();
		second.join();
		// Each tree must hold its own document's content, not a mix.
		assertEquals("first", ((PListDict) trees[0].getRootElement()).getConfiguration("a").getValue());
		assertEquals("Old Town", ((PListDict) trees[1].getRootElement()).getConfiguration("title").getValue());
	}

	/**
	 * Checked exceptions are wrapped so the parse fits in a thread lambda.
	 */
	private static PList parse(InputStream in) {
		try {
			return TreasureHuntApp.getPListFromInputStream(in);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
