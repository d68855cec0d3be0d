/*
 * Each test builds a small container XML through load or engine and registers an engine under its
 * own id. Engine ids live in a registry shared by every test, so the tests never reuse an id.
 * Results are collected by attaching DefaultBlockingQueue sinks through addEsperQuery and reading
 * them back with drain or read. Input items come from event, which sets @esperType to choose the
 * event type.
 */
package streams.esper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import com.espertech.esper.client.EPServiceProviderManager;

import stream.Data;
import stream.data.DataFactory;
import stream.io.DefaultBlockingQueue;
import stream.io.Sink;
import stream.runtime.ProcessContainer;

/**
 * Tests the EsperEngine as the streams runtime creates it from a container
 * XML, through the engine's public calls.
 */
public class EsperEngineTest {

	/**
	 * Declares Reading as a Map type whose ts property is its start timestamp. The internal timer
	 * is disabled, so engine time follows the ts of written items rather than the wall clock.
	 */
	static final String READING = "<esper-configuration xmlns='http://www.espertech.com/schema/esper'>"
			+ "<event-type name='Reading'><java-util-map start-timestamp-property-name='ts'>"
			+ "<map-property name='ts' class='long'/><map-property name='sensor' class='string'/>"
			+ "<map-property name='value' class='double'/></java-util-map></event-type>"
			+ "<engine-settings><defaults><threading><internal-timer enabled='false' msec-resolution='100'/></threading></defaults></engine-settings></esper-configuration>";

	/**
	 * The named statement inserts readings with value above 20 into stream Hot. The &gt; escape
	 * keeps the XML parseable.
	 */
	static final String HOT = "<statement name='hot'>insert into Hot select sensor, value from Reading where value &gt; 20</statement>";

	/** Loads a container holding the given elements. */
	static void load(String elements) throws Exception {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the Esper schema namespace on the esper-configuration element.
		factory.setNamespaceAware(true);
		new ProcessContainer(factory.newDocumentBuilder().parse(
				new InputSource(new StringReader("<container>" + elements + "</container>"))), null, null);
	}

	/** Loads an engine whose id is also its uri, with the given config. */
	static EsperEngine engine(String id, String config) throws Exception {
		// The id doubles as the uri, so EPServiceProviderManager.getProvider(id) finds the same
		// Esper service.
		load("<EsperEngine id='" + id + "' uri='" + id + "'><config>" + config + "</config></EsperEngine>");
		return EsperEngine.getEsperEngine(id);
	}

	static DefaultBlockingQueue sink(String id) {
		final DefaultBlockingQueue sink = new DefaultBlockingQueue();
		sink.setId(id);
		return sink;
	}

	static EsperStatementBean bean(String statement, Sink... output) {
		final EsperStatementBean bean = new EsperStatementBean();
		bean.setStatement(statement);
		bean.setOutput(output);
		return bean;
	}

	/**
	 * Every sink made here has the id "out".
	 */
	static DefaultBlockingQueue query(EsperEngine engine, String statement) {
		final DefaultBlockingQueue out = sink("out");
		engine.addEsperQuery(bean(statement, out));
		return out;
	}

	/**
	 * Reads only what is already queued and stops as soon as the size reaches zero.
	 */
	static List<Data> drain(DefaultBlockingQueue queue) throws Exception {
		final List<Data> items = new ArrayList<Data>();
		while (queue.getSize() > 0)
			items.add(queue.read());
		return items;
	}

	static Data event(String type, Object... keysAndValues) {
		final Data item = DataFactory.create();
		item.put("@esperType", type);
		// keysAndValues must have even length, with each key at an even index and its value right
		// after it.
		for (int i = 0; i < keysAndValues.length; i += 2)
			item.put((String) keysAndValues[i], (Serializable) keysAndValues[i + 1]);
		return item;
	}

	static Data reading(long ts, String sensor, double value) {
		return event("Reading", "ts", ts, "sensor", sensor, "value", value);
	}

