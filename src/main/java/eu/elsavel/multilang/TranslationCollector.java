/*
 * Builds a table of translated interface strings by mining gettext catalogues out of Debian
 * packages. The run moves through fixed stages. First, apt-file lists every .po/.mo path into
 * `translation-lists`, and those paths are grouped by root package into `debPackages`. Next, the
 * .deb files are fetched with apt-get and unpacked into `./files`. Each catalogue is then parsed
 * into msgid/msgstr pairs and published as rows to a CSV file or to MySQL. Every stage after the
 * listing reads the shared `debPackages` map, so `collectTranslationFiles` must run first, and the
 * static `SEARCH_LOCALES` patterns decide both which paths are kept and which language each one
 * belongs to.
 */
package eu.elsavel.multilang;

import eu.elsavel.cli.CliEntry;
import eu.elsavel.collection.CollectionTools;
import eu.elsavel.collection.map.KeyVal;
import eu.elsavel.collection.map.MultiMap;
import eu.elsavel.csv.SillyCSVFormatReader;
import eu.elsavel.csv.SimpleCSVOutput;
import eu.elsavel.database.ConnectionCreator;
import eu.elsavel.database.JDBC;
import eu.elsavel.database.annotations.Indexed;
import eu.elsavel.database.annotations.Length;
import eu.elsavel.database.annotations.Type;
import eu.elsavel.database.impl.UsualDbModel;
import eu.elsavel.database.jdbc.Id;
import eu.elsavel.database.mysql.MysqlIndexTools;
import eu.elsavel.database.mysql.TableIndex;
import eu.elsavel.database.pojodb.Model;
import eu.elsavel.database.pojodb.SqlDatabase;
import eu.elsavel.database.pojodb.dialect.MysqlDialect;
import eu.elsavel.interfaces.simple.getBy.GetBy1;
import eu.elsavel.interfaces.simple.publish.SimplePublish5;
import eu.elsavel.io.IOTools;
import eu.elsavel.log.ElsaVelLoggingFacility;
import eu.elsavel.log.LogLevel;
import eu.elsavel.log.Loggable;
import eu.elsavel.log.Logger;
import eu.elsavel.log.LoggingTools;
import eu.elsavel.multithread.MultithreadingTools;
import eu.elsavel.process.ProcessTools;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.text.StringTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Instances hold only the package map. Parsing, locale matching and database helpers are static,
 * so `main` and `csvToDb` each create one collector and fill it before any import.
 */
public class TranslationCollector
{
	protected static final Logger LOG = ElsaVelLoggingFacility.getLogger(new Loggable("TranslationCollector"));
	
