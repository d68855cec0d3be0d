/*
 * Wraps a Data item so EsperEngine can hand a copied item to the Esper runtime as an event object
 * of its own class. Every map operation, equality check and hash is passed straight to the wrapped
 * item, so writes through the wrapper change that item.
 */
package streams.esper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import stream.Data;

public class EsperData implements Data {

	private static final long serialVersionUID = 2L;
	/**
	 * The item every call is forwarded to; it is fixed at construction.
	 */
	private final Data _item;

	public EsperData(Data item) {
		_item = item;
	}

	/**
	 * Has the same effect as put, but drops the previous value instead of returning it.
	 */
	public void setProps(String key, Serializable value) {
		_item.put(key, value);
	}

	public Data getItem() {
		return _item;
	}

	@Override
	public Serializable get(Object key) {
		return _item.get(key);
	}

	@Override
	public boolean isEmpty() {
		return _item.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		return _item.keySet();
	}

	@Override
	public Serializable put(String key, Serializable value) {
		return _item.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Serializable> m) {
		_item.putAll(m);
	}

	@Override
	public Serializable remove(Object key) {
		return _item.remove(key);
	}

	@Override
	public int size() {
		return _item.size();
	}

	@Override
	public Collection<Serializable> values() {
		return _item.values();
	}

	@Override
	public void clear() {
		_item.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return _item.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return _item.containsValue(value);
	}

	@Override
	public Data createCopy() {
		return _item.createCopy();
	}

	@Override
	public Set<java.util.Map.Entry<String, Serializable>> entrySet() {
		return _item.entrySet();
	}

	@Override
	public boolean equals(Object obj) {
		return _item.equals(obj);
	}

	@Override
	public int hashCode() {
		return _item.hashCode();
	}

}
