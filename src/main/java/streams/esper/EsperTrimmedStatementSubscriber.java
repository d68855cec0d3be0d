/*
 * Turns each Esper result into one Data item whose keys have every backtick deleted, then passes
 * it to the inherited write.
 */
package streams.esper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import stream.Data;
import stream.data.DataFactory;
import stream.io.Sink;

/**
 * EsperStatementSubscriber which removes every backtick '`' from the
 * property names instead of replacing it with a space.
 * 
 */
public class EsperTrimmedStatementSubscriber extends EsperStatementSubscriber {

	private final String[] _keys;

	public EsperTrimmedStatementSubscriber(List<Sink> sinksList, String[] keys) {
		super(sinksList, keys);
		// Keys are trimmed once here. The positional update below then looks up the i-th selected
		// column's name without touching any strings.
		_keys = new String[keys.length];
		for (int i = 0; i < keys.length; ++i)
			_keys[i] = keys[i].replace("`", "");
	}

	@Override
	public void update(Serializable... values) throws Exception {
		final Data item = DataFactory.create();
		// Values pair with _keys by position, so keys {"`a`", "b"} with values {1, 2} give a=1 and
		// b=2.
		for (int i = 0; i < values.length; ++i)
			item.put(_keys[i], values[i]);
		write(item);
	}

	@Override
	public void update(Map<String, Serializable> values) throws Exception {
		final Data item = DataFactory.create();
		for (Map.Entry<String, Serializable> entry : values.entrySet())
			item.put(entry.getKey().replace("`", ""), entry.getValue());
		write(item);
	}
}
