/*
 * Runs TranslationCollector end to end against real files, a child JVM, package downloads and the
 * database. demoCollector writes a .po, compiles it with msgfmt into a .mo, writes
 * translation-lists naming both, then collects them. The CSV and database tests import those files
 * and compare the rows to EXPECTED, read back through readCsv or query. Both readers join a row's
 * columns with '|' in the same order and sort the result, so import order does not matter. Several
 * tests delete or rewrite the files they check first, since the working directory is shared.
 */
package eu.elsavel.multilang;

import eu.elsavel.csv.SillyCSVFormatReader;
import eu.elsavel.multilang.TranslationCollector.DatabaseImportContext;
import eu.elsavel.multilang.TranslationCollector.TranslationCollectorStages;
import eu.elsavel.multithread.MultithreadingTools;
import eu.elsavel.reflect.Mirror;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job; they run in target/test-work, against the MariaDB named by the MYSQL_* variables.
 */
class TranslationCollectorTest
{
	/**
	 * Install path of the German catalogue; on disk it and FR are written below files/.
	 */
	static final String DE = "/usr/share/locale/de/LC_MESSAGES/demo.po";
	static final String FR = "/usr/share/locale/fr/LC_MESSAGES/demo.mo";
	
	/**
	 * The .po was listed under demo-l10n, yet both rows carry package demo; the content keeps the
	 * backslash before each quote as written in the .po.
	 */
	static final List<String> EXPECTED = List.of
	(
		"Hello, world|demo|"+DE+"|de|Grüß dich, \\\"Welt\\\"",
		"Hello, world|demo|"+FR+"|fr|Grüß dich, \\\"Welt\\\""
	);
	
	/**
	 * Joins each translation to its English text, package, file and language, in the column order
	 * readCsv uses.
	 */
	static final String JOINED = "SELECT e.translation, p.package_name, f.file, l.language, t.content FROM translation t"
		+ " JOIN english e ON e.id = t.en_translation_id JOIN package p ON p.id = t.package_id"
		+ " JOIN file f ON f.id = t.file_id JOIN language l ON l.id = t.lang_id";
	
	/**
	 * A .po of package demo-l10n, the same as a .mo of package demo, and translation-lists naming both.
	 */
	static TranslationCollector demoCollector() throws Exception
	{
		new File("files"+DE).getParentFile().mkdirs();
		new File("files"+FR).getParentFile().mkdirs();
		// A header entry with an empty msgid declares UTF-8, then one translated entry follows.
		Files.writeString(Path.of("files"+DE), "msgid \"\"\nmsgstr \"Content-Type: text/plain; charset=UTF-8\\n\"\n\nmsgid \"Hello, world\"\nmsgstr \"Grüß dich, \\\"Welt\\\"\"\n");
		// msgfmt must be on the PATH; it compiles the same catalogue into the .mo.
		assertEquals(0, new ProcessBuilder("msgfmt", "-o", "files"+FR, "files"+DE).inheritIO().start().waitFor());
		Files.writeString(Path.of("translation-lists"), "demo-l10n: "+DE+"\ndemo: "+FR+"\n");
		
		TranslationCollector tc = new TranslationCollector();
		tc.collectTranslationFiles();
		return tc;
	}
	
	static List<String> readCsv() throws Exception
	{
		// Quote character, separator and charset are passed explicitly; readHeaders takes the
		// column names before any row is read.
		SillyCSVFormatReader csv = new SillyCSVFormatReader(new File("translations.csv").toURI().toURL(), '"', ',', StandardCharsets.UTF_8, Mirror.emptyStringArray);
		csv.init();
		csv.readHeaders();
		
		List<String> ret = new ArrayList<>();
		for(Map<String, String> r;null != (r = csv.getRow());)
		{
			ret.add(String.join("|", r.get("english"), r.get("package"), r.get("file"), r.get("language"), r.get("content")));
		}
		Collections.sort(ret);
		return ret;
	}
	
