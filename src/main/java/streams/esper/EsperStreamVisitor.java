package streams.esper;

import com.espertech.esper.client.soda.FilterStream;
import com.espertech.esper.client.soda.MethodInvocationStream;
import com.espertech.esper.client.soda.PatternStream;
import com.espertech.esper.client.soda.SQLStream;
import com.espertech.esper.client.soda.Stream;

/**
 * This interface is designed to be applied to the streams of
 * {@link com.espertech.esper.client.soda.FromClause} objects to extract every
 * event type name in every stream
 */
public interface EsperStreamVisitor {
	/**
	 * Public method executed when using the visitor pattern for a generic
	 * stream object passed as a parameter. It executes a different method
	 * depending on each object's instanceof type
	 */
	public abstract void visitStream(Stream stream);

	/**
	 * Add the type of the {@link com.espertech.esper.client.soda.FilterStream}
	 * processed
	 */
	public abstract void visit(FilterStream stream);

	/**
	 * Add the type of the {@link com.espertech.esper.client.soda.PatternStream}
	 * processed
	 */
	public abstract void visit(PatternStream stream);

	/**
	 * Visits a {@link com.espertech.esper.client.soda.SQLStream}
	 */
	public abstract void visit(SQLStream stream);

	/**
	 * Visits a method invocation stream.
	 */
	public abstract void visit(MethodInvocationStream stream);
}
