package streams.esper;

import java.io.File;

import stream.Data;
import stream.data.DataFactory;
import stream.io.DefaultBlockingQueue;
import stream.io.Sink;
import stream.runtime.ProcessContainer;

/**
 * Shows a caller of the EsperEngine's public calls: the streams runtime
 * creates the engine from examples/sensors.xml, the caller adds a statement
 * whose results reach two sinks, writes items and shuts the engine down.
 */
public class EsperEngineExample {

	public static void main(String[] args) throws Exception {
		// Building the container creates the engines declared in the XML; the lookup below relies
		// on it registering "sensors".
		new ProcessContainer(new File("examples/sensors.xml").toURI().toURL());
		final EsperEngine engine = EsperEngine.getEsperEngine("sensors");

		final DefaultBlockingQueue alerts = new DefaultBlockingQueue();
		alerts.setId("alerts");
		final DefaultBlockingQueue archive = new DefaultBlockingQueue();
		archive.setId("archive");
		final EsperStatementBean statement = new EsperStatementBean();
		statement.setStatement("select sensor, value from Hot");
		statement.setOutput(new Sink[] { alerts, archive });
		// true counts this query, so one notifyShutdown call is needed for it before the engine is
		// destroyed.
		engine.addEsperQuery(statement, true);

		final double[] values = { 18.5, 21.0, 22.5, 19.5 };
		for (int i = 0; i < values.length; ++i) {
			final Data item = DataFactory.create();
			// Names the Esper event type the item is sent as.
			item.put("@esperType", "Reading");
			item.put("ts", 1000L * (i + 1));
			item.put("sensor", "s" + (i % 2 + 1));
			item.put("value", values[i]);
			engine.write(item);
		}

		for (DefaultBlockingQueue queue : new DefaultBlockingQueue[] { alerts, archive })
			while (queue.getSize() > 0)
				System.out.println(queue.getId() + " received " + queue.read());
		// With one counted query, this single call destroys the engine.
		engine.notifyShutdown();
	}
}