	static List<String> query(String sql) throws Exception
	{
		List<String> ret = new ArrayList<>();
		try(Connection conn = TranslationCollector.openDatabase().getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql))
		{
			while(rs.next())
			{
				List<String> row = new ArrayList<>();
				for(int i=1;i<=rs.getMetaData().getColumnCount();i++)
				{
					row.add(rs.getString(i));
				}
				ret.add(String.join("|", row));
			}
		}
		Collections.sort(ret);
		return ret;
	}
	
	static int start(String... args) throws Exception
	{
		// Runs the class's main in a new JVM on this JVM's own class path.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"), TranslationCollector.class.getName()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		//a system whose default charset is not UTF-8
		pb.environment().put("LC_ALL", "C");
		// Standard error is merged into start.txt, which startRunsTheStagesNamed reads back.
		return pb.redirectErrorStream(true).redirectOutput(new File("start.txt")).start().waitFor();
	}
	
	@Test
	void startRunsTheStagesNamed() throws Exception
	{
		// With no arguments the exit status must be 10 and the output must name every stage.
		assertEquals(10, start());
		for(TranslationCollectorStages s:TranslationCollectorStages.values())
		{
			assertTrue(Files.readString(Path.of("start.txt")).contains(s.name()), s.name());
		}
		
		demoCollector();
		// Removed first so readCsv sees only what this run wrote.
		new File("translations.csv").delete();
		assertEquals(0, start("-c", "2", "import_translations_csv"));
		assertEquals(EXPECTED, readCsv());
	}
	
	@Test
	void searchFindsTheTranslationsOfHello() throws Exception
	{
		new File("translation-lists").delete();
		TranslationCollector tc = new TranslationCollector();
		tc.searchPackages();
		tc.collectTranslationFiles();
		// The hello package must list its German .mo among its files.
		assertTrue(tc.debPackages.get("hello").files.values().contains("/usr/share/locale/de/LC_MESSAGES/hello.mo"));
	}
	
	@Test
	void downloadAndUnpackHello() throws Exception
	{
		File debs = new File("debs");
		File mo = new File("files/usr/share/locale/de/LC_MESSAGES/hello.mo");
		debs.mkdirs();
		// debs/ and the .mo are cleared so the assertions below reflect only this run.
		for(File f:debs.listFiles())
		{
			f.delete();
		}
		mo.delete();
		Files.writeString(Path.of("translation-lists"), "hello: /usr/share/locale/de/LC_MESSAGES/hello.mo\n");
		
		TranslationCollector tc = new TranslationCollector();
		tc.collectTranslationFiles();
		tc.downloadDebFiles(2);
		String[] got = debs.list();
		assertEquals(1, got.length);
		assertTrue(got[0].startsWith("hello_"), got[0]);
		
		tc.unpackFiles(2);
		assertTrue(mo.isFile());
		
		//a package already in debs/ is not fetched again
		assertTrue(new File(debs, got[0]).renameTo(new File(debs, "hello_0_all.deb")));
		tc.downloadDebFiles(2);
		assertArrayEquals(new String[]{"hello_0_all.deb"}, debs.list());
	}
	
	@Test
	void importIntoCsv() throws Exception
	{
		demoCollector().importTransaltionsToCsv(2);
		assertEquals(EXPECTED, readCsv());
	}
	
	@Test
	void importIntoDatabaseTwice() throws Exception
	{
		TranslationCollector tc = demoCollector();
		tc.importTranslationsDatabase(2, true);
		// A second import must still leave exactly the two expected rows.
		tc.importTranslationsDatabase(2, true);
		assertEquals(EXPECTED, query(JOINED));
		
		//threads storing the same English text share its one row
		DatabaseImportContext ctx = DatabaseImportContext.create(tc, TranslationCollector.openDatabase());
		List<Integer> texts = new ArrayList<>();
		for(int i=0;i<400;i++)
		{
			// i/8 for i from 0 to 399 gives 50 texts, Same 0 to Same 49, each stored 8 times; with
			// Hello, world that makes 51 rows, all distinct.
			texts.add(i/8);
		}
		MultithreadingTools.processAllConcurrently(8, texts, (Object n) ->
		{
			ctx.importTranslationToDb("Same "+n, "demo", DE, "de", "x");
			return null;
		});
		assertEquals(List.of("51|51"), query("SELECT COUNT(*), COUNT(DISTINCT translation) FROM english"));
	}
	
	@Test
	void csvToDb() throws Exception
	{
		demoCollector();
		TranslationCollector.openAndInitDatabase(true);
		// The blank line must yield no row, since only one row is expected.
		Files.writeString(Path.of("translations.csv"), "english,package,file,language,content\n\nHello,demo,"+FR+",fr,Bonjour\n");
		
		TranslationCollector.csvToDb();
		// Polls up to 100 times at 100 ms, about 10 s, so rows that arrive after csvToDb returns
		// are still seen.
		for(int i=0;i<100 && query(JOINED).isEmpty();i++)
		{
			Thread.sleep(100);
		}
		assertEquals(List.of("Hello|demo|"+FR+"|fr|Bonjour"), query(JOINED));
	}
	
	@Test
	void englishOf500CharactersIsNotStored() throws Exception
	{
		DatabaseImportContext ctx = DatabaseImportContext.create(demoCollector(), TranslationCollector.openAndInitDatabase(true));
		ctx.importTranslationToDb("x".repeat(499), "demo", DE, "de", "short");
		// Only the 499-character text is kept, so the content query returns short alone.
		ctx.importTranslationToDb("x".repeat(500), "demo", DE, "de", "long");
		assertEquals(List.of("short"), query("SELECT content FROM translation"));
	}
}
