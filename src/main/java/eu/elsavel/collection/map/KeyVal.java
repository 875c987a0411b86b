/*
 * A key-value pair with AbstractMap.SimpleEntry's equality and hashing.
 */
package eu.elsavel.collection.map;

import java.util.AbstractMap;

public class KeyVal<K, V> extends AbstractMap.SimpleEntry<K, V>
{
	public KeyVal(K key, V value)
	{
		super(key, value);
	}
}
