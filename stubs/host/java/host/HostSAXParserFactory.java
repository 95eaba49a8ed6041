/*
 * Stand-in for the Android device's SAXParserFactory, used when the app runs on the JVM under
 * Robolectric. On a device the factory processes namespaces by default, so SAX handlers get their
 * localName filled; this one does the same and hands the parsing on to the JVM's own factory.
 */
package host;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class HostSAXParserFactory extends SAXParserFactory {

	private final Map<String, Boolean> features = new HashMap<String, Boolean>();

	public HostSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory jvmFactory = SAXParserFactory.newDefaultInstance();
		jvmFactory.setNamespaceAware(isNamespaceAware());
		jvmFactory.setValidating(isValidating());
		for (Map.Entry<String, Boolean> feature : features.entrySet())
			jvmFactory.setFeature(feature.getKey(), feature.getValue());
		return jvmFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		// Unlike the JDK's factory, which checks a feature name as soon as it is set, this one
		// stores any name, and an unknown one fails only in newSAXParser.
		features.put(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		Boolean value = features.get(name);
		return value != null && value;
	}
}
