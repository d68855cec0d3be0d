package streams.esper;

import com.espertech.esper.client.Configuration;
import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPRuntime;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EventType;
import com.espertech.esper.client.soda.EPStatementObjectModel;
import com.espertech.esper.client.soda.Stream;
import com.espertech.esper.client.time.CurrentTimeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stream.Configurable;
import stream.Data;
import stream.annotations.Parameter;
import stream.io.Sink;
import stream.service.Service;

/**
 * Data stream processor engine which processes data streams through Esper.
 * 
 */
public class EsperEngine implements Service, Configurable {

	static final private Logger _log = LoggerFactory
			.getLogger(EsperEngine.class);
	public static final String ESPER_CONFIG_LOCAL_NAME = "esper-configuration";
	public static final String ESPER_NS = "http://www.espertech.com/schema/esper";
	public static final String EVENT_TYPE_KEY = "EPEventType";

	public static final String ESPER_STATEMENT_LOCAL_NAME = "statement";

	public final static String DEFAULT_ID = "default";
	public final static long DEFAULT_TIME_TOLERANCE = 1000; // in msecs

	// A map with all EsperEngine instances, identified by their IDs
	static private final Map<String, EsperEngine> _registry = new HashMap<String, EsperEngine>();

	// The Esper runtime instance, cannot be serialized
	protected transient EPServiceProvider _epService;
	protected transient EPRuntime _epRuntime;

	/**
	 * Only _initialTime starts at Long.MIN_VALUE; _currentTime starts at 0 until init() copies
	 * _initialTime into it. Long.MIN_VALUE means no timestamped item has been seen yet.
	 */
	private long _currentTime, _initialTime = Long.MIN_VALUE; // in msecs
	private final Configuration _configuration;
	private long _itemsCounter;
	private long _timeTolerance; // in msecs
	private String _id; // The ID of the EsperEngine

	/**
	 * Utility method to register created EsperEngines in a (static) HashMap.
	 * 
	 * @param engine
	 *            The EsperEngine to register
	 */
	private static synchronized void registerEngine(EsperEngine engine) {
		// Called from setId, so a second engine with an already used ID fails when its ID is set.
		if (_registry.containsKey(engine.getId())) {
			String errorMessage = String.format(
					"Engine '%s' already registered!", engine.getId());
			throw new IllegalArgumentException(errorMessage);
		}
		_log.info("Registering engine {}", engine.getId());
		_registry.put(engine.getId(), engine);
	}

