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
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23: plist text to objects, dotted-key lookups, and back to plist text. */
@RunWith(RobolectricTestRunner.class)
public class PListHandlerTest {
	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ "<key>title</key><string>Old Town</string>\n"
			+ "<key>game</key><dict><key>id</key><integer>7</integer><key>radius</key><real>12.5</real>"
			+ "<key>start</key><date>Sat, 01 Jan 2011 12:00:00 GMT</date></dict>\n"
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
		assertEquals(Integer.valueOf(7), root.getConfigurationInteger("game.id").getValue());
		assertEquals(12.5f, root.<PListReal>getConfigurationObject("game.radius").getValue(), 0f);
		assertEquals(1293883200000L, root.<PListDate>getConfigurationObject("game.start").getValue().getTime());
		assertNull(root.getConfiguration("game.missing"));
		assertTrue(root.getConfigurationObject("is_test") instanceof True);
		assertTrue(root.getConfigurationObject("hidden") instanceof False);
		assertEquals("Hello", root.<PListData>getConfigurationObject("blob").getValue());
		PListArray teams = root.getConfigurationArray("teams");
		assertEquals(2, teams.size());
		assertEquals("Red", ((PListDict) teams.get(0)).getConfiguration("name").getValue());
		assertEquals("x", ((PListString) teams.get(1)).getValue());

		String text = root.getPListString();
		PList again = PListHandler.getPListFromInputStream(stream("<plist version=\"1.0\">" + text + "</plist>"));
		assertEquals(text, again.getRootElement().getPListString());
	}
}
