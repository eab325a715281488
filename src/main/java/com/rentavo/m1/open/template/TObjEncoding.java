/*
 * Supplies four template methods (Base64, URL-safe Base64, URL encode and URL decode) through a
 * hash model whose keys are resolved in get(). Each method checks its argument count and types,
 * falls back to the JVM default charset when none is given, and wraps encoder errors as
 * TemplateModelException so that they appear as template errors. The two Base64 methods share the
 * same argument handling and differ only in the Base64Tool method they call.
 */
package com.rentavo.m1.open.template;

import com.rentavo.m1.util.Base64Tool;
import com.rentavo.m1vela.ftl.ByteSequence;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

/**
 * toBase64Encode(data, withoutPadding, enc) : data를 Base64인코딩수행, data = String or ByteSequence, withoutPadding = padding 제외 여부
 * (optional.. default is false), enc = 문자열변환인 경우에 사용할 인코딩방식 (optional.. default is 시스템 기본 charset)
 * 
 * toBase64UrlEncode(data, withoutPadding, enc) : data를 URL-safe Base64인코딩수행, 인자는 toBase64Encode와 같음
 * 
 * urlEncode(data, enc) / urlDecode(data, enc) : URL 인코딩/디코딩 수행, enc = 인코딩방식(optional.. default is 시스템 기본 charset)
 * 
 */
public class TObjEncoding implements TemplateHashModel {

