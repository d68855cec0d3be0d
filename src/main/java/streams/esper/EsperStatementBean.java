package streams.esper;

import stream.io.Sink;

/**
 * An Esper statement as the EsperEngine compiles it: its EPL text, an
 * optional name, whether backticks are removed from the result keys and the
 * sinks its results are written to.
 * 
 */
public class EsperStatementBean {

	private String _name;
	private String _statement;
	private boolean _removeBackticks;
	/**
	 * Stored as given, not copied, so later changes to the passed array are seen through
	 * getOutput().
	 */
	private Sink[] _output;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getStatement() {
		return _statement;
	}

	public void setStatement(String statement) {
		_statement = statement;
	}

	public boolean isRemoveBackticks() {
		return _removeBackticks;
	}

	/**
	 * Set whether the backticks of the result keys are removed (instead of
	 * being replaced by spaces).
	 * 
	 * @param removeBackticks
	 *            boolean Remove the backticks?
	 */
	public void setRemoveBackticks(boolean removeBackticks) {
		_removeBackticks = removeBackticks;
	}

	public Sink[] getOutput() {
		return _output;
	}

	/**
	 * Set the sinks that the statement's results are written to.
	 * 
	 * @param output
	 *            The sinks for the results
	 */
	public void setOutput(Sink[] output) {
		_output = output;
	}

	@Override
	public String toString() {
		// An unnamed statement is shown by its EPL text; the result is null only when both the
		// name and the statement are unset.
		return _name != null ? _name : _statement;
	}
}