	@Test
	public void elementCreatesConfiguredEngineWhoseStatementsRun() throws Exception {
		final EsperEngine engine = engine("xml", READING + HOT);
		assertNotNull(EPServiceProviderManager.getProvider("xml").getEPAdministrator().getStatement("hot"));

		final DefaultBlockingQueue hot = query(engine, "select * from Hot");
		// 18.5 fails the value > 20 filter of 'hot' and 21.0 passes it, so only s2 reaches Hot.
		engine.write(reading(1000, "s1", 18.5));
		engine.write(reading(2000, "s2", 21.0));
		final List<Data> out = drain(hot);
		assertEquals(1, out.size());
		assertEquals("s2", out.get(0).get("sensor"));

		try {
			// An element without an id is refused while the container loads.
			load("<EsperEngine uri='noid'/>");
			fail("an engine without id was accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Attribute id must be specified!", e.getMessage());
		}
	}

	@Test
	public void resultsReachEverySinkWithItsStreamId() throws Exception {
		final EsperEngine engine = engine("sinks", READING);
		final DefaultBlockingQueue a = sink("a"), b = sink("b");
		// One statement with two sinks delivers the result to each of them, tagged with that
		// sink's id in @stream. A value of 2.0 gives twice = 4.0.
		engine.addEsperQuery(bean("select sensor, value * 2 as twice from Reading", a, b));
		engine.write(reading(1000, "s1", 2.0));
		final Data fromA = a.read(), fromB = b.read();
		assertEquals("a", fromA.get("@stream"));
		assertEquals("b", fromB.get("@stream"));
		assertEquals(4.0, fromA.get("twice"));
		assertEquals("s1", fromB.get("sensor"));

		final DefaultBlockingQueue plain = query(engine, "select * from Tagged");
		final EsperStatementBean trimmed = bean("select * from Tagged", sink("trimmed"));
		trimmed.setRemoveBackticks(true);
		engine.addEsperQuery(trimmed);
		// Tagged appears in no configuration. The plain subscriber turns "room`1`" into "room 1",
		// while the trimmed one gives "room1".
		engine.write(event("Tagged", "room`1`", 20.5));
		assertEquals(20.5, plain.read().get("room 1"));
		assertEquals(20.5, ((DefaultBlockingQueue) trimmed.getOutput()[0]).read().get("room1"));
	}

	@Test
	public void undeclaredFilterAndPatternTypesAreDeclared() throws Exception {
		// The empty config means Ping and Pong are undeclared. Ping is used both as a filter
		// stream and inside a pattern.
		final EsperEngine engine = engine("visit", "");
		final DefaultBlockingQueue pings = query(engine, "select * from Ping");
		final DefaultBlockingQueue pairs = query(engine, "select count(*) as n from pattern [every Ping -> Pong]");
		engine.write(event("Ping", "k", 1));
		engine.write(event("Pong"));
		assertEquals(1, pings.read().get("k"));
		// The single Ping followed by Pong completes the pattern once, so count(*) yields 1 as a
		// long.
		assertEquals(1L, pairs.read().get("n"));
	}

	@Test
	public void startTimestampMovesEngineTime() throws Exception {
		final EsperEngine engine = engine("time", READING);
		// Window membership depends on ts, not on when items are written. Jumping from 2000 to
		// 5000 pushes both earlier readings out of the 2-second window.
		final DefaultBlockingQueue counts = query(engine, "select count(*) as n from Reading.win:time(2 sec)");
		engine.write(reading(1000, "s1", 1));
		engine.write(reading(2000, "s1", 1));
		engine.write(reading(5000, "s1", 1));
		engine.write(reading(4500, "s1", 1));
		engine.write(reading(3500, "s1", 1));
		final List<Serializable> n = new ArrayList<Serializable>();
		for (Data item : drain(counts))
			n.add(item.get("n"));
		assertEquals(Arrays.asList(1L, 2L, 0L, 1L, 2L), n);
	}

