/*
 * Turns the rows produced by an Esper statement into Data items and writes each one to a fixed
 * list of sinks. Property names are cleaned once at construction and the sink IDs are cached.
 * Either update form then builds an item, and write tags it with the target sink's ID under
 * KEY_STREAM before delivery.
 */
package streams.esper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import stream.Data;
import stream.data.DataFactory;
import stream.io.Sink;

public class EsperStatementSubscriber {
	public static final String KEY_STREAM = "@stream";
	private final Sink[] _sinksList;
	private String[] _sinksListId;

	private final String[] _keys;

	public EsperStatementSubscriber(List<Sink> sinksList, String[] keys) {
		_sinksList = sinksList.toArray(new Sink[sinksList.size()]);
		_sinksListId = new String[_sinksList.length];
		_keys = new String[keys.length];
		// A key such as "`total`" becomes " total " after the replace, then "total" after the
		// trim.
		for (int i = 0; i < keys.length; ++i) {
			// Replace the backtick '`' char with spaces
			_keys[i] = keys[i].replace('`', ' ').trim();
		}
		for (int s = 0; s < _sinksList.length; ++s) {
			_sinksListId[s] = _sinksList[s].getId();
		}
	}

	public void update(Serializable... values) throws Exception {
		final Data item = DataFactory.create();
		// Values pair with keys by position, so they must arrive in the order of the statement's
		// property names.
		for (int i = 0; i < values.length; ++i)
			item.put(_keys[i], values[i]);
		write(item);
	}

	public void update(Map<String, Serializable> values) throws Exception {
		final Data item = DataFactory.create();
		for (Map.Entry<String, Serializable> entry : values.entrySet()) {
			item.put(entry.getKey().replace('`', ' ').trim(), entry.getValue());
		}
		write(item);
	}

	protected void write(Data item) throws Exception {

		item.put(KEY_STREAM, _sinksListId[0]);
		// Assume that there is always at least one Sink
		synchronized (_sinksList) {
			_sinksList[0].write(item);

			// Clone when there is more than one Sink
			for (int s = 1; s < _sinksList.length; ++s) {
				// The first sink gets the item itself; each later sink gets its own copy, so its
				// KEY_STREAM tag does not overwrite the tag seen by the others.
				Data result = DataFactory.copy(item);
				result.put(KEY_STREAM, _sinksListId[s]);
				_sinksList[s].write(result);

			}

		}
	}

}
