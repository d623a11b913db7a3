/*
 * Host stand-in (test scope): a SAXParserFactory that behaves as Android's does when namespaces
 * are off, reporting an element's name as its localName where the JDK's parser gives "".
 * SoapOperation relies on that. Chosen with -Djavax.xml.parsers.SAXParserFactory.
 */
package stubs.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory mJdk = SAXParserFactory.newDefaultInstance();

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		mJdk.setNamespaceAware(isNamespaceAware());
		mJdk.setValidating(isValidating());
		final SAXParser parser = mJdk.newSAXParser();
		final boolean namespaces = isNamespaceAware();
		return new SAXParser() {
			@Override
			public void parse(InputSource is, DefaultHandler dh) throws SAXException, java.io.IOException {
				// With namespaces off, the wrapper passes on only element starts and ends,
				// characters, and document start and end. Errors, ignorable whitespace, processing
				// instructions and entity lookups fall to DefaultHandler's empty defaults, whereas
				// Android's parser sends them to the handler given.
				parser.parse(is, namespaces ? dh : new NameHandler(dh));
			}

			@Override
			@SuppressWarnings("deprecation")
			public Parser getParser() throws SAXException {
				return parser.getParser();
			}

			@Override
			public XMLReader getXMLReader() throws SAXException {
				// This reader is the JDK's own, so a handler set on it gets the JDK's names
				// without the renaming that parse applies.
				return parser.getXMLReader();
			}

			@Override
			public boolean isNamespaceAware() {
				return parser.isNamespaceAware();
			}

			@Override
			public boolean isValidating() {
				return parser.isValidating();
			}

			@Override
			public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
				parser.setProperty(name, value);
			}

			@Override
			public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
				return parser.getProperty(name);
			}
		};
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mJdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mJdk.getFeature(name);
	}

	/** Hands every event on, with the element's name as localName. */
	private static class NameHandler extends DefaultHandler {
		private final DefaultHandler mTarget;

		NameHandler(DefaultHandler target) {
			mTarget = target;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			mTarget.startElement(uri, localName.isEmpty() ? qName : localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			mTarget.endElement(uri, localName.isEmpty() ? qName : localName, qName);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			mTarget.characters(ch, start, length);
		}

		@Override
		public void startDocument() throws SAXException {
			mTarget.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			mTarget.endDocument();
		}
	}
}
