package com.rentavo.m1.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.parser.JSONParser;

public class ObjectPath {
	
	/** The Interface ObjectPathGetter. */
	public interface ObjectPathGetter {
		
		/**
		 * Gets the child at the given index.
		 *
		 * @param parent the parent
		 * @param idx the idx
		 * @return the object
		 * @throws Exception the exception
		 */
		Object get(Object parent, int idx) throws Exception;
		
		/**
		 * Gets the child for the given key.
		 *
		 * @param parent the parent
		 * @param key the key
		 * @return the object
		 * @throws Exception the exception
		 */
		Object get(Object parent, String key) throws Exception;		
	}
	
	/** The Class DefaultObjectPathGetter. Json 형식 기반임. */
	public static class DefaultObjectPathGetter implements ObjectPathGetter {
		
		/**
		 * Gets the element at the given index of a List or array.
		 *
		 * @param parent the parent
		 * @param idx the idx
		 * @return the object
		 * @throws Exception the exception
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object get(Object parent, int idx) throws Exception {
			if (parent == null) {
				throw new Exception("The parent object is null.");
			} else if (parent instanceof List) {		// idx was called in array
				Object unwrap = (List) parent;
				return ((List) unwrap).get(idx);
			} else if (parent instanceof Object[]) {	// idx was called in array
				Object unwrap = (Object[]) (Object[]) parent;
				return ((Object[]) unwrap)[idx];
			} else {
				throw new Exception("The parent object is not a List.");
			}
		}
		
		/**
		 * Gets the value for the given key of a Map.
		 *
		 * @param parent the parent
		 * @param key the key
		 * @return the object
		 * @throws Exception the exception
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Object get(Object parent, String key) throws Exception {
			if (parent == null) {
				throw new Exception("The parent object is null.");
			} else if (parent instanceof Map) {		// key was called in object
				Object unwrap = (Map) parent;
				return ((Map) unwrap).get(key);
			} else {
				throw new Exception("The parent object is not a Map.");
			}
		}
	}
	
	/** The DEFAULT object path getter. */
	// 디폴트 Json 문서 Object 접근용 Object getter
	public static final ObjectPathGetter defaultObjectPathGetter = new DefaultObjectPathGetter();
	
	/** The Constant ObjectSlicePattern. */
	private static final Pattern ObjectSlicePattern = Pattern.compile("(\\[[^\\[\\]]+\\])|(\\.(\\\\.|[^\\.\\[])+)");
	
	/** The Constant NormalizeExpressionPattern. */
	private static final Pattern NormalizeExpressionPattern = Pattern.compile("\\[('|\")(.+)(\\1)\\]");
	
	/** The Constant ArrayExpressionPattern. */
	private static final Pattern ArrayExpressionPattern = Pattern.compile("([^\\[]*)\\[(\\d+)\\]");

	/**
	 * Find a value from object.
	 *
	 * @param o the root object
	 * @param path the path
	 * @param objectPathGetter the object path getter
	 * @return the object
	 * @throws Exception the exception
	 */
	public static Object findObjectPath(Object o, String path, ObjectPathGetter objectPathGetter) throws Exception {
		if (path.length() == 0) {
			return null;
		}

		if (path.charAt(0) != '.' && path.charAt(0) != '[') {
			path = "." + path;
		}

		Object currentObject = o;

		Matcher mObjectOrArray = ObjectSlicePattern.matcher(path);

		while (mObjectOrArray.find()) {
			String objectOrArray = mObjectOrArray.group();
			
			objectOrArray = objectOrArray.replaceAll("\\\\.", ".");		//이스케이프된 구분자 처리
			objectOrArray = NormalizeExpressionPattern.matcher(objectOrArray).replaceAll("\\.$2");
			
			Matcher mIndex = ArrayExpressionPattern.matcher(objectOrArray);
			if (mIndex.lookingAt()) {
				// It's an array
				String indexStr = mIndex.group(2);
				int index = Integer.parseInt(indexStr);

				try {
					currentObject = objectPathGetter.get(currentObject, index);
				} catch (Exception e) {
					throw new Exception(String.format("ERROR map path (Index %d %s in %s), %s", mObjectOrArray.start(), objectOrArray, path, e.getMessage()));
				}
			} else {
				if (objectOrArray.length() > 0) {
					// It's an object
					
					try {
						currentObject = objectPathGetter.get(currentObject, objectOrArray.substring(1));
					} catch (Exception e) {
						throw new Exception(String.format("ERROR map path(Index %d %s at %s), %s", mObjectOrArray.start(), objectOrArray, path, e.getMessage()));
					}
				} else {
					throw new Exception(String.format("ERROR map path(Index %d %s at %s)", mObjectOrArray.start(), objectOrArray, path));
				}
			}
		}

		return currentObject;
	}
	
	public static void main(String[] args) throws Exception {
		Map<String, Object> h = new HashMap<String, Object>();
		ArrayList<Object> al = new ArrayList<Object>();

		Map<String, Object> h_0 = new HashMap<String, Object>();
		Map<String, Object> h_0_0 = new HashMap<String, Object>();
		h_0_0.put("sub", "sub_value");
		h_0.put("abc", h_0_0);
		h_0.put("def", "def_value");
		String[] ss = {"ss1", "ss2"};
		h_0.put("qwe", ss);

		al.add(h_0);

		h.put("rows", al);

		String path = "rows[0]['abc'][\"sub\"]";
		System.out.println(ObjectPath.findObjectPath(h, path, ObjectPath.defaultObjectPathGetter));

		path = "rows[0].def";
		System.out.println(ObjectPath.findObjectPath(h, path, ObjectPath.defaultObjectPathGetter));

		path = "rows[0].qwe[1]";
		System.out.println(ObjectPath.findObjectPath(h, path, ObjectPath.defaultObjectPathGetter));

		
	    String jsonString = "{\n" +
	            "\t\"te.st\": {\n" +
	            "\t\t\"def\": [\n" +
	            "\t\t\t\"abc\",\n" +
	            "\t\t\t[\n" +
	            "                \"any\",\n" +
	            "                {\n" +
	            "                    \"as.ad\": {\n" +
	            "                        \"개별\": {\n" +
	            "                            \"아무거나\": {\n" +
	            "                                \"value\": \"Fail\"\n" +
	            "                            },\n" +
	            "                            \"전체.발송\": {\n" +
	            "                                \"value\": \"Fail\",\n" +
	            "                                \"int\": 0\n" +
	            "                            }\n" +
	            "                        },\n" +
	            "                        \"그룹\": {\n" +
	            "                            \"아무거나\": {\n" +
	            "                                \"value\": \"Fail\"\n" +
	            "                            },\n" +
	            "                            \"전체.발송\": {\n" +
	            "                                \"value\": \"Success\",\n" +
	            "                                \"int\": 1\n" +
	            "                            }\n" +
	            "                        }\n" +
	            "                    }\n" +
	            "                }\n" +
	            "\t\t\t]\n" +
	            "\t\t]\n" +
	            "\t},\n" +
	            "    \"hij\": \"hij\"\n" +
	            "}\n";
	    Object jObject = new JSONParser().parse(jsonString);
	    
	    path = "te\\.st.def[1]sss[1].as\\.ad.그룹['전체.발송'].value";
	    System.out.println(ObjectPath.findObjectPath(jObject, path, ObjectPath.defaultObjectPathGetter));
	    
	    jsonString = "[1, 2, 3]";
	    jObject = new JSONParser().parse(jsonString);
	    System.out.println(ObjectPath.findObjectPath(jObject, "[1]", ObjectPath.defaultObjectPathGetter));
	}
}