	@Test
	public void typesEntryDeclaresBeanType() throws Exception {
		// A types entry of the form name:class declares a bean type. The written item carries no
		// @esperType, yet it reaches the query on 'reading', where item('x') reads its x.
		load("<EsperEngine id='types' uri='types' types='reading:streams.esper.EsperData'/>");
		final DefaultBlockingQueue out = query(EsperEngine.getEsperEngine("types"),
				"select item('x') as x from reading");
		final Data item = DataFactory.create();
		item.put("x", 7);
		EsperEngine.getEsperEngine("types").write(item);
		assertEquals(7, out.read().get("x"));
	}

	@Test
	public void registryFindsEnginesAndRefusesTakenIds() throws Exception {
		// Repeated lookups of one id return the same instance, and an unknown id yields null.
		final EsperEngine engine = EsperEngine.getEsperEngine("default");
		assertSame(engine, EsperEngine.getEsperEngine("default"));
		assertNull(EsperEngine.getEsperEngine("unknown"));
		try {
			// The second element reuses an id within the same container and is refused.
			load("<EsperEngine id='twice' uri='twice'/><EsperEngine id='twice' uri='twice'/>");
			fail("a second engine took a registered id");
		} catch (IllegalArgumentException e) {
			assertEquals("Engine 'twice' already registered!", e.getMessage());
		}
	}

	@Test
	public void resetRestoresXmlStatementsAndShutdownCountsQueries() throws Exception {
		final EsperEngine engine = engine("life", READING + HOT);
		final DefaultBlockingQueue dropped = query(engine, "select * from Hot");
		// reset drops the query added after loading, but 'hot' from the XML still feeds Hot. Only
		// the new query on Hot receives the reading of 25.
		engine.reset();
		final DefaultBlockingQueue hot = sink("hot");
		engine.addEsperQuery(bean("select * from Hot", hot), false);
		// Only the two queries added with true are counted. The first notifyShutdown below leaves
		// the service alive, and the second destroys it.
		engine.addEsperQuery(bean("select * from Reading", sink("x")), true);
		engine.addEsperQuery(bean("select * from Reading", sink("y")), true);
		engine.write(reading(1000, "s1", 25));
		assertEquals(0, (int) dropped.getSize());
		assertEquals(1, (int) hot.getSize());

		engine.notifyShutdown();
		assertFalse(engine._epService.isDestroyed());
		engine.notifyShutdown();
		assertTrue(engine._epService.isDestroyed());
	}

	@Test
	public void concurrentShutdownNotificationsLoseNoCount() throws Exception {
		final EsperEngine engine = engine("processors", "");
		final Thread[] processors = new Thread[4];
		final int queries = 500;
		// 4 threads times 500 gives 2000 counted queries, matching the 2000 notifyShutdown calls
		// made below.
		for (int q = 0; q < processors.length * queries; q++)
			engine.addEsperQuery(bean("select * from Ping"), true);
		final CountDownLatch finish = new CountDownLatch(1);
		for (int p = 0; p < processors.length; p++) {
			processors[p] = new Thread() {
				@Override
				public void run() {
					try {
						// Every thread waits on the latch, so all of them start notifying together
						// and their calls overlap.
						finish.await();
						for (int q = 0; q < queries; q++)
							engine.notifyShutdown();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			processors[p].start();
		}
		finish.countDown();
		for (Thread processor : processors)
			processor.join();
		// The service is destroyed only if all 2000 concurrent notifications were counted.
		assertTrue(engine._epService.isDestroyed());
	}

	@Test
	public void setTypesRefusesBadDefinitions() {
		final EsperEngine engine = new EsperEngine();
		engine.setTypes(new String[] { "reading:streams.esper.EsperData" });
		// The output of getTypes is accepted back by setTypes, so the format survives a round
		// trip.
		engine.setTypes(engine.getTypes());
		try {
			// Each definition must contain a colon, and its class must be loadable.
			engine.setTypes(new String[] { "nocolon" });
			fail("a type without colon was accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Type definition contains no colon!", e.getMessage());
		}
		try {
			engine.setTypes(new String[] { "x:no.such.Type" });
			fail("an unknown class was accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Failed to locate class for type 'no.such.Type'!", e.getMessage());
		}
	}
}
