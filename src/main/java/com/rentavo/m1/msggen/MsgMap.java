/*
 * Maps an incoming message, either a byte record or a name-value string, to formatted text using
 * rules read from an XML definition. loadDefinition reads named fields first and then formats,
 * because each format looks its fields up by name in htFields. To map input, the formats are tried
 * in load order and the first one whose test accepts the input is used. Its template is filled,
 * and its callback and service id are taken literally or, with a "$" prefix, read from a field. A
 * format with a nonzero error code still fills the result but makes the mapping return false with
 * errCode set.
 */
package com.rentavo.m1.msggen;

import com.rentavo.m1.util.CVSTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Message to or from binary stream mapper
 */
public class MsgMap {
	/**
	 * Field definitions keyed by name; a later field with the same name replaces the earlier one.
	 */
	Hashtable<String, MsgField> htFields = new Hashtable<String, MsgField>();
	/**
	 * Formats in definition order; this order decides which format wins when several could match.
	 */
	ArrayList<MsgFormat> lstFormats = new ArrayList<MsgFormat>();
	Log log = LogFactory.getLog(getClass());
	
	public MsgMap() {
	}
	
	
	/**
	 * Returns the formatted text, or null when no format matches or the matching format carries an
	 * error code.
	 */
	public String map(byte[] data) {
		MappingResult rst = new MappingResult();
		if (map(data, rst))
			return rst.msg;
		else
			return null;
	}

	
	public String map(byte[] data, int startIdx) {
		MappingResult rst = new MappingResult();
		if (map(data, startIdx, rst))
			return rst.msg;
		else
			return null;
	}

	
	/**
	 * Map binary stream to Message
	 * @param data Binary data byte[]
	 */
	public boolean map(byte[] data, MappingResult rst) {
		return map(data, 0, rst);
	}
	
	/**
	 * Only the first accepting format is used, so a broad format placed early hides narrower ones
	 * after it.
	 */
	public boolean map(byte[] data, int startIdx, MappingResult rst) {
		Iterator<MsgFormat> itr = lstFormats.iterator();
		
		MsgFormat fmt = null;
		while (itr.hasNext()) {
			fmt = itr.next();
			if (fmt.test(data, startIdx))
				break;
			else
				fmt = null;
		}
		
		// The result is reset even on no match: format becomes null and msg becomes empty, so
		// callers can read msg safely.
		rst.format = fmt;
		rst.msg = "";
		if (fmt != null) {
			rst.msg = fmt.format(data, startIdx);
			// A callback such as "$CB" is read from field CB of the input. If no field of that
			// name exists, rst.callback keeps its previous value.
			if (fmt.callback.startsWith("$")) {
				MsgField tf = htFields.get(fmt.callback.substring(1));
				if (tf != null)
					rst.callback = tf.getString(data, startIdx);
			}
			else
				rst.callback = fmt.callback;
			
			if (fmt.Svc_s.startsWith("$")) {
				MsgField tf = htFields.get(fmt.Svc_s.substring(1));
				if (tf != null)
					rst.Svc_s = tf.getString(data, startIdx);
			}
			else
				rst.Svc_s = fmt.Svc_s;
			
			// A matching format with error="5" still fills msg and callback, but returns false
			// with errCode 5. A plain miss returns false and leaves errCode untouched.
			if (fmt.getErrorOnMatch() == 0)
				return true;
			else {
				rst.errCode = fmt.getErrorOnMatch();
				return false;
			}
		}
		else
			return false;
	}
	
	
	/**
	 * Map name-value pair array string to Message
	 * @param varArray name-value pair array string
	 */
	public boolean map(String varArray, MappingResult rst) {
		// The string is split into name-value pairs, and the formats then test and read that
		// dictionary instead of byte offsets.
		Dictionary<String, String> dic = new Hashtable<String, String>(10);
		CVSTool.parseNVPairs(varArray, dic);
		
		Iterator<MsgFormat> itr = lstFormats.iterator();
		
		MsgFormat fmt = null;
		while (itr.hasNext()) {
			fmt = itr.next();
			if (fmt.test(dic))
				break;
			else
				fmt = null;
		}
		
		rst.format = fmt;
		rst.msg = "";
		// Only the callback is resolved on this path; rst.Svc_s is left as it was.
		if (fmt != null) {
			rst.msg = fmt.format(dic);
			if (fmt.callback.startsWith("$")) {
				MsgField tf = htFields.get(fmt.callback.substring(1));
				if (tf != null)
					rst.callback = tf.getString(dic);
			}
			else
				rst.callback = fmt.callback;
			
			if (fmt.getErrorOnMatch() == 0)
				return true;
			else {
				rst.errCode = fmt.getErrorOnMatch();
				return false;
			}
		}
		else
			return false;
	}
	
	

