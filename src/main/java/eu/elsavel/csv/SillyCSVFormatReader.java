/*
 * Streams CSV records from a URL and turns each into a map from header to field. init() must run
 * first to open the reader. readHeaders() may then take the first record as headers. Each getRow()
 * reads one more record through readRecord, which walks the input character by character and
 * toggles a quoted flag at each quote.
 */
package eu.elsavel.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CSV rows as maps of column name to value; empty lines are skipped.
 */
public class SillyCSVFormatReader
{
	protected URL url;
	protected char quote;
	protected char separator;
	protected Charset charset;
	protected String[] headers;
	protected Reader reader;
	
	/**
	 * @param headers the column names, until readHeaders() takes them from the first line
	 */
	public SillyCSVFormatReader(URL url, char quote, char separator, Charset charset, String[] headers)
	{
		this.url = url;
		this.quote = quote;
		this.separator = separator;
		this.charset = charset;
		this.headers = headers;
	}
	
	public void init() throws IOException
	{
		reader = new BufferedReader(new InputStreamReader(url.openStream(), charset));
	}
	
	public void readHeaders() throws IOException
	{
		List<String> h = readRecord();
		// An empty stream keeps the headers given to the constructor.
		headers = null == h?headers:h.toArray(new String[0]);
	}
	
	/**
	 * @return the next row, null at the end
	 */
	public Map<String, String> getRow()
	{
		try
		{
			List<String> rec = readRecord();
			if(null == rec)
			{
				return null;
			}
			
			Map<String, String> ret = new HashMap<>();
			// Fields past the last header are dropped, and missing trailing fields leave their
			// columns out of the map.
			for(int i=0;i<headers.length && i<rec.size();i++)
			{
				ret.put(headers[i], rec.get(i));
			}
			return ret;
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	
	protected List<String> readRecord() throws IOException
	{
		List<String> ret = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		int prev = 0;
		int c;
		
		while(-1 != (c = reader.read()))
		{
			if(quote == c)
			{
				// A quote right after a closing quote is a doubled quote, so "a""b" yields a"b.
				if(!quoted && quote == prev)
				{
					sb.append(quote);
				}
				quoted = !quoted;
			}
			else if(quoted)
			{
				sb.append((char) c);
			}
			else if(separator == c)
			{
				ret.add(sb.toString());
				sb.setLength(0);
			}
			else if('\n' == c)
			{
				// A line break ends the record only once it has content, so blank lines are
				// skipped. Inside quotes the break was already kept above.
				if(!ret.isEmpty() || sb.length() > 0)
				{
					break;
				}
			}
			else if('\r' != c)
			{
				sb.append((char) c);
			}
			prev = c;
		}
		
		// Null only when the stream ended with nothing read. x,"a,b" at the end of the input still
		// yields [x, a,b].
		if(-1 == c && ret.isEmpty() && 0 == sb.length())
		{
			return null;
		}
		
		ret.add(sb.toString());
		return ret;
	}
}