	/**
	 * Used only by `loadTranslationFile` to run the two-second watchdogs for `msgunfmt` processes.
	 * With four threads and an unbounded queue, any watchdog beyond the fourth waits its turn;
	 * once it runs late, its computed sleep is zero or negative and it checks the process at once.
	 * `main` shuts it down before exiting.
	 */
	protected static ThreadPoolExecutor EXEC = new ThreadPoolExecutor(4, 4, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
	
	/**
	 * `CsvRender` reuses one buffer per call, so each worker thread gets its own instance; sharing
	 * one across threads would mix rows being rendered at the same time.
	 */
	protected static final ThreadLocal<CsvRender> CSV_RENDER = new ThreadLocal<CsvRender>()
	{
		@Override
		protected CsvRender initialValue()
		{
			return new CsvRender();
		}
	};
	
	public static final CliEntry<Integer> CONCURRENCY = CliEntry.createFirstArgParserEntry((arg) -> Integer.parseInt(arg), "Number of worker threads when doing parallel operation", new String[] {"c", "-concurrency"});
	
	/**
	 * Space-separated locale names, most of them language_REGION. A few, such as `C` and `eo`,
	 * have no region part.
	 */
	protected static final String LOCALES = "aa_DJ aa_ER aa_ET af_ZA ak_GH am_ET an_ES anp_IN ar_AE ar_BH ar_DZ ar_EG ar_IN ar_IQ ar_JO "
			+ "ar_KW ar_LB ar_LY ar_MA ar_OM ar_QA ar_SA ar_SD ar_SS ar_SY ar_TN ar_YE as_IN ast_ES ayc_PE az_AZ be_BY bem_ZM ber_DZ ber_MA bg_BG bhb_IN bho_IN bn_BD bn_IN bo_CN "
			+ "bo_IN br_FR brx_IN bs_BA byn_ER C ca_AD ca_ES ca_FR ca_IT ce_RU chr_US cmn_TW crh_UA cv_RU cy_GB csb_PL cs_CZ da_DK de_AT de_BE de_CH de_DE de_IT de_LI de_LU "
			+ "doi_IN dv_MV dz_BT el_CY el_GR en_AG en_AU en_BW en_CA en_DK en_GB en_HK en_IE en_IL en_IN en_NG en_NZ en_PH en_SG en_US en_ZA en_ZM en_ZW eo es_AR es_BO es_CL "
			+ "es_CO es_CR es_CU es_DO es_EC es_ES es_GT es_HN es_MX es_NI es_PA es_PE es_PR es_PY es_SV es_US es_UY es_VE et_EE eu_ES eu_FR fa_IR ff_SN fi_FI fil_PH fo_FO "
			+ "fr_BE fr_CA fr_CH fr_FR fr_LU fur_IT fy_DE fy_NL ga_IE gd_GB gez_ER gez_ET gl_ES gu_IN gv_GB hak_TW ha_NG he_IL hi_IN hne_IN hr_HR hsb_DE ht_HT hu_HU hy_AM "
			+ "ia_FR id_ID ig_NG ik_CA is_IS it_CH it_IT iu_CA ja_JP ka_GE kk_KZ kl_GL km_KH kn_IN kok_IN ko_KR ks_IN ku_TR kw_GB ky_KG lb_LU lg_UG li_BE lij_IT li_NL ln_CD lo_LA "
			+ "lt_LT lv_LV lzh_TW mag_IN mai_IN mg_MG mhr_RU mi_NZ mk_MK ml_IN mni_IN mn_MN mr_IN ms_MY mt_MT my_MM nan_TW nb_NO nds_DE nds_NL ne_NP nhn_MX niu_NU niu_NZ nl_AW nl_BE nl_NL nn_NO "
			+ "nr_ZA nso_ZA oc_FR om_ET om_KE or_IN os_RU pa_IN pap_AW pap_CW pa_PK pl_PL ps_AF pt_BR pt_PT quz_PE raj_IN ro_RO ru_RU ru_UA rw_RW sa_IN sat_IN sc_IT sd_IN se_NO sgs_LT "
			+ "shs_CA sid_ET si_LK sk_SK sl_SI so_DJ so_ET so_KE so_SO sq_AL sq_MK sr_ME sr_RS ss_ZA st_ZA sv_FI sv_SE sw_KE sw_TZ szl_PL ta_IN ta_LK tcy_IN te_IN tg_TJ the_NP "
			+ "th_TH ti_ER ti_ET tig_ER tk_TM tl_PH tn_ZA tr_CY tr_TR ts_ZA tt_RU ug_CN uk_UA unm_US ur_IN ur_PK uz_UZ ve_ZA vi_VN wa_BE wae_CH wal_ET wo_SN xh_ZA yi_US yo_NG "
			+ "yue_HK zh_CN zh_HK zh_SG zh_TW zu_ZA";
	
	/**
	 * Maps a case-insensitive path pattern to the lowercase locale it detects. Because this is a
	 * HashSet, iteration order is unspecified: when a path matches more than one pattern, the
	 * locale returned by `determineFileLocale` depends on that order.
	 */
	protected static Set<Map.Entry<Pattern, String>> SEARCH_LOCALES = new HashSet<>();
	static
	{
		List<String> locales = new ArrayList<>();
		
		// First pass adds each full locale in lowercase, skipping repeats, so `de_DE` becomes
		// `de_de`.
		for(String l:LOCALES.split(" "))
		{
			l = l.toLowerCase();
			if(!locales.contains(l))
			{
				locales.add(l);
			}
		}
		
		// Second pass adds the bare language code before the underscore, so `de_AT`, `de_CH` and
		// `de_DE` all contribute a single `de`. Entries without an underscore were already added
		// in full by the first pass.
		for(String l:LOCALES.split(" "))
		{
			l = StringTools.getSubstringBeforeFirstString(l, "_", null);
			if(null != l)
			{
				l = l.toLowerCase();
				if(!locales.contains(l))
				{
					locales.add(l);
				}
			}
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(String l:locales)
		{
			// Builds one alternation per locale: a path directory equal to the locale, or a file
			// ending in `<non-alphanumeric>locale.po|mo`. For `de` this gives
			// `((/de/)|([^0-9a-zA-Z]de\.(po|mo)$))`, which matches both
			// `/usr/share/locale/de/LC_MESSAGES/x.mo` and `/usr/share/x/po/app-de.po`.
			sb.setLength(0);
			sb.append("(");
			sb.append("(/"+l+"/)");
			sb.append("|");
			sb.append("([^0-9a-zA-Z]"+l+"\\.(po|mo)$)");
			sb.append(")");
			
			SEARCH_LOCALES.add(new KeyVal<Pattern, String>(Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE), l));
		}
	}
	
	/**
	 * Keyed by root package name (the `-l10n`/`-i18n` suffix is cut off), so a program and its
	 * language packs share one entry.
	 */
	protected Map<String, DebPackage> debPackages = new HashMap<>();
	
	/**
	 * Trims the text and drops one pair of surrounding double quotes. Escape sequences inside are
	 * left as they are, so `"a\"b"` becomes `a\"b`.
	 */
	protected static String extract(String txt)
	{
		txt = txt.trim();
		if(txt.startsWith("\"") && txt.endsWith("\""))
		{
			txt = txt.substring(1, txt.length()-1);
		}
		
		return txt;
	}
	
	/**
	 * Line-based gettext reader. A `msgid` line starts a new entry and flushes the previous one.
	 * `msgstr` switches to collecting the translation. Bare quoted lines are appended to whichever
	 * part is open. Entries whose id or translation is empty are dropped, which also skips the
	 * catalogue header (`msgid ""`). Later duplicates overwrite earlier ones.
	 */
	public static Map<String, String> loadPo(InputStream is) throws Exception
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		
		String line = null;
		boolean sMsgId = false;
		boolean sMsgStr = false;
		
		StringBuilder msgId = new StringBuilder();
		StringBuilder msgStr = new StringBuilder();
		
		Map<String, String> ret = new HashMap<>();
		
		while(null != (line = br.readLine()))
		{
			// A blank line closes any open part, so lines such as the next entry's `#` comments
			// are not appended to the previous text. No `continue` is needed because a blank line
			// matches none of the checks below.
			if(0 == line.length())
			{
				sMsgId = false;
				sMsgStr = false;
			}
			
			if(line.startsWith("msgid "))
			{
				// Flushes the pending pair before resetting both buffers.
				if(msgId.length() > 0 && msgStr.length() > 0)
				{
					ret.put(msgId.toString(), msgStr.toString());
				}
				
				msgId.setLength(0);
				msgStr.setLength(0);
				
				sMsgId = true;
				msgId.append(extract(StringTools.getSubstringAfterFirstString(line, "msgid ", line)));
				continue;
			}
			
			//of a plural entry, the singular msgid and its msgstr[0] are kept
			if(line.startsWith("msgstr ") || line.startsWith("msgstr[0] "))
			{
				sMsgId = false;
				sMsgStr = true;
				// Takes everything after the first space, so `msgstr[0] "Haus"` yields `Haus` just
				// as `msgstr "Haus"` does.
				msgStr.append(extract(StringTools.getSubstringAfterFirstString(line, " ", line)));
				continue;
			}
			
			// Must stay after the `msgstr[0] ` check, since that line also starts with `msgstr[`.
			// The plural id and any higher plural forms close the open part, so their continuation
			// lines are ignored.
			if(line.startsWith("msgid_plural ") || line.startsWith("msgstr["))
			{
				sMsgId = false;
				sMsgStr = false;
				continue;
			}
			
			if(sMsgId)
			{
				msgId.append(extract(line));
				continue;
			}
			
			if(sMsgStr)
			{
				msgStr.append(extract(line));
			}
		}
		
		//the last entry isn't followed by another msgid
		if(msgId.length() > 0 && msgStr.length() > 0)
		{
			ret.put(msgId.toString(), msgStr.toString());
		}
		
		return ret;
	}
	
