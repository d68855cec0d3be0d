package streams.esper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stream.runtime.DependencyInjection;
import stream.runtime.ElementHandler;
import stream.runtime.ProcessContainer;
import stream.util.Variables;

/**
 * ElementHandler implementation for defining EsperEngines inside
 * DataStreamProcessors.
 * 
 */
public class EsperEngineElementHandler implements ElementHandler {

	// Constants used for configuring the EsperEngines in the XML file
	public static final String ELEMENT_NAME = "EsperEngine";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_URI = "uri";
	public static final String ATTRIBUTE_TYPES = "types";
	public static final String ATTRIBUTE_INITIAL_TIME = "initialTime";
	public static final String ATTRIBUTE_TIME_TOLERANCE = "timeTolerance";

	private static final String ERROR_MESSAGE_MISSING_ATTRIBUTE = "Attribute %s must be specified!";

	public static final String KEY = ELEMENT_NAME;

	@Override
	public String getKey() {
		return KEY;
	}

	/**
	 * Process the element found in the XML file.
	 * 
	 * @param container
	 *            The processContainer found in the XML element
	 * @param element
	 *            The element contained in the processContainer
	 * @param variables
	 *            The variables contained in the element
	 * @param dependencies
	 *            The dependencies for the element
	 */
	@Override
	public void handleElement(ProcessContainer container, Element element,
			Variables variables, DependencyInjection dependencies)
			throws Exception {
		// The ID is set before anything else. setId registers the engine, so a duplicate ID fails
		// before any other attribute is read.
		EsperEngine engine = new EsperEngine();
		if (element.hasAttribute(ATTRIBUTE_ID)) {

			// Set the ID of the EsperEngine
			engine.setId(element.getAttribute(ATTRIBUTE_ID));

			// Set the optional URI of the EsperEngine
			if (element.hasAttribute(ATTRIBUTE_URI))
				engine.setProviderUri(element.getAttribute(ATTRIBUTE_URI));

			// Set the optional initial time
			if (element.hasAttribute(ATTRIBUTE_INITIAL_TIME))
				engine.setInitialTime(Long.parseLong(element
						.getAttribute(ATTRIBUTE_INITIAL_TIME)));

			// Set the optional initial time tolerance
			if (element.hasAttribute(ATTRIBUTE_TIME_TOLERANCE))
				engine.setTimeTolerance(Long.parseLong(element
						.getAttribute(ATTRIBUTE_TIME_TOLERANCE)));

			// Set the optional list of EventTypes
			if (element.hasAttribute(ATTRIBUTE_TYPES))
				engine.setTypes(element.getAttribute(ATTRIBUTE_TYPES).split(
						","));

			// Send any Esper configuration elements to the EsperEngine
			final NodeList configurationElementList = element
					.getElementsByTagName("config");
			final int configurationElementListSize = configurationElementList
					.getLength();
			for (int i = 0; i < configurationElementListSize; ++i)
				engine.configure((Element) configurationElementList.item(i));

			// Runs last because init reads the types, provider URI, clock settings and statements
			// set above.
			engine.init();
		} else {
			String errorMessage = String.format(
					ERROR_MESSAGE_MISSING_ATTRIBUTE, ATTRIBUTE_ID);
			throw new IllegalArgumentException(errorMessage);
		}
	}

	@Override
	public boolean handlesElement(Element element) {
		return element != null && element.getLocalName().equals(ELEMENT_NAME);
	}
}