	/**
	 * Utility method to retrieve created EsperEngines from the (static) HashMap
	 * of EsperEngines. It also creates a default Esper engine if the systemwide
	 * Esper engine with the default ID is requested, but has not been
	 * registered.
	 * 
	 * @param id
	 *            The ID of the EsperEngine to retrieve
	 * @return EsperEngine The EsperEngine retrieved
	 */
	public static synchronized EsperEngine getEsperEngine(String id) {
		// Unknown IDs other than "default" return null. setId registers the default engine before
		// init runs, so it stays registered even if init throws.
		EsperEngine result = _registry.get(id);

		if (result == null && DEFAULT_ID.equals(id)) {
			_log.info("Requesting default engine, but default engine was not yet registered. Creating it...");
			result = new EsperEngine();
			result.setId(DEFAULT_ID);
			try {
				result.init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	/**
	 * Utility method to resolve a class by its name, trying the name as given
	 * and inside the java.lang package.
	 * 
	 * @param name
	 *            The class name
	 * @return Class The class found, or null if none was found
	 */
	protected static Class<?> classForName(final String name) {

		// The name is tried as given first, then with a "java.lang." prefix, so "Integer" resolves
		// to java.lang.Integer. Any load failure is swallowed and the next package is tried.
		final String[] pkgs = { "", "java.lang" };
		for (final String pkg : pkgs) {
			String className = name;
			if (!pkg.isEmpty()) {
				className = pkg + "." + name;
			}
			try {
				final Class<?> clazz = Class.forName(className);
				if (clazz == null) {
					continue;
				}
				return clazz;
			} catch (final Exception e) {
			}
		}
		return null;
	}

	/**
	 * Map of all declared types
	 */
	private final Map<String, Class<?>> _typesMap = new LinkedHashMap<String, Class<?>>();

	/**
	 * Maps Esper event types to special timestamp variables (if any)
	 */
	private final Map<String, String> _startTimestampMap = new HashMap<String, String>();
	private final Map<String, String> _endTimestampMap = new HashMap<String, String>();

	private String _epProviderURI;
	private final List<EsperStatementBean> _staticStatements = new ArrayList<EsperStatementBean>();

	private Integer _shutdownCount;

	public EsperEngine() {
		_timeTolerance = DEFAULT_TIME_TOLERANCE;
		_configuration = new Configuration();
	}

	/**
	 * Method for initializing the EsperEngine. It creates the Esper service,
	 * declares the configured event types and adds the static statements.
	 */
	public void init() throws Exception {
		_log.info("Started initializing {} ...", this.getClass());

		// init also restarts the shutdown counter, the item counter and the engine clock, so
		// reset() clears all three.
		_shutdownCount = 0;
		_itemsCounter = 0;
		_currentTime = _initialTime;

		// Declare the event types to the Esper service
		_log.info("Declaring types to Esper service");
		// Types go into the configuration before the provider is built from it, so types set after
		// init take effect only on reset().
		for (Map.Entry<String, Class<?>> typesEntry : _typesMap.entrySet()) {
			_configuration.addEventType(typesEntry.getKey(),
					typesEntry.getValue());
		}
		_log.info("Finished declaring types to Esper service");

		// The EPService can either be created from a provider-URI or from the
		// default provider
		final String providerUri = getProviderUri();
		// A null or empty URI selects the default provider.
		if (providerUri != null && !providerUri.isEmpty()) {
			_log.debug("Creating new Esper service from named provider: {}",
					providerUri);
			_epService = EPServiceProviderManager.getProvider(providerUri,
					_configuration);
		} else {
			_log.debug("Creating new Esper service from default provider.");
			_epService = EPServiceProviderManager
					.getDefaultProvider(_configuration);
		}

		// Add statements configured statically
		_log.info("Adding static queries");
		// Static statements need _epService, so they are added only after the service exists. They
		// do not raise the shutdown counter.
		for (EsperStatementBean statement : _staticStatements)
			addEsperQuery(statement);
		_log.info("Finished adding static queries");

		// Create Esper runtime
		_log.debug("Creating Esper runtime...");
		// write() sends through _epRuntime, so it must not be called before init.
		_epRuntime = _epService.getEPRuntime();
		_log.debug("Finished creating Esper runtime...");
		_log.info("Finished initalizing {}.", this.getClass());

	}

	/**
	 * Each addEsperQuery(..., true) raises the counter by one and each call here lowers it. The
	 * service is destroyed once the counter is zero or below, so with no counted queries the first
	 * call destroys it.
	 */
	public synchronized void notifyShutdown() throws Exception {
		_shutdownCount--;
		if (_shutdownCount <= 0) {
			_log.info("Started destroying Esper engine...");
			try {
				_epService.destroy();
			} catch (Exception e) {
				_log.error("Error destroying Esper engine!");
				throw e;
			}
			_log.info("Finished destroying Esper engine.");
		}
	}

	/**
	 * Utility method to facilitate reading timestamp properties and handling
	 * time events
	 * 
	 * @param input
	 *            The input map containing the raw data
	 * @param event
	 *            The event map sent to the Esper engine
	 * @param mapEventTypeName
	 *            The type name of the event
	 * @return boolean Are the timestamps consistent?
	 */
	private boolean checkTimestamps(Data input, Data event,
			String mapEventTypeName) {

		CurrentTimeEvent currentTimeEvent;
		long dataStartTime;
		String endTimeKey, startTimeKey;

		// Retrieve the special time stamp key if any
		startTimeKey = _startTimestampMap.get(mapEventTypeName);
		// check time (If an event contains timestamps)
		if (startTimeKey != null) {
			dataStartTime = ((Number) input.get(startTimeKey)).longValue();
			// The start time is stored as a long whatever Number type the input held.
			event.put(startTimeKey, dataStartTime);
			// A newer item moves the engine clock, which is set tolerance msecs behind the item.
			// Example: tolerance 1000 and an item at 5000 set the clock to 4000.
			if (dataStartTime > _currentTime) // If it is a "new" event,
												// advance the engine time
			{
				// Both branches change the same state. Long.MIN_VALUE only selects the log message
				// for the first timestamp.
				if (_currentTime != Long.MIN_VALUE) {
					_currentTime = dataStartTime;
					currentTimeEvent = new CurrentTimeEvent(_currentTime
							- _timeTolerance);
					_log.debug("Sending time event new time: {}", _currentTime);
					_log.debug("Data items per time interval: {}",
							_itemsCounter);
					_itemsCounter = 0;
				} else {
					_currentTime = dataStartTime;
					currentTimeEvent = new CurrentTimeEvent(_currentTime
							- _timeTolerance);
					_log.debug("Setting start time: {}", _currentTime);
					_log.debug("Data items per time interval: {}",
							_itemsCounter);
					_itemsCounter = 0;
				}
				_epRuntime.sendEvent(currentTimeEvent);
			} else if (dataStartTime < _currentTime - _timeTolerance) {
				if (_log.isDebugEnabled()) {
					_log.debug("Time inconsistency! {} Tolerance: {}",
							_currentTime - dataStartTime, _timeTolerance);
				}
				return false; // TODO: Do not return, but output a log
								// message or trigger some sort of exception
			}
		}
		// Retrieve the special end time stamp key if any
		endTimeKey = _endTimestampMap.get(mapEventTypeName);
		if (endTimeKey != null) {
			// The end time is parsed from the value's string form, so any value that prints as a
			// long is accepted. A missing value throws.
			event.put(endTimeKey,
					Long.parseLong(input.get(endTimeKey).toString()));
		}
		return true;
	}

	public boolean write(Data input) throws Exception {
		// The item is copied so that removing keys does not change the caller's item. The @stream
		// keys added by a subscriber are stripped so they are not fed back into Esper.
		final EsperData event = new EsperData(input.createCopy());
		event.remove(EsperStatementSubscriber.KEY_STREAM);
		event.remove(EsperStatementSubscriber.KEY_STREAM + ":id");

		String mapEventTypeName;

		// We first get the event type or for Map objects the contained type
		// name
		mapEventTypeName = (String) input.get("@esperType");

		if (mapEventTypeName != null) {
			if (checkTimestamps(input, event, mapEventTypeName))
				_epRuntime.getEventSender(mapEventTypeName).sendEvent(event);
		} else
			_epRuntime.sendEvent(event);

		// Collect the number of Data items being analyzed by Esper (debug)
		++_itemsCounter;
		return true;
	}

	@Override
	public void reset() throws Exception {
		// Destroys the current service and re-runs init, which adds the types and static
		// statements again on the same configuration object.
		_log.info("Started resetting Esper engine '{}' ...", getProviderUri());
		if (_epService != null)
			_epService.destroy();
		init();
		_log.info("Finished resetting Esper engine '{}' .", getProviderUri());
	}

	/**
	 * This method receives configuration XML elements from the configurable
	 * stream element containing Esper configuration items and uses the native
	 * XML support of Esper to configure the EsperEngine
	 * 
	 * @param document
	 *            The XML element containing any Esper elements
	 */
	@Override
	public void configure(Element document) {
		// Tag lookup is by name and finds matches at any depth below the given element.
		final NodeList esperConfigNodeList = document
				.getElementsByTagName(ESPER_CONFIG_LOCAL_NAME);
		for (int i = 0; i < esperConfigNodeList.getLength(); ++i) {
			_log.debug("Configuring Esper with xml node.");
			final Node esperConfigNode = esperConfigNodeList.item(i);
			_log.debug("Esper xml configuration: {}",
					esperConfigNode.cloneNode(true));

			// Esper's configuration function from the configuration class only
			// accepts a Document object, so we create a Document
			// Builder
			try {
				final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				final DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
				final Document esperConfigDocument = documentBuilder
						.newDocument();
				// The node is imported into a fresh Document because Configuration.configure takes
				// a whole Document.
				final Node importedNode = esperConfigDocument.importNode(
						esperConfigNode, true);
				esperConfigDocument.appendChild(importedNode);
				// TODO: Replace by a call to configure(Element)?
				_configuration.configure(esperConfigDocument);
			} catch (final ParserConfigurationException e) {
				_log.debug("Error configuring Esper with xml node.");
				throw new RuntimeException(e);
			}
			_log.debug("Finished configuring Esper with xml node.");
		}

		// Statements are only stored here and compiled at init, so configure must run before init
		// or reset.
		final NodeList esperStatementNodeList = document.getElementsByTagName(
				ESPER_STATEMENT_LOCAL_NAME);
		for (int i = 0; i < esperStatementNodeList.getLength(); ++i) {
			final Element esperStatementNode = (Element) esperStatementNodeList
					.item(i);
			try {
				final EsperStatementBean epStatement = new EsperStatementBean();

				// Check if name attribute was given
				if (esperStatementNode.hasAttribute("name"))
					epStatement.setName(esperStatementNode
							.getAttribute("name"));

				// Check if removeBackticks was set
				if (esperStatementNode.hasAttribute("removeBackticks"))
					epStatement
							.setRemoveBackticks(Boolean
									.parseBoolean(esperStatementNode
											.getAttribute("removeBackticks")));

				// Read the statement itself
				epStatement.setStatement(esperStatementNode.getTextContent()
						.trim());

				// Add the statement
				addStaticEsperStatement(epStatement);
			} catch (final Exception e) {
				throw new RuntimeException(
						"Error reading Esper statement from configuration!", e);
			}
		}
	}

	/**
	 * Utility method which stores a static Esper statement that has been
	 * defined in the XML file; it is added to Esper on initialization.
	 * 
	 * @param epStatement
	 *            The Esper statement.
	 */
	private void addStaticEsperStatement(final EsperStatementBean epStatement) {
		_staticStatements.add(epStatement);
	}

	/**
	 * Utility method which increases the shutdown counter and adds the
	 * statement.
	 * 
	 * @param epStatement
	 *            The Esper statement.
	 * @param increaseShutdownCount
	 *            Is it necessary to increase the shutdown counter?
	 */
	public void addEsperQuery(final EsperStatementBean epStatement,
			boolean increaseShutdownCount) {
		// Pairs with notifyShutdown: each counted query needs one matching notifyShutdown before
		// the service is destroyed.
		if (increaseShutdownCount)
			_shutdownCount++;
		addEsperQuery(epStatement);
	}

	/**
	 * Utility method which compiles a statement, creates it in Esper and
	 * attaches its sinks as a subscriber.
	 * 
	 * @param epStatement
	 *            The Esper statement.
	 */
	public void addEsperQuery(final EsperStatementBean epStatement) {
		_log.info("Compiling statement {}", epStatement);
		_log.debug("Compiling Esper statement {}", epStatement.getStatement());

		// Needs the service created by init.
		final EPAdministrator epAdmin = _epService.getEPAdministrator();

		final EPStatementObjectModel stmtModel = epAdmin.compileEPL(epStatement
				.getStatement());

		EsperStreamEventTypeVisitor esperStreamVisitor = new EsperStreamEventTypeVisitor(
				epAdmin.getConfiguration());

		// Add the streams found to the visitor
		for (Stream s : stmtModel.getFromClause().getStreams())
			esperStreamVisitor.visitStream(s);

		// Create the statement as a statement
		final String stmtName = epStatement.getName();
		// Without a name, Esper chooses the statement name itself.
		final EPStatement stmt = stmtName == null ? epAdmin.create(stmtModel)
				: epAdmin.create(stmtModel, stmtName);

		// If a Sink has been set, add it as a subscriber
		if (epStatement.getOutput() != null) {
			Sink[] sinksList = epStatement.getOutput();
			if (sinksList == null)
				_log.warn("Statement {} has no sinks ");
			else {
				// Property names are passed in the order the event type reports them. Positional
				// subscriber updates map values to keys in that order.
				final String[] propertyNames = stmt.getEventType()
						.getPropertyNames();

				// If _removeBackticks has been set, create a trimmed
				// EsperStatementSubscriber
				final EsperStatementSubscriber subscriber = epStatement
						.isRemoveBackticks() ? new EsperTrimmedStatementSubscriber(
						Arrays.asList(sinksList), propertyNames)
						: new EsperStatementSubscriber(Arrays.asList(sinksList),
								propertyNames);
				_log.info("Adding subscriber {} to statement {}", sinksList,
						epStatement);
				stmt.setSubscriber(subscriber);
			}
		}

		// Re-run after every statement so that all event types configured at this point get
		// timestamp entries. Types without timestamp properties map to null, which checkTimestamps
		// treats as untimed.
		mapTimestampProperties();
		_log.info("Finished compiling statement {}", epStatement);
	}

	/**
	 * Moves all event types configured in Esper to a map for the engine to know
	 * their internal timestamp properties (if any)
	 */
	private void mapTimestampProperties() {
		_log.debug("Mapping event types to timestamp properties, if any");
		final EPAdministrator epAdmin = _epService.getEPAdministrator();
		for (final EventType eventType : epAdmin.getConfiguration()
				.getEventTypes()) {
			final String startTimestampProperty = eventType
					.getStartTimestampPropertyName();
			final String endTimestampProperty = eventType
					.getEndTimestampPropertyName();
			// Used only for the log line below; the start and end maps are filled separately.
			final String timestampProperty = endTimestampProperty == null ? startTimestampProperty
					: endTimestampProperty;
			final String eventTypeName = eventType.getName();
			_log.debug("Timestamp property for event type {}: {}",
					eventTypeName, timestampProperty);
			_startTimestampMap.put(eventTypeName, startTimestampProperty);
			_endTimestampMap.put(eventTypeName, endTimestampProperty);
		}
		_log.debug("Finished mapping event types to timestamp properties, if any");
	}

	/**
	 * This method returns the Esper {@link Configuration} object for further
	 * configuration.
	 * 
	 * @return {@link Configuration} This engine's Esper configuration object
	 */
	public Configuration getConfiguration() {
		return _configuration;
	}

	@Parameter(defaultValue = "", description = "The URI of the Esper Runtime.", required = false)
	public String getProviderUri() {
		return _epProviderURI;
	}

	public void setProviderUri(String providerUri) {
		_epProviderURI = providerUri;
	}

	public long getInitialTime() {
		return _initialTime;
	}

	/**
	 * Set the initial time of the Esper runtime
	 * 
	 * @param initialTime
	 *            long The initial time for Esper
	 * 
	 */
	@Parameter(required = false)
	public void setInitialTime(long initialTime) {
		// Both clock fields are set. init copies the initial time into the clock again.
		_initialTime = initialTime;
		_currentTime = initialTime;
	}

	public long getTimeTolerance() {
		return _timeTolerance;
	}

	/**
	 * Set the internal time tolerance of the Esper engine. In other words, how
	 * many msecs a time event may reach into the past to be still processed.
	 * MAKE SURE ALL YOUR EVENTS ARE ORDERED BY TIMESTAMP!
	 * 
	 * @param timeTolerance
	 *            long Time tolerance for detecting time events
	 * 
	 */
	@Parameter(name = "timeTolerance", defaultValue = "100000", description = "The tolerance how many msecs a time event may reach into the past to be still processed.", required = false)
	public void setTimeTolerance(long timeTolerance) {
		// Also sets how far the engine clock trails the newest item, since checkTimestamps sends
		// the newest time minus this value.
		_timeTolerance = timeTolerance;
	}

	public void setId(String id) {
		// The ID can be set only once. Setting it registers the engine in the shared registry.
		if (_id != null) {
			String errorMessage = String.format("Parameter %s already defined.",
					"id");
			throw new IllegalArgumentException(errorMessage);
		}
		_id = id;
		// Register the EsperEngine when setting the ID
		registerEngine(this);
	}

	public String getId() {
		return _id;
	}

	/**
	 * Entries come out in declaration order as "typeName:className".
	 */
	public String[] getTypes() {
		final List<String> result = new ArrayList<String>();
		final Iterator<String> it = _typesMap.keySet().iterator();
		while (it.hasNext()) {
			final String key = it.next();
			final Class<?> clazz = _typesMap.get(key);
			result.add(String.format("%s:%s", key, clazz.getName()));
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Set the list of event types. Event types are "typeName:className"
	 * strings, e.g. "myItem:MyEvent" declares the class MyEvent to Esper as
	 * the event type named "myItem".
	 * 
	 * @param types
	 *            The list of records for event types
	 * 
	 */
	@Parameter(required = false, description = "Simple key:value mapping of properties")
	public void setTypes(String[] types) {
		// Replaces all earlier types. Each entry is split at its first colon, and an entry that
		// starts with a colon is rejected like one without a colon. Example: "item:Integer" maps
		// "item" to java.lang.Integer.
		_typesMap.clear();
		for (final String typeDefinition : types) {

			final int idx = typeDefinition.indexOf(":");
			if (idx <= 0) {
				String errorMessage = "Type definition contains no colon!";
				throw new IllegalArgumentException(errorMessage);
			}

			final String key = typeDefinition.substring(0, idx);
			final String type = typeDefinition.substring(idx + 1);

			final Class<?> clazz = classForName(type);
			if (clazz != null) {
				_log.debug("Defining type class '{}' for key '{}'", key, clazz);
				_typesMap.put(key, clazz);
			} else {
				final String errorMessage = String.format(
						"Failed to locate class for type '%s'!", type);
				throw new IllegalArgumentException(errorMessage);
			}
		}
		_log.debug("Types: {}", (Object[]) types);
	}
}
