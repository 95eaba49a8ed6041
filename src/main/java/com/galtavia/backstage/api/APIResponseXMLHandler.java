package com.galtavia.backstage.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a Node tree. The first "result" or "error" element becomes the root;
 * elements that enclose it are recorded too, but stay outside it.
 */
public class APIResponseXMLHandler extends DefaultHandler {
	/**
	 * List of nodes that have been opened for recording the content
	 */
	private ArrayList<Node> openNodesStack;
	/**
	 * 'result' root XML node, containing the content of the response
	 */
	private Node resultNode;

	public static class Node {
		private final String name;
		private StringBuffer content;
		private final HashMap<String, String> attributes;
		private HashMap<String, ArrayList<Node>> children;
		public Node(final String name, final Attributes attr, final StringBuffer content) {
			this.name = name;
			this.content = content;
			attributes = new HashMap<String, String>();
			if (attr != null) {
				for (int i=0; i<attr.getLength(); ++i) {
					// Attributes are keyed by local name, and a repeated name keeps the last
					// value.
					attributes.put(attr.getLocalName(i), attr.getValue(i));
				}
			}
		}

		public final String getName() {
			return name;
		}

		/**
		 * Set content
		 * @param content content
		 */
		public void setContent(StringBuffer content) {
			this.content = content;
		}
		/**
		 * Append element content with SAX style
		 * @param chars 
		 * @param start
		 * @param length
		 */
		public void appendContent(char[] chars, int start, int length) {
			if (content == null) {
				content = new StringBuffer();
			}
			content.append(chars, start, length);
		}
		/**
		 * Checks if this node has any content
		 * @return true if this node has any content
		 */
		public boolean hasContent() {
			// must have some content
			return content != null && content.length() > 0;
		}

		/**
		 * Return content as String.
		 * @return content
		 */
		public final String getContent() {
			// Null content reads as "". Callers that must tell empty from missing use hasContent.
			return content == null ? "" : content.toString();
		}
		/**
		 * Return content as Long. If parsing fails, throws RuntimeException.
		 * Must be called after checking if XML Node hasContent()
		 * @return content as long
		 */
		public long getLongContent() throws RuntimeException {
			if (!hasContent()) {
				throw new RuntimeException("API response node does not have content");
			}
			String strValue = getContent();
			try {
				// parseLong accepts only integers, so "1.5" or "" throws here.
				return Long.parseLong(strValue);
			} catch(NumberFormatException e) {
				throw new RuntimeException("API response node content is invalid: "
						+ strValue);
			}
		}

		/**
		 * Return content as long, returns default on empty or invalid content
		 * @param defaultValue assumed if content is invalid
		 * @return long value from content
		 */
		public long getLongContent(final long defaultValue) {
			long converted = defaultValue;
			if (hasContent()) {
				String strValue = getContent();
				try {
					converted = Long.parseLong(strValue);
				} catch (NumberFormatException e) {
					// keep default
				}
			}
			return converted;
		}

		/**
		 * Return attribute value as string
		 * @param name attribute name
		 * @return attribute value
		 */
		public final String getAttribute(String name) {
			return attributes.containsKey(name) ? attributes.get(name) : null;
		}
		/**
		 * Return attribute as numeric. If parsing fails, returns defaultValue.
		 * @param name name of attribute
		 * @param defaultValue returned on missing or invalid attribute
		 * @return attribute as double
		 */
		public final double getNumericAttribute(final String name, final double defaultValue) {
			double converted = defaultValue;
			String strValue = getAttribute(name);
			if (strValue != null) {
				try {
					converted = Double.parseDouble(strValue);
				} catch(NumberFormatException e) {
					// return default
				}
			}
			return converted;
		}
		/**
		 * Return attribute as long, or default.
		 * The double-parsed number is truncated to long.
		 * Useful for parsing handy things like "pageCount"
		 * @param name name of attribute
		 * @param defaultValue returned on missing or invalid attribute
		 * @return attribute as long
		 */
		public final long getLongAttribute(final String name, final long defaultValue) {
			// The value is parsed as a double and truncated. For example, "3.9" gives 3, "1e2"
			// gives 100, "NaN" gives 0, and values beyond the long range clamp to Long.MAX_VALUE
			// or Long.MIN_VALUE.
			return (long) getNumericAttribute(name, defaultValue);
		}

		/**
		 * Return attribute value as boolean
		 * @param name attribute name
		 * @param defaultValue returned on missing or invalid attribute
		 * @return value recognized as boolean, or default
		 */
		public boolean getBooleanAttribute(String name, boolean defaultValue) {
			boolean converted = defaultValue;
			String strValue = getAttribute(name);
			if (strValue != null) {
				try {
					converted = Boolean.parseBoolean(strValue);
				} catch(NumberFormatException e) {
					// return default
				}
			}
			return converted;
		}

