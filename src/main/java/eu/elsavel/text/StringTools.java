package eu.elsavel.text;

public class StringTools
{
	/**
	 * The part before the first sep, or def when sep is absent.
	 */
	public static String getSubstringBeforeFirstString(String s, String sep, String def)
	{
		int i = s.indexOf(sep);
		return -1 == i?def:s.substring(0, i);
	}
	
	/**
	 * The part before the first sep, or s itself when sep is absent.
	 */
	public static String getSubstringBeforeFirstString(String s, String sep)
	{
		return getSubstringBeforeFirstString(s, sep, s);
	}
	
	/**
	 * The part after the first sep, or def when sep is absent.
	 */
	public static String getSubstringAfterFirstString(String s, String sep, String def)
	{
		int i = s.indexOf(sep);
		return -1 == i?def:s.substring(i+sep.length());
	}
	
	public static boolean isNullOrTrimEmpty(String s)
	{
		return null == s || s.trim().isEmpty();
	}
}