	/**
	 * Cuts the name at the first `-l10n`, then at the first `-i18n`. For example,
	 * `libreoffice-l10n-de` gives `libreoffice`.
	 */
	public static String getRootPackage(String name)
	{
		name = StringTools.getSubstringBeforeFirstString(name, "-l10n");
		name = StringTools.getSubstringBeforeFirstString(name, "-i18n");
		
		return name;
	}
	
	/**
	 * Returns the entry for the package's root name, creating and registering it on first sight.
	 * Later calls for `foo-l10n-de` and `foo-l10n-fr` therefore return the same object.
	 */
	protected static DebPackage getOrCreatePackage(Map<String, DebPackage> packages, String packageName)
	{
		String root = getRootPackage(packageName);
		
		DebPackage ret = packages.get(root);
		if(null == ret)
		{
			ret = new DebPackage();
			ret.packageName = root;
			packages.put(root, ret);
		}
		
		return ret;
	}
	
	/**
	 * Extracts the file tree of every .deb in `./debs` into the single shared tree `./files`. The
	 * absolute paths listed by apt-file therefore reappear under `./files`, which is where
	 * `TranslationParseTask` looks for them. A failing package is logged and skipped, and the exit
	 * status of the pipeline is not checked.
	 */
	protected void unpackFiles(int concurrency) throws IOException, InterruptedException
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`", TranslationCollectorStages.unpack_packages.name());
		
		File dir = new File("./debs");
		File files = new File("./files");
		
		files.mkdirs();
		
		MultithreadingTools.processAllConcurrently(
			concurrency,
			CollectionTools.inlineArrayList(dir.list()),
			(String f) ->
			{
				try
				{
					LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Unpack deb file: `%s`", f);
					
					// The file name is passed to the script as `$1` instead of being spliced into
					// the command text, so spaces or quotes in it reach `dpkg` as one argument.
					ProcessBuilder pb = new ProcessBuilder("bash", "-c", "cd ./files; dpkg --fsys-tarfile \"../debs/$1\" | tar x", "bash", f);
					pb.inheritIO();
					
					pb.start().waitFor();
				}
				catch(Exception e)
				{
					LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while extracting debian package `%s` ", f);
				}
				
				return null;
			}
		);
	}
	
	public static Map<String, String> loadTranslationFile(String file) throws Exception
	{
		try
		{
			if(file.endsWith(".po"))
			{
				try(FileInputStream fis = new FileInputStream(file))
				{
					return loadPo(fis);
				}
			}
			
			if(file.endsWith(".mo"))
			{
				ProcessBuilder pb = new ProcessBuilder("msgunfmt", file);
				Process proc = pb.start();
				
				// The watchdog measures its two seconds from process start, not from when the pool
				// runs it. If `msgunfmt` is still alive then, it is killed forcibly, which ends
				// the stream `loadPo` is reading and returns whatever was parsed so far.
				long start = System.currentTimeMillis();
				EXEC.execute(() ->
				{
					
					long sleep = ((start + 2000) - System.currentTimeMillis());
					
					if(sleep > 0)
					{
						try
						{
							Thread.sleep(sleep);
						}
						catch(InterruptedException e)
						{}
					}
					
					if(proc.isAlive())
					{
						proc.destroyForcibly();
					}
				});
				
				return loadPo(proc.getInputStream());
			}
		}
		catch(Exception e)
		{
			LoggingTools.tryLogFormat(LOG, LogLevel.ERROR, "Can't process file: %s", file);
			
			return null;
		}
		
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "File is not useful: %s", file);
		
		return null;
	}
	
	/**
	 * Loads every row of the model's table and keys it by the value `indexer` extracts; when two
	 * rows share a key, the later one wins.
	 */
	public static <T extends Model, K> Map<K, T> getIndexed(SqlDatabase db, Class<T> cls, GetBy1<K, T> indexer) throws Exception
	{
		Map<K, T> ret = new HashMap<>();
		
		List<T> elems = new ArrayList<>();
		db.getAllInstance(cls, elems);
		
		for(T t:elems)
		{
			ret.put(indexer.getBy(t), t);
		}
		
		return ret;
	}
	
	/**
	 * Returns the existing rows keyed by `indexer` and inserts a new row, built by `creator`, for
	 * each key in `keyset` not yet stored. For example, with `de` in the table and keyset {de,
	 * fr}, only `fr` is inserted. An insert failure is logged as fatal and handed to
	 * `Mirror.propagateAnyway`.
	 */
	public static <T extends Model, K> Map<K, T> loadAndCreateKey
	(
		SqlDatabase db,
		Class<T> cls,
		GetBy1<K, T> indexer,
		GetBy1<T, K> creator,
		Collection<K> keyset
	)
		throws Exception
	{
		Map<K, T> ret = getIndexed(db, cls, indexer);
		
		for(K key:keyset)
		{
			if(!ret.containsKey(key))
			{
				try
				{
					T save = creator.getBy(key);
					db.insert(save);
					ret.put(key, save);
				}
				catch(Exception e)
				{
					LoggingTools.tryLogFormat(LOG, LogLevel.FATAL, "Fatal exception while saving model `%s` with key `%s`", cls.getName(), key);
					Mirror.propagateAnyway(e);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Every locale name that `SEARCH_LOCALES` can return gets a `language` row, so each locale
	 * `determineFileLocale` can produce has an id.
	 */
	protected static Map<String, Language> getLanguages(SqlDatabase db) throws Exception
	{
		Set<String> locales = new HashSet<>();
		for(Map.Entry<Pattern, String> l:SEARCH_LOCALES)
		{
			locales.add(l.getValue());
		}
		
		return loadAndCreateKey(db, Language.class, (Language arg) -> arg.language, (String arg) -> new Language(arg), locales);
	}
	
	protected static Map<String, Package> getPackages(SqlDatabase db, Collection<String> packages) throws Exception
	{
		return loadAndCreateKey(db, Package.class, (Package arg) -> arg.package_name, (String arg) -> new Package(arg), packages);
	}
	
	protected static Map<String, SourceFile> getFiles(SqlDatabase db, Collection<String> files) throws Exception
	{
		return loadAndCreateKey(db, SourceFile.class, (SourceFile arg) -> arg.file, (String arg) -> new SourceFile(arg), files);
	}
	
	/**
	 * Writes a header row, then one row per published translation. Each row is fully rendered into
	 * a string first, so it reaches the shared stream in a single `print` call from whichever
	 * worker produced it.
	 */
	protected void importTransaltionsToCsv(int concurrency) throws Exception
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "executing step `%s`", TranslationCollectorStages.import_translations_csv.name());
		
		try(PrintStream ps = new PrintStream("translations.csv", "UTF-8"))
		{
			ps.println(CSV_RENDER.get().writeCsv("english","package","file","language","content"));
			importTransaltionsInto(concurrency, (String en, String pack, String file, String lang, String tr) ->
			{
				try
				{
					ps.print(CSV_RENDER.get().writeCsv(en, pack, file, lang, tr));
				}
				catch(IOException e)
				{
					LoggingTools.tryLogFormatException(LOG, LogLevel.WARNING, e, "Exception while writing record to CSV file: en: `%s`, pack: `%s`, file: `%s`, lang: `%s`, content: `%s` ", en, pack, file, lang, tr);
				}
			});
			
			ps.flush();
		}
	}
	
	/**
	 * Returns the locale of the first pattern that finds a match anywhere in the path, or null
	 * when none matches. Non-null is also the test used by `isUsefulFile`.
	 */
	public static final String determineFileLocale(String file)
	{
		for(Map.Entry<Pattern, String> tr:SEARCH_LOCALES)
		{
			if(tr.getKey().matcher(file).find())
			{
				return tr.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Builds one parse task per distinct trimmed path and runs the tasks on `concurrency` worker
	 * threads. `save` is called from those threads, so it must tolerate concurrent calls.
	 */
	protected void importTransaltionsInto(int concurrency, SimplePublish5<String, String, String, String, String> save) throws Exception
	{
		List<TranslationParseTask> tasks = new ArrayList<>();
		HashSet<String> usedFile = new HashSet<>();
		
		for(Map.Entry<String, DebPackage> dps:debPackages.entrySet())
		{
			LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "importing package : `%s`", dps.getKey());
			DebPackage dp = dps.getValue();
			for(String file:dp.files.values())
			{
				String lang = determineFileLocale(file);
				if(null  == lang)
				{
					continue; 
				}
				
				file = file.trim();
				// A path shared by several packages is parsed only once, under whichever package
				// the map iteration reaches first.
				if(usedFile.add(file))
				{
					tasks.add(new TranslationParseTask(dps.getKey(), file, lang));
				}
			}
		}
		
		MultithreadingTools.processAllConcurrently
		(
			concurrency,
			tasks,
			(TranslationParseTask task) -> task.execute(save)
		);
	}
	
	/**
	 * Each connection goes to MySQL on the local host, port 3306, with the database, user and
	 * password read from the `MYSQL_DATABASE`, `MYSQL_USER` and `MYSQL_PASSWORD` environment
	 * variables. The UTF-8 options keep non-Latin translations intact.
	 */
	public static SqlDatabase openDatabase()
	{
		return new SqlDatabase
		(
			new ConnectionCreator()
			{
				@Override
				public Connection get()
				{
					try
					{
						return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/"+System.getenv("MYSQL_DATABASE")+"?useUnicode=true&characterEncoding=utf8&useSSL=false&useLegacyDatetimeCode=false&serverTimezone=UTC", System.getenv("MYSQL_USER"), System.getenv("MYSQL_PASSWORD"));
					}
					catch(SQLException e)
					{
						Mirror.propagateAnyway(e);
						
						return null;
					}
				}
			},
			new MysqlDialect()
		);	
	}
	
	/**
	 * Optionally drops all five tables, then creates any missing table and the lookup indexes.
	 * With `erase` set to false, existing rows are kept and new ones are added.
	 */
	protected static SqlDatabase openAndInitDatabase(boolean erase) throws Exception
	{
		SqlDatabase db = openDatabase();
		
		if(erase)
		{
			try(Connection conn = db.getConnection())
			{
				// These names must match the `getTable()` values of the five models below.
				for(String s:"english,package,language,translation,file".split(","))
				{
					JDBC.execute(conn, "DROP TABLE IF EXISTS `"+s+"`");	
				}
			}
		}
		
		db.ensureTable(EnTranslation.class);
		db.ensureTable(SourceFile.class);
		db.ensureTable(Language.class);
		db.ensureTable(Package.class);
		db.ensureTable(Translation.class);
		
		
		try(Connection conn = db.getConnection())
		{
			List<TableIndex> indexes = new ArrayList<>();
			
			// The composite indexes cover lookups of one English string by package, by language,
			// or both, and of all strings of one package in one language.
			indexes.add(new TableIndex("english", "index_translation", new String[]{ "translation" }));
			indexes.add(new TableIndex("translation", "index_content", new String[]{ "content" }));
			indexes.add(new TableIndex("translation", "index_exact", new String[]{ "en_translation_id", "package_id", "lang_id" }));
			indexes.add(new TableIndex("translation", "index_which_packages", new String[]{ "en_translation_id", "lang_id" }));
			indexes.add(new TableIndex("translation", "index_which_languages", new String[]{ "en_translation_id", "package_id" }));
			indexes.add(new TableIndex("translation", "index_which_translation", new String[]{ "package_id", "lang_id" }));
			
			MysqlIndexTools.bulkEnsureIndexes(conn, indexes, true);
		}
		
		return db;
	}
	
	/**
	 * `main` always calls this with `erase` true, so the five tables are dropped and rebuilt
	 * before the import.
	 */
	protected void importTranslationsDatabase(int concurrency, boolean erase) throws Exception
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`", TranslationCollectorStages.import_translations_db.name());
		
