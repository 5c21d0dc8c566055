/*
 * Stores attributes as two parallel lists in which one index holds a name and its value, and
 * answers the SAX Attributes queries from them. Namespace arguments are ignored, and name lookups
 * match the stored name. Indexes outside the lists give null, and an unknown name gives index -1
 * and therefore a null value and type.
 */
package com.calvetro.mpp.data;

import java.util.ArrayList;

/**
 * A copy of SAX attributes, which the parser reuses between elements. Names are local names
 * with no namespace.
 */
public class saxAttributesWrapper implements org.xml.sax.Attributes {

	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();

	public saxAttributesWrapper() {}

	/**
	 * A key already present gets the new value.
	 */
	public void setAttribute(String key, String value)
	{
		// Insertion order is kept: setting an existing key again changes its value in place
		// without moving it.
		int index = names.indexOf(key);
		if(index >= 0)
			values.set(index, value);
		else
		{
			names.add(key);
			values.add(value);
		}
	}

	public int getLength() { return names.size(); }
	public String getURI(int index) { return (index >= 0 && index < names.size()) ? "" : null; }
	public String getLocalName(int index) { return (index >= 0 && index < names.size()) ? names.get(index) : null; }
	public String getQName(int index) { return getLocalName(index); }
	/**
	 * Every attribute reports the SAX default type CDATA.
	 */
	public String getType(int index) { return (index >= 0 && index < names.size()) ? "CDATA" : null; }
	public String getValue(int index) { return (index >= 0 && index < values.size()) ? values.get(index) : null; }
	public int getIndex(String uri, String localName) { return names.indexOf(localName); }
	public int getIndex(String qName) { return names.indexOf(qName); }
	public String getType(String uri, String localName) { return getType(getIndex(localName)); }
	public String getType(String qName) { return getType(getIndex(qName)); }
	public String getValue(String uri, String localName) { return getValue(getIndex(localName)); }
	public String getValue(String qName) { return getValue(getIndex(qName)); }
}
