/*
 * Parses card markup with a namespace-aware SAX parser and builds the element tree on a stack.
 * Each start tag asks the element on top of the stack to create its child. Each end tag pops that
 * child and hands it back to the new top. Text is buffered only while the most recently opened
 * element accepts text. When a card element closes, it is finalized and passed to the listener,
 * all synchronously inside parse.
 */
package travel.ozon.mobile.model.common.ozon360;

import java.io.Reader;
import java.io.StringReader;
import java.util.Deque;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import travel.ozon.mobile.utils.CommonUtils;

public class Parser {
    private static final String TAG="Parser";

    /**
     * Keeps stack and buffer state for a single document; parse creates a fresh handler on every
     * call.
     */
    public class ParserHandler extends DefaultHandler {
        private final StringBuilder mStringBuilder = new StringBuilder();
        private final Deque<BaseElement> mStack = new LinkedList<>();
        private boolean mIsReadyForText;
        private OnParsingCompleteListener listener;

        public ParserHandler(OnParsingCompleteListener listener) {
            this.listener = listener;
        }

        // External entities are never loaded; they resolve to empty content.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String namespace, String pName, String qName, Attributes attr) throws SAXException {
            BaseElement elem;
            BaseElement parent = (mStack.isEmpty())?null:mStack.peek();
            // Only a card tag can open the tree. Other tags seen while the stack is empty are
            // dropped without a push, so their end tags meet an empty stack and are ignored as
            // well.
            if (mStack.isEmpty() && Card.checkElementName(pName)) {
                elem = new Card(namespace,attr);
            } else if (parent == null) {
                return;
            } else {
                elem = parent.onStartElement(pName, namespace, attr);
            }
            // Pushing a placeholder for a rejected tag keeps pushes and pops paired, so that tag's
            // end tag pops the placeholder instead of its parent.
            if (elem == null) {
                elem = new InvalidElement();
            }
            mStack.push(elem);
            // Tracks only the newest open element; closing any element switches buffering off
            // again.
            mIsReadyForText = elem.isTextAllowed();
        }

        @Override
        public void endElement(String namespace, String pName, String qName) throws SAXException {
            if (!mStack.isEmpty()) {
                BaseElement value = mStack.pop();
                BaseElement parent = (mStack.isEmpty()) ? null : mStack.peek();
                // The buffer is shared and cleared at every end tag, so a text element gets the
                // characters buffered since its start tag; for example, <label>Hi</label> yields
                // "Hi".
                if (value.isTextAllowed()) {
                    value.setText(mStringBuilder.toString());
                }
                // A card end tag finishes a tree: onAfterParsingCompleted runs before the listener
                // sees the card, and no parent is notified.
                if (Card.checkElementName(pName)) {
                    Card card = (Card)value;
                    card.onAfterParsingCompleted();
                    if (listener != null) {
                        listener.onParsingComplete(card);
                    }
                } else if (parent != null) {
                    parent.onEndElement(pName, value);
                }
                mIsReadyForText = false;
                mStringBuilder.setLength(0);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            if (mIsReadyForText) {
                mStringBuilder.append(ch, start, length);
            }
        }

        @Override
        public void fatalError(SAXParseException e) {
            CommonUtils.logD(TAG, e.toString());
        }

        @Override
        public void error(SAXParseException e) {
            CommonUtils.logD(TAG, e.toString());
        }

        @Override
        public void warning(SAXParseException e) {
            CommonUtils.logD(TAG, e.toString());
        }
    }

    public interface OnParsingCompleteListener {
        void onParsingComplete(Card root);
    }

    /**
     * A null xml returns without parsing or calling the listener; any exception thrown during
     * setup or parsing is rethrown wrapped in a RuntimeException.
     */
    public void parse(String xml, OnParsingCompleteListener listener) {
        if (xml != null) {
            Reader strReader = new StringReader(xml);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            try {
                SAXParser parser = parserFactory.newSAXParser();
                InputSource is = new InputSource(strReader);
                is.setEncoding("UTF-8");

                ParserHandler parserHandler= new ParserHandler(listener);
                parser.parse(is, parserHandler);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