		DatabaseImportContext ctx = DatabaseImportContext.create(this, openAndInitDatabase(erase));
		
		importTransaltionsInto(concurrency, (String en, String pack, String file, String lang, String tr) ->
		{
			ctx.importTranslationToDb(en, pack, file, lang, tr);
		});
	}
	
	public static void printHelpAndExit()
	{
		// With the names `c` and `-concurrency` this renders `-c N | --concurrency N`.
		String option = "-"+String.join(" N | -", CONCURRENCY.names)+" N";
		System.out.println("Usage: java -jar multilang.jar ["+option+"] STAGE...\nStages, run in this order:");
		for(TranslationCollectorStages s:TranslationCollectorStages.values())
		{
			System.out.println("\t"+s.name()+": "+s.description);
		}
		System.out.println("Option:\n\t"+option+": "+CONCURRENCY.description);
		// Exit status 10 marks a usage error; `main` reaches here on an unknown stage name or when
		// no stage is given.
		System.exit(10);
	}
	
	/**
	 * Arguments are stage names plus an optional concurrency option. Stages run in the fixed order
	 * below, whatever order they were given in.
	 */
	public static void main(String...args) throws Exception
	{
		ElsaVelLoggingFacility.addStdOut();
		ElsaVelLoggingFacility.startLoggingIntoDirectory(new File("./log/"), "multilang-");
		
		TranslationCollector tc = new TranslationCollector();
		
		// Default worker count when the option is absent; the option only applies when a value
		// follows it.
		int concurrency = 100;
		Set<TranslationCollectorStages> stages = EnumSet.noneOf(TranslationCollectorStages.class);
		for(int i=0;i<args.length;i++)
		{
			if(CONCURRENCY.isNamed(args[i]) && i+1 < args.length)
			{
				concurrency = CONCURRENCY.parse(args[++i]);
				continue;
			}
			
			try
			{
				stages.add(TranslationCollectorStages.valueOf(args[i]));
			}
			catch(IllegalArgumentException e)
			{
				printHelpAndExit();
			}
		}
		
		if(stages.isEmpty())
		{
			printHelpAndExit();
		}
		
		if(stages.contains(TranslationCollectorStages.search_translation_packages))
		{
			tc.searchPackages();
		}
		
		// Runs on every invocation because each later stage reads `debPackages`. It needs
		// `translation-lists` to exist, either from this run or an earlier one.
		tc.collectTranslationFiles();
		
		if(stages.contains(TranslationCollectorStages.download_packages))
		{
			tc.downloadDebFiles(concurrency);
		}
		
		if(stages.contains(TranslationCollectorStages.unpack_packages))
		{
			tc.unpackFiles(concurrency);
		}
		
		if(stages.contains(TranslationCollectorStages.import_translations_csv))
		{
			tc.importTransaltionsToCsv(concurrency);
		}
		
		if(stages.contains(TranslationCollectorStages.import_translations_db))
		{
			tc.importTranslationsDatabase(concurrency, true);
		}
		
		// The executor's threads are not daemons, so without this the JVM would wait out the
		// five-minute keep-alive.
		EXEC.shutdown();
		System.exit(0);
	}
	
	protected static boolean isUsefulFile(String file)
	{
		return null != determineFileLocale(file);
	}
	
	/**
	 * Writes `translation-lists` with `package: /path` lines: `.po` hits overwrite the file, then
	 * `.mo` hits are appended. The Java literal `\\\\.po$` reaches bash as `\\.po$` inside double
	 * quotes, which grep receives as `\.po$`, an escaped dot.
	 */
	protected void searchPackages() throws IOException, InterruptedException
	{
		ProcessTools.assertedProcessExitStatus(new String[]{"bash", "-c", "apt-file search .po | grep -P \"\\\\.po$\" > translation-lists"});
		ProcessTools.assertedProcessExitStatus(new String[]{"bash", "-c", "apt-file search .mo | grep -P \"\\\\.mo$\" >> translation-lists"});
	}
	
	/**
	 * Splits each line at its first colon into package and path. Lines without a colon are
	 * skipped, and so are paths no locale pattern matches. The kept path is stored under the real
	 * package name in the root package's entry.
	 */
	protected void collectTranslationFiles() throws IOException
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`", TranslationCollectorStages.search_translation_packages.name());
		
		IOTools.feedAllLine("translation-lists", (String line) ->
		{
			String pkg = StringTools.getSubstringBeforeFirstString(line, ":", null);
			String file = StringTools.getSubstringAfterFirstString(line, ":", null);
			
			if(null == pkg || null == file)
				return;
			
			if(isUsefulFile(file))
			{
				DebPackage p = getOrCreatePackage(debPackages, pkg);
				p.files.put(pkg, file.trim());
			}
		});
	}
	
	/**
	 * Downloads each real package named in any entry, skipping names that already have a file in
	 * `./debs`. The name is taken as the part of the file name before the first underscore, so
	 * `foo_1.2_all.deb` counts as `foo`.
	 */
	protected void downloadDebFiles(int concurrency) throws IOException, InterruptedException
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`", TranslationCollectorStages.download_packages.name());
		Set<String> ps = new HashSet<>();
		for(Map.Entry<String, DebPackage> pe:debPackages.entrySet())
		{
			ps.addAll(pe.getValue().files.keySet());
		}
		
		File dir = new File("./debs");
		dir.mkdirs(); 
		
		Set<String> downloadedPackages = new HashSet<>();
		for(String f:dir.list())
		{
			downloadedPackages.add(StringTools.getSubstringBeforeFirstString(f, "_"));
		}
		ps.removeAll(downloadedPackages);
		
		MultithreadingTools.processAllConcurrently(concurrency, ps, (String p) ->
		{
			try
			{
				LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Downloading debinan package: `%s`", p);
				// The package name is passed as `$1`, so it is not parsed as shell syntax.
				ProcessTools.processExitStatus(new String[]{"bash", "-c", "cd debs;apt-get download -y \"$1\"", "bash", p});
			}
			catch(Exception e)
			{
				LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while downloading debian package `%s` ", p);
			}
			
			return null;
		});
	}
	
	/**
	 * Loads an existing `translations.csv` into the database without erasing it, using five
	 * threads that each pull rows until the reader returns null. It returns right after starting
	 * the threads, without waiting for them. `collectTranslationFiles` is called first so the
	 * package and file rows the import looks up exist.
	 */
	public static void csvToDb(String... args) throws Exception
	{
		boolean erase = false;
		int concurrency = 5;
		
		TranslationCollector tc = new TranslationCollector();
		
		SillyCSVFormatReader csv = new SillyCSVFormatReader(new File("./translations.csv").toURI().toURL(), '"', ',', Charset.forName("UTF-8"), Mirror.emptyStringArray);
		csv.init();
		csv.readHeaders();
		
		tc.collectTranslationFiles();
		
		DatabaseImportContext ctx = DatabaseImportContext.create(tc, openAndInitDatabase(false));
		
		for(int i=0;i<concurrency;i++)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					while(true)
					{
						Map<String, String> row = null;
						// The reader is shared by all five threads, so reading a row is serialised
						// on it.
						synchronized(csv)
						{
							row = csv.getRow();
						}
						
						if(null == row)
						{
							return;
						}
						
						try
						{
							ctx.importTranslationToDb(row.get("english"), row.get("package"), row.get("file"), row.get("language"), row.get("content"));
						}
						catch(Exception e)
						{
							LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while getting data from row `%s`. ", row);
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * Declaration order is the order printed by the help text and matches the order in which
	 * `main` runs the stages.
	 */
	public enum TranslationCollectorStages
	{
		search_translation_packages("Creates or updates the file `translation-lists`"),
		download_packages("Downloads the found .deb pacakges into the folder `./debs/`"),
		unpack_packages("Unpacks the files in the `./debs/` folder into `./files/`"),
		import_translations_csv("Collects all translations and writes into file `translations.csv`"),
		import_translations_db("Collects all translations and inserts into a Mysql database");
		
		protected String description;
		
		TranslationCollectorStages(String description)
		{
			this.description = description;
		}
	}
	
	/**
	 * Shared by all import threads. It loads the language, package and file rows once, then
	 * inserts one `translation` row per call.
	 */
	protected static class DatabaseImportContext
	{
		public TranslationCollector coll;
		public SqlDatabase db;
		public Map<String, Language> languages;
		public Map<String, Package> packages;
		public Map<String, SourceFile> files;

		public static DatabaseImportContext create(TranslationCollector coll, SqlDatabase db) throws Exception
		{
			DatabaseImportContext ret = new DatabaseImportContext();
			
			ret.coll = coll;
			ret.db = db;
			
			ret.loadFromDb();
			
			return ret;
		}
		
		/**
		 * Package rows are keyed by root name and file rows by trimmed path, which are the same
		 * keys the parse tasks publish.
		 */
		public void loadFromDb() throws Exception
		{
			languages = getLanguages(db);
			packages = getPackages(db, coll.debPackages.keySet());
			
			Set<String> fileList = new HashSet<>();
			for(DebPackage dp:coll.debPackages.values())
			{
				fileList.addAll(dp.files.values());
			}
			files = getFiles(db, fileList);
		}
		
		/**
		 * Strings of 500 characters or more are silently skipped. A package, file or language
		 * missing from the loaded maps fails inside the try and is logged like any other storage
		 * error.
		 */
		public void importTranslationToDb(String en, String pack, String file, String lang, String tr)
		{
			//longer texts don't fit into the indexed column
			if(en.length() < 500)
			{
				try
				{
					EnTranslation et;
					//the threads sharing this context must not store the same English text twice
					synchronized(this)
					{
						et = db.getInstance(EnTranslation.class, "translation", en);
						if(null == et)
						{
							et = new EnTranslation();
							et.translation = en;
							db.insert(et);
						}
					}
					
					Translation t = new Translation();
					t.en_translation_id = et.id;
					t.file_id = files.get(file).id;
					t.package_id = packages.get(pack).id;
					t.lang_id = languages.get(lang).id;
					t.content = tr;
					
					db.insert(t);
				}
				catch(Exception e)
				{
					LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while trying to store transaltion. English: `%s`, Package: `%s`, Language: `%s`, Translation: `%s`", en, pack, lang, tr);
				}
			}
		}
	}
	
	/**
	 * One catalogue file to parse, with the root package and locale under which its rows are
	 * published.
	 */
	protected static class TranslationParseTask
	{
		public String pack;
		public String file;
		public String lang;
		
		public TranslationParseTask(String pack, String file, String lang)
		{
			this.pack = pack;
			this.file = file;
			this.lang = lang;
		}

		@Override
		public String toString()
		{
			return Mirror.usualToString(this);
		}

		/**
		 * Parses `./files` plus the listed absolute path and publishes each non-blank translation.
		 * It returns itself so it fits the worker callback; failures are logged, not thrown.
		 */
		public TranslationParseTask execute(SimplePublish5<String, String, String, String, String> save)
		{
			try
			{
				Map<String, String> po = TranslationCollector.loadTranslationFile("./files/"+file);
				if(null != po)
				{
					for(Map.Entry<String, String> tr:po.entrySet())
					{
						String content = tr.getValue();
						
						if(StringTools.isNullOrTrimEmpty(content))
						{
							continue;
						}
						
						save.publish(tr.getKey(), pack, file, lang, content);
					}
				}
			}
			catch(Exception e)
			{
				LoggingTools.tryLogFormat(LOG, LogLevel.ERROR, "Exceltion while parsing translation file `%s`", this);
			}
			
			return this;
		}
	}
	
	/**
	 * Renders one CSV row into a reused buffer; the returned string is taken before the buffer is
	 * cleared by the next call.
	 */
	protected static class CsvRender
	{
		protected StringBuilder sb = new StringBuilder();
		protected SimpleCSVOutput csv = new SimpleCSVOutput(sb);
		
		public String writeCsv(String... rows) throws IOException
		{
			sb.setLength(0);
			csv.putRow(rows);
			return sb.toString();
		}
	}
	
	/**
	 * `packageName` is the root name. `files` maps each real package name to its catalogue paths,
	 * and those real names are what `downloadDebFiles` fetches.
	 */
	public static class DebPackage
	{
		public String packageName;
		public MultiMap<String, String> files = new MultiMap<>();
	}

	/**
	 * One translated string, linked by id to its English text, file, package and language rows.
	 */
	public static class Translation extends UsualDbModel
	{
		@Id
		public int id;
		
		public int en_translation_id;
		public int file_id;
		public int package_id;
		public int lang_id;
		
		/**
		 * Binary collation makes lookups and indexing distinguish case and accents.
		 */
		@Type(type = "VARCHAR(700) CHARACTER SET utf8 COLLATE utf8_bin")
		@Indexed
		public String content;
		
		@Override
		public String getTable()
		{
			return "translation";
		}
	}
	
	/**
	 * Deduplicated English source text; `importTranslationToDb` looks rows up by this column
	 * before inserting.
	 */
	public static class EnTranslation extends UsualDbModel
	{
		@Id
		public int id;
		
		@Type(type = " VARCHAR(512) CHARACTER SET utf8 COLLATE utf8_bin")//field must fit into the index
		@Indexed
		public String translation;
		
		@Override
		public String getTable()
		{
			return "english";
		}
	}
	
	/**
	 * Catalogue path as listed by apt-file, after trimming.
	 */
	public static class SourceFile extends UsualDbModel
	{
		@Id
		public int id;
		
		@Length(length = 256)
		@Indexed
		public String file;
		
		public SourceFile()
		{}
		
		public SourceFile(String p)
		{
			file = p;
		}
		
		@Override
		public String getTable()
		{
			return "file";
		}
	}
	
	/**
	 * Root package name, as produced by `getRootPackage`.
	 */
	public static class Package extends UsualDbModel
	{
		@Id
		public int id;
		
		@Length(length = 64 )
		@Indexed
		public String package_name;
		
		public Package()
		{}
		
		public Package(String p)
		{
			package_name = p;
		}
		
		@Override
		public String getTable()
		{
			return "package";
		}
	}
	
	/**
	 * Lowercase locale name taken from `SEARCH_LOCALES`.
	 */
	public static class Language extends UsualDbModel
	{
		@Id
		public int id;
		
		@Length(length = 16 )
		@Indexed
		public String language;
		
		public Language()
		{}
		
		public Language(String lang)
		{
			language = lang;
		}
		
		@Override
		public String getTable()
		{
			return "language";
		}
	}
}