	/**
	 * Missing "length" or "start" attributes leave the MsgField defaults in place. A missing name
	 * is stored under the empty string, since getAttribute returns "" for absent attributes.
	 */
	boolean loadField(Element e) {
		MsgField f = new MsgField();
		String attr = "";
		
		attr = e.getAttribute("length");
		if (!attr.equals(""))
			f.length = Integer.parseInt(attr);

		attr = e.getAttribute("start");
		if (!attr.equals(""))
			f.offset = Integer.parseInt(attr);
		
		f.name = e.getAttribute("name");
		htFields.put(f.name, f);
		
		return true;
	}
	
	
	/**
	 * Builds one format from its if, text, desc and v children. It is added to lstFormats only if
	 * every step gets through, so a format with a bad child is dropped whole.
	 */
	boolean loadFormat(Element e)
	throws TransformerException {
		MsgFormat	fmt = new MsgFormat();
		NodeList	nl  = null;

		XPath xpath = XPathFactory.newInstance().newXPath();
		fmt.Svc_s = e.getAttribute("svcid");
		fmt.callback = e.getAttribute("callback");
		fmt.uid = e.getAttribute("uid");
		String errmatch = e.getAttribute("error");
		if (!errmatch.equals(""))
			fmt.setErrorOnMatch(Integer.parseInt(errmatch));
		
		try {
			// Loading conditionals
			nl = (NodeList) xpath.evaluate("if", e, XPathConstants.NODESET);
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				String fn = elem.getAttribute("field");
				String test = elem.getAttribute("test");
				MsgField fld = htFields.get(fn);
				// An unknown field leaves the whole format out.
				if (fld == null) {
					System.out.println("if FIELD " + fn + " not found.");
					return false;
				}
				Object testVal = null;
				int op = 0;
				// A leading "!" sets op to 1 and is stripped, so "!$AMT" becomes op 1 with test
				// "$AMT".
				if (test.startsWith("!")) {
					op = 1;
					test = test.substring(1);
				}
				else
					op = 0;
					
				// "$AMT" compares against field AMT instead of a literal. An unknown field is only
				// logged, and the test gets a null comparison value.
				if (test.startsWith("$")) {
					test = test.substring(1);
					testVal = htFields.get(test);
					if (testVal == null)
						System.out.println("$FIELD " + test + " not found.");
				}
				else
					testVal = test;
				
				IfTest it = new IfTest(fld, op, testVal);
				
				fmt.mfTests.add(it);
			}
			
			// Loading formats
			nl = (NodeList) xpath.evaluate("text", e, XPathConstants.NODESET);
			// With several text children, the last one wins. A literal backslash-n in the XML
			// becomes a real newline.
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				fmt.formatString = elem.getTextContent().replace("\\n", "\n");
				log.info("Loading..." + "format " + fmt.formatString);
			}

			// Loading format description
			nl = (NodeList) xpath.evaluate("desc", e, XPathConstants.NODESET);
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				fmt.desc = elem.getTextContent();
				// An empty description becomes "#" plus the count of formats already loaded; the
				// third format loaded gets "#2".
				if (fmt.desc.equals(""))
					fmt.desc = "#" + lstFormats.size();
			}

			// Loading variables
			nl = (NodeList) xpath.evaluate("v", e, XPathConstants.NODESET);
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				String fn = elem.getAttribute("field");
				elem.getAttribute("type");
				String sub = elem.getAttribute("sub");
				String typev = elem.getAttribute("type");
				MsgField fld = htFields.get(fn);
				
				int valueType = MsgValue.TYPE_TEXT;
				
				// Type names are matched exactly and anything else stays text. A field name ending
				// in "()", such as "ymdhms()", with no known type becomes a function value instead
				// of a field lookup.
				if (typev.equals("USD"))
					valueType = MsgValue.TYPE_USD;
				else if (typev.equals("KRW"))
					valueType = MsgValue.TYPE_KRW;
				else if (typev.equals("KRW1"))
					valueType = MsgValue.TYPE_KRW1;
				else if (typev.equals("LONG"))
					valueType = MsgValue.TYPE_LONG;
				else if (typev.equals("MULTILINE"))
					valueType = MsgValue.TYPE_MULTILINE;
				else if (typev.equals("ESCAPECHAR"))
					valueType = MsgValue.TYPE_ESCAPECHAR;
				else if (fn.endsWith("()"))
					valueType = MsgValue.TYPE_FUNCTION;
				
				if ((fld == null) && (valueType != MsgValue.TYPE_FUNCTION))
					System.out.println("FIELD " + fn + " not found.");
				
				if (valueType == MsgValue.TYPE_FUNCTION) {
					if (sub.equals("")) {
						MsgValue v = new MsgValue(fn, MsgValue.TYPE_FUNCTION);
						fmt.values.add(v);
					} else {
						// sub="2,4" gives offset 2 and length 4 for the extracted text.
						String[] toks = sub.split(",");
						MsgValue v = new MsgValue(fn, MsgValue.TYPE_FUNCTION, Integer.parseInt(toks[0]), Integer.parseInt(toks[1]));
						fmt.values.add(v);
					}
				} else {
					if (sub.equals("")) {
						MsgValue v = new MsgValue(fld, valueType);
						fmt.values.add(v);
					} else {
						String[] toks = sub.split(",");
						MsgValue v = new MsgValue(fld, valueType, Integer.parseInt(toks[0]), Integer.parseInt(toks[1]));
						fmt.values.add(v);
					}
				}
			}
			
			lstFormats.add(fmt);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return false;
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
			return false;
		} catch (DOMException e1) {
			e1.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Synchronized so that two loads cannot interleave their additions to the shared field table
	 * and format list. A second load adds to what is already there: fields are replaced by name
	 * and formats are appended.
	 */
	public synchronized boolean loadDefinition(String path) {
		try {
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing reads only the given file.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder docb = dbf.newDocumentBuilder();
			Document doc = docb.parse(path);
			
			XPath xpath = XPathFactory.newInstance().newXPath();

			NodeList nl = (NodeList) xpath.evaluate(
					"/message-mapping/fields/field", 
					doc,
					XPathConstants.NODESET);
						
			// Fields must be loaded before formats, because loadFormat resolves field names
			// through htFields.
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				loadField(elem);
			}

			nl = (NodeList) xpath.evaluate(
					"/message-mapping/formats/format", 
					doc,
					XPathConstants.NODESET);
						
			// Each loadFormat result is ignored, so a rejected format is simply absent and the
			// load still returns true.
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				loadFormat(elem);
			}

			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
