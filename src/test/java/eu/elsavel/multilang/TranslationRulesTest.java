/*
 * Checks TranslationCollector's static parsing helpers: loadPo on an in-memory .po,
 * loadTranslationFile on a name it does not handle, the locale taken from a path, and a package
 * name with its localisation suffix removed.
 */
package eu.elsavel.multilang;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TranslationRulesTest
{
	@Test
	void loadPoJoinsLinesKeepsSingularAndLeavesOutHeaderAndUntranslated() throws Exception
	{
		String po = "msgid \"\"\nmsgstr \"Project-Id-Version: demo\\n\"\n\n"
			+ "msgid \"Good \"\n\"morning\"\nmsgstr \"\"\n\"Guten \"\n\"Morgen\"\n\n"
			+ "msgid \"Untranslated\"\nmsgstr \"\"\n\n"
			+ "msgid \"One file\"\nmsgid_plural \"%d files\"\nmsgstr[0] \"Eine Datei\"\nmsgstr[1] \"%d Dateien\"\n\n"
			+ "msgid \"Bye\"\nmsgstr \"Tschuess\"";
		// Continued msgid and msgstr lines are joined, a plural entry keeps only msgstr[0], and
		// the header and the empty msgstr are left out.
		assertEquals(Map.of("Good morning", "Guten Morgen", "One file", "Eine Datei", "Bye", "Tschuess"), TranslationCollector.loadPo(new ByteArrayInputStream(po.getBytes(StandardCharsets.UTF_8))));
		assertNull(TranslationCollector.loadTranslationFile("notes.txt"));
	}
	
	@Test
	void localeAndRootPackage()
	{
		// The locale comes lower-cased, from the directory above LC_MESSAGES or from the file
		// name.
		assertEquals("pt_br", TranslationCollector.determineFileLocale("/usr/share/locale/pt_BR/LC_MESSAGES/demo.mo"));
		assertEquals("de", TranslationCollector.determineFileLocale("/usr/share/demo/po/de.po"));
		assertNull(TranslationCollector.determineFileLocale("/usr/share/demo/messages.po"));
		assertEquals("foo", TranslationCollector.getRootPackage("foo-l10n-de"));
		assertEquals("foo", TranslationCollector.getRootPackage("foo-i18n"));
	}
}
