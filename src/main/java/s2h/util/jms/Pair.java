package s2h.util.jms;

/**
 * A mutable pair of a key and a value.
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class Pair<K, V> {

	/**
	 * Fields are package-private, so same-package code reads them directly.
	 */
	K key;
	V value;

	public void setKey(K key) {
		this.key = key;
	}

	public void setValue(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}

}