	/**
	 * Data arrives either as a SimpleScalar string, turned into bytes with the charset, or as a
	 * ByteSequence whose raw bytes are used unchanged; the charset applies only to strings.
	 */
	TemplateMethodModelEx Base64Encode = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {
			String v = "";
			byte[] bytesData = null;
			boolean withoutPadding = false;
			String charsetName = Charset.defaultCharset().toString();

			if (args.size() < 1)
				throw new TemplateModelException("1st Must have String data or ByteSequence, 2st Optional, withoutPadding boolean data");

			if (args.get(0) instanceof SimpleScalar)
				v = args.get(0).toString();
			else if (args.get(0) instanceof ByteSequence) {
				ByteSequence bs = (ByteSequence) args.get(0);
				bytesData = bs.getBaseBytes();
			} else
				throw new TemplateModelException("1st Must have String data or ByteSequence");

			// The optional second argument must be a boolean model; true drops the trailing '='
			// padding, so 'ab' gives YWI= with padding and YWI without.
			if (args.size() > 1) {
				if (!(args.get(1) instanceof TemplateBooleanModel))
					throw new TemplateModelException("2st Must be boolean data");

				TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(1);

				withoutPadding = tbm.getAsBoolean();
			}

			// The optional third argument names the charset; an unknown name raises
			// UnsupportedEncodingException, which is wrapped below.
			if (args.size() > 2) {
				if (!(args.get(2) instanceof SimpleScalar))
					throw new TemplateModelException("3st Must be String data");

				charsetName = args.get(2).toString();
			}

			// An empty v selects the byte branch. That is the case for ByteSequence input, and
			// also for an empty string argument, where bytesData is still null when it is passed
			// to Base64Tool.
			if (v.equals(""))
				v = Base64Tool.encodeBase64String(bytesData, withoutPadding);
			else {
				try {
					v = Base64Tool.encodeBase64String(v.getBytes(charsetName), withoutPadding);
				} catch (UnsupportedEncodingException e) {
					throw new TemplateModelException(e);
				}
			}

			return new SimpleScalar(v);
		}
	};

	/**
	 * Same argument rules as Base64Encode; only the encoder differs, producing the URL-safe
	 * alphabet with '-' and '_' in place of '+' and '/'.
	 */
	TemplateMethodModelEx Base64UrlEncode = new TemplateMethodModelEx() {
		public Object exec(List args) throws TemplateModelException {
			String v = "";
			byte[] bytesData = null;
			boolean withoutPadding = false;
			String charsetName = Charset.defaultCharset().toString();

			if (args.size() < 1)
				throw new TemplateModelException("1st Must have String data or ByteSequence, 2st Optional, withoutPadding boolean data");

			if (args.get(0) instanceof SimpleScalar)
				v = args.get(0).toString();
			else if (args.get(0) instanceof ByteSequence) {
				ByteSequence bs = (ByteSequence) args.get(0);
				bytesData = bs.getBaseBytes();
			} else
				throw new TemplateModelException("1st Must have String data or ByteSequence");

			if (args.size() > 1) {
				if (!(args.get(1) instanceof TemplateBooleanModel))
					throw new TemplateModelException("2st Must be boolean data");

				TemplateBooleanModel tbm = (TemplateBooleanModel) args.get(1);

				withoutPadding = tbm.getAsBoolean();
			}

			if (args.size() > 2) {
				if (!(args.get(2) instanceof SimpleScalar))
					throw new TemplateModelException("3st Must be String data");

				charsetName = args.get(2).toString();
			}

			// Mirrors the branch in Base64Encode, so the same empty-string rule applies.
			if (v.equals(""))
				v = Base64Tool.encodeBase64UrlString(bytesData, withoutPadding);
			else {
				try {
					v = Base64Tool.encodeBase64UrlString(v.getBytes(charsetName), withoutPadding);
				} catch (UnsupportedEncodingException e) {
					throw new TemplateModelException(e);
				}
			}

			return new SimpleScalar(v);
		}
	};

	TemplateMethodModelEx urlEncode = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args) throws TemplateModelException {
			String v = "";
			String returV = "";
			String charSet = "";

			if (args.size() < 1)
				throw new TemplateModelException("1st Param Must be String data, 2st Param Optional-enc");

			if (!(args.get(0) instanceof SimpleScalar))
				throw new TemplateModelException("1st Param Must be String data");

			v = args.get(0).toString();

			// The optional second argument is the charset name; for example 'a b&c' encodes to
			// a+b%26c, with the space becoming '+' as in form encoding.
			if (args.size() > 1) {
				if (!(args.get(1) instanceof SimpleScalar))
					throw new TemplateModelException("2nd Must be String data");

				charSet = args.get(1).toString();
			} else {
				charSet = Charset.defaultCharset().toString();
			}

			// An unsupported charset name raises a template error.
			try {
				returV = URLEncoder.encode(v, charSet);
			} catch (UnsupportedEncodingException e) {
				throw new TemplateModelException(e);
			}

			return new SimpleScalar(returV);
		}

	};

	TemplateMethodModelEx urlDecode = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args) throws TemplateModelException {
			String v = "";
			String returV = "";
			String charSet = "";

			if (args.size() < 1)
				throw new TemplateModelException("1st Param Must be String data, 2st Param Optional-enc");

			if (!(args.get(0) instanceof SimpleScalar))
				throw new TemplateModelException("1st Param Must be String data");

			v = args.get(0).toString();

			// Decoding reverses urlEncode only when both use the same charset, since multi-byte
			// %XX sequences are read back as bytes in that charset; '+' decodes to a space.
			if (args.size() > 1) {
				if (!(args.get(1) instanceof SimpleScalar))
					throw new TemplateModelException("2nd Must be String data");

				charSet = args.get(1).toString();
			} else {
				charSet = Charset.defaultCharset().toString();
			}

			try {
				// A malformed '%' sequence makes URLDecoder throw IllegalArgumentException, which
				// is not caught here. An unsupported charset raises a template error.
				returV = URLDecoder.decode(v, charSet);
			} catch (UnsupportedEncodingException e) {
				throw new TemplateModelException(e);
			}

			return new SimpleScalar(returV);
		}

	};

	/**
	 * Keys are case-sensitive, and the template names toBase64Encode and toBase64UrlEncode differ
	 * from the field names; unknown keys return null.
	 */
	public TemplateModel get(String name) throws TemplateModelException {
		if (name.equals("toBase64Encode"))
			return Base64Encode;
		if (name.equals("toBase64UrlEncode"))
			return Base64UrlEncode;
		if (name.equals("urlEncode"))
			return urlEncode;
		if (name.equals("urlDecode"))
			return urlDecode;
		return null;
	}

	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

	static public TemplateModel newInstance() {
		return new TObjEncoding();
	}
}
