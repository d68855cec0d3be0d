package streams.esper;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.espertech.esper.client.ConfigurationOperations;
import com.espertech.esper.client.soda.FilterStream;
import com.espertech.esper.client.soda.MethodInvocationStream;
import com.espertech.esper.client.soda.PatternExpr;
import com.espertech.esper.client.soda.PatternFilterExpr;
import com.espertech.esper.client.soda.PatternStream;
import com.espertech.esper.client.soda.SQLStream;
import com.espertech.esper.client.soda.Stream;

/**
 * EsperStreamVisitor which declares every event type name found in the
 * visited streams, and not yet known to Esper, as a Map event type without
 * declared properties.
 * 
 */
public class EsperStreamEventTypeVisitor implements EsperStreamVisitor {

	static final private Logger _log = LoggerFactory
			.getLogger(EsperStreamEventTypeVisitor.class);

	private final ConfigurationOperations _configuration;

	public EsperStreamEventTypeVisitor(ConfigurationOperations configuration) {
		_configuration = configuration;
	}

	@Override
	public void visitStream(Stream stream) {
		// Any other kind of stream is ignored.
		if (stream instanceof FilterStream)
			visit((FilterStream) stream);
		else if (stream instanceof PatternStream)
			visit((PatternStream) stream);
		else if (stream instanceof SQLStream)
			visit((SQLStream) stream);
		else if (stream instanceof MethodInvocationStream)
			visit((MethodInvocationStream) stream);
	}

	@Override
	public void visit(FilterStream stream) {
		addEventType(stream.getFilter().getEventTypeName());
	}

	@Override
	public void visit(PatternStream stream) {
		visit(stream.getExpression());
	}

	/**
	 * SQL and method-invocation streams are left alone here, so nothing is declared for them.
	 */
	@Override
	public void visit(SQLStream stream) {
	}

	@Override
	public void visit(MethodInvocationStream stream) {
	}

	/**
	 * Add the types of every filter in the pattern expression and its children
	 */
	private void visit(PatternExpr expression) {
		if (expression instanceof PatternFilterExpr)
			addEventType(((PatternFilterExpr) expression).getFilter()
					.getEventTypeName());
		// Recursion reaches filters nested under every and followed-by, so "every Ping -> Pong"
		// declares both Ping and Pong.
		for (PatternExpr child : expression.getChildren())
			visit(child);
	}

	/**
	 * Declare the event type name as a Map event type if Esper does not know
	 * it yet
	 */
	private void addEventType(String eventTypeName) {
		// Only unknown names are declared, so a type configured with properties is never replaced
		// by the empty Map type, and visiting the same name again does nothing.
		if (!_configuration.isEventTypeExists(eventTypeName)) {
			_log.debug("Declaring Map event type {}", eventTypeName);
			// The empty map gives the type no declared properties.
			_configuration.addEventType(eventTypeName,
					new HashMap<String, Object>());
		}
	}
}
