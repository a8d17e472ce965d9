package Common;

/**
 * A key and a value held together; callers read them as fields or through the getters.
 */
public class MapEntry<K, V> {
	public K key;
	public V value;

	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
