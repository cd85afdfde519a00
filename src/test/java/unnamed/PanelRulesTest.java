/*
 * Checks the rules that the remote panel relies on. It covers wildcard patterns with *, ?, ranges
 * and negated sets. It checks the entry comparator's ordering by column, with folders first and
 * the name as a tie-breaker. It also checks the log tags built from a panel's side and tab. The
 * tag test installs a container into the shared SiteRegistry singleton and clears it in finally,
 * so other tests do not inherit it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.swing.JPanel;

import org.junit.Test;

import crossftp.ui.MainContainer;

/**
 * The rules that the remote panel's jobs rest on: wildcards, the comparator and the log tags.
 */
public class PanelRulesTest {

	/**
	 * Builds an entry directly under the root and sets its name explicitly, since the comparator
	 * falls back to names.
	 */
	private static FtpFile entry(String name, boolean dir, long size, Date date) {
		FtpFile f = FtpFile.create((short) (dir ? FtpFile.DIRECTORY : FtpFile.FILE), null, "/" + name, size, date);
		f.setName(name);
		return f;
	}

	@Test
	public void wildcards() {
		assertTrue(new WildcardMatcher("*").matches("anything"));
		assertTrue(new WildcardMatcher("a?c").matches("abc"));
		assertFalse(new WildcardMatcher("a?c").matches("ac"));
		assertTrue(new WildcardMatcher("[a-c]x").matches("bx"));
		assertFalse(new WildcardMatcher("[a-c]x").matches("dx"));
		assertTrue(new WildcardMatcher("[^x]*").matches("yes"));
		assertFalse(new WildcardMatcher("[^x]*").matches("xno"));
	}

	@Test
	public void comparatorKeepsFoldersFirstAndFallsBackToTheName() {
		// Column 1 sorts by size; true means ascending.
		FileEntryComparator bySize = new FileEntryComparator(1, true);
		FtpFile dir = entry("zdir", true, 0, null);
		FtpFile a = entry("a", false, 10, new Date(2000));
		FtpFile b = entry("b", false, 10, new Date(1000));
		// A folder sorts before a file even though its size is 0 against 10 and its name "zdir"
		// comes after "a".
		assertTrue(bySize.compare(dir, a) < 0);
		// Equal sizes fall back to the name, so a comes before b even though a's date is later.
		assertTrue(bySize.compare(a, b) < 0);
		// Descending by size: 5 against 10 gives a positive result.
		assertTrue(new FileEntryComparator(1, false).compare(entry("c", false, 5, null), a) > 0);
		// Column 3 compares dates: 1000 is before 2000.
		assertTrue(new FileEntryComparator(3, true).compare(b, a) < 0);
		// A null date sorts first when ascending and last when descending, checked in both
		// argument orders.
		assertTrue(new FileEntryComparator(3, true).compare(entry("n", false, 1, null), a) < 0);
		assertTrue(new FileEntryComparator(3, false).compare(entry("n", false, 1, null), a) > 0);
		assertTrue(new FileEntryComparator(3, false).compare(a, entry("n", false, 1, null)) < 0);
	}

	@Test
	public void logLinesAreTaggedWithSideAndTab() {
		SiteRegistry registry = SiteRegistry.getInstance();
		MainContainer container = new MainContainer(new JPanel(), new JPanel());
		SourceTab one = new SourceTab(false);
		SourceTab two = new SourceTab(false);
		container.addTab(false, "one", one);
		container.addTab(false, "two", two);
		registry.mainContainer = container;
		try {
			// The second tab added is tagged with the number 2.
			assertEquals("[R2]", TextPaneLogger.panelTagFor(two));
			assertEquals("[L]", TextPaneLogger.buildPanelTag(1, null));
			// A null panel gives an empty tag, so such lines carry no prefix.
			assertEquals("", TextPaneLogger.panelTagFor(null));
		} finally {
			registry.mainContainer = null;
		}
	}
}
