/*
 * Subclass of MsgMap whose only change is how formats are loaded; mapping is inherited unchanged.
 * Each if-test becomes an IfTestPattern carrying a pattern mode taken from the "pattern"
 * attribute. Value entries recognise only USD, KRW, KRW1, LONG and MULTILINE, so every v entry is
 * a field lookup. Any other type name, including ESCAPECHAR, is treated as text.
 */
package com.rentavo.m1.msggen;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Message to or from binary stream mapper
 */
public class MsgMapPattern extends MsgMap {
	public MsgMapPattern() {
		super();
	}

	@Override
	boolean loadFormat(Element e) throws TransformerException {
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
				// Read next to the test. An absent attribute gives "", which maps to pattern mode
				// 0.
				String pattern = elem.getAttribute("pattern");
				MsgField fld = htFields.get(fn);
				// An unknown field leaves the whole format out.
				if (fld == null) {
					System.out.println("if FIELD " + fn + " not found.");
					return false;
				}
				Object testVal = null;
				int op = 0;
				if (test.startsWith("!")) {
					op = 1;
					test = test.substring(1);
				}
				else
					op = 0;
					
				if (test.startsWith("$")) {
					test = test.substring(1);
					testVal = htFields.get(test);
					if (testVal == null)
						System.out.println("$FIELD " + test + " not found.");
				}
				else
					testVal = test;
				
				// 1: pattern match, 2: pattern find
				int pt = 0;
				// Any value other than "true" or "find", including an empty one, leaves pt at 0.
				if (pattern.equals("true"))
					pt = 1;
				else if (pattern.equals("find"))
					pt = 2;
				
				// The pattern mode travels with the test. How each mode is applied is decided by
				// IfTestPattern.
				IfTest it = new IfTestPattern(fld, op, testVal, pt);
				
				fmt.mfTests.add(it);
			}
			
			// Loading formats
			nl = (NodeList) xpath.evaluate("text", e, XPathConstants.NODESET);
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				fmt.formatString = elem.getTextContent().replace("\\n", "\n");
				log.info("Loading..." + "format " + fmt.formatString);
			}

			// Loading format description
			nl = (NodeList) xpath.evaluate("desc", e, XPathConstants.NODESET);
			// Same numbering as the base class: an empty description becomes "#" plus the number
			// of formats loaded so far.
			for (int i=0; i<nl.getLength(); i++)
			{
				Element elem = (Element)nl.item(i);
				fmt.desc = elem.getTextContent();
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
				
				// Names ending in "()" get no special handling here, so they are looked up as
				// fields, logged when absent, and stored with a null field.
				if (fld == null)
					System.out.println("FIELD " + fn + " not found.");
				
				if (sub.equals("")) {
					MsgValue v = new MsgValue(fld, valueType);
					fmt.values.add(v);
				} else {
					// sub="0,8" gives offset 0 and length 8.
					String[] toks = sub.split(",");
					MsgValue v = new MsgValue(fld, valueType, Integer.parseInt(toks[0]), Integer.parseInt(toks[1]));
					fmt.values.add(v);
				}
			}
			
			lstFormats.add(fmt);
		} catch (IllegalArgumentException e1) {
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
}