		/**
		 * Counts children of every name, for example two "user" and one "sparks" give 3.
		 */
		public int getChildrenCount() {
			int count = 0;
			if (children == null) {
				count = 0;
			} else {
				for (Map.Entry<String, ArrayList<Node>> entry : children.entrySet()) {
					count += entry.getValue().size();
				}
			}
			return count;
		}

		public int getChildrenCount(String name) {
			return children != null && children.containsKey(name) ? 
					children.get(name).size() : 0;
		}

		public boolean hasChild(String name) {
			return children == null ? false : children.containsKey(name);
		}

		public ArrayList<Node> getChildren(final String name) {
			// When a name is present, this returns the live list. Otherwise it returns a new empty
			// list, and changes to that list are not kept.
			return children == null ? new ArrayList<Node>() :
				children.containsKey(name) ? children.get(name) :
					new ArrayList<Node>();
		}

		public Node getChild(final String name, int index) {
			// Returns null when index is at or past the number of children with this name.
			return index < getChildrenCount(name) ? children.get(name).get(index) : null; 
		}
		public Node getChild(final String name) {
			return getChild(name, 0);
		}

		public void addChild(Node node) {
			if (children == null) {
				children = new HashMap<String, ArrayList<Node>>();
			}
			if (!children.containsKey(node.getName())) {
				children.put(node.getName(), new ArrayList<Node>());
			}
			children.get(node.getName()).add(node);
		}

		public void logDump(String prefix) {
			if (attributes.size() > 0) {
				StringBuffer attrString = new StringBuffer();
				for (Map.Entry<String, String> attr : attributes.entrySet()) {
					attrString.append(attr.getKey()).append("=")
						.append(attr.getValue()).append(", ");
				}
				Log.d("Backstage", prefix + getName() + " (" + attrString.toString() + ")");
			} else {
				Log.d("Backstage", prefix + getName());
			}
			if (hasContent()) {
				String cnt = getContent();
				// Long content is logged as its first 77 characters plus "...", 80 in total.
				if (cnt.length() > 80) {
					cnt = cnt.substring(0, 77) + "...";
				}
				Log.d("Backstage", prefix + "/ "+ cnt + " /");
			}
			if (children != null) {
				for (Map.Entry<String, ArrayList<Node>> entry : children.entrySet()) {
					Iterator<Node> it = entry.getValue().iterator();
					while (it.hasNext()) {
						Node child = it.next();
						child.logDump(prefix + "  ");
					}
				}
			}
		}

	}

	/**
	 * Starts recording of a new XML node that is subordinated to the last node
	 * level that has been opened, with its localName as the node name and also
	 * records XML attributes of the node.
	 */
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes) {
		// Nodes are named by localName, so any namespace prefix in qName is ignored.
		Node newNode = new Node(localName, attributes, null);
		// The first 'result' or 'error' node becomes the root of the recorded hierarchy; an
		// element that encloses it is opened too, so that its closing tag finds it
		if ((localName.equals("result") || localName.equals("error"))
				&& resultNode == null) {
			resultNode = newNode;
		}
		if (openNodesStack == null) {
			openNodesStack = new ArrayList<Node>();
		}
		openNodesStack.add(newNode);
	}

	/**
	 * Handler for closing the node matching the given name. Sequential properly of opening
	 * and closing the nodes is presupposed.
	 * @param localName is XMLNode name
	 */
	public void endElement(final String uri, final String localName, final String qName) {
		if (openNodesStack == null || openNodesStack.isEmpty()) {
			// more closing than opening nodes
			Log.e("Backstage", "Invalid response from server: XML invalid, element '" +
					localName + "' ends without opening node");
			throw new RuntimeException("Invalid response from server.");
		}

		// The node is popped and attached to its parent only when it closes, so siblings keep
		// document order. The root has no parent and stays only in resultNode.
		Node node = openNodesStack.get(openNodesStack.size()-1);
		openNodesStack.remove(openNodesStack.size()-1);
		if (openNodesStack.size() > 0) {
			Node parent = openNodesStack.get(openNodesStack.size()-1);
			parent.addChild(node);
		}
		// trim content
		if (node.content != null) {
			// Trimming waits until the element closes because SAX may deliver text in several
			// chunks. Text that is only whitespace ends up empty, so hasContent returns false.
			node.content = new StringBuffer(node.content.toString().trim());
		}
	}

	/**
	 * SAX style recording of element content
	 */
	public void characters(char[] ch, int start, int length) {
		// Text outside every element is dropped; text of an enclosing element stays out of the root.
		if (openNodesStack != null && openNodesStack.size() > 0) {
			Node node = openNodesStack.get(openNodesStack.size()-1);
			node.appendContent(ch, start, length);
		}
	}

	public final Node getResultNode() {
		return resultNode;
	}
}
