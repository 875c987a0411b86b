/*
 * Groups values under keys, keeping keys in first-insertion order and each key's values as a list
 * that keeps duplicates. values() flattens all the lists into one new list.
 */
package eu.elsavel.collection.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Several values a key.
 */
public class MultiMap<K, V>
{
	protected Map<K, List<V>> map = new LinkedHashMap<>();
	
	public void put(K key, V value)
	{
		// The list is created on a key's first put, so no key ever holds an empty list.
		map.computeIfAbsent(key, (k) -> new ArrayList<>()).add(value);
	}
	
	public Set<K> keySet()
	{
		return map.keySet();
	}
	
	/**
	 * Every value of every key.
	 */
	public Collection<V> values()
	{
		List<V> ret = new ArrayList<>();
		for(List<V> vals:map.values())
		{
			ret.addAll(vals);
		}
		return ret;
	}
}
