/*
 * Small stand-in for android-xmlrpc's XMLRPCClient, which no registry serves. Written from this
 * app's callers (SecondLifeConnection) with only the members they call: one XML-RPC call over
 * HTTP(S), a text/xml POST made with HttpURLConnection, its reply read with the platform's
 * XmlPullParser. Replies map to Java as: struct → HashMap<String, Object>, array → Object[],
 * string (or untyped) → String, int/i4 → Integer, i8 → Long, boolean → Boolean, double → Double,
 * dateTime.iso8601 → Date, base64 → byte[], nil → null.
 */
package org.xmlrpc.android;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class XMLRPCClient {

	private final String uri;

	private final int timeout;

	/**
	 * timeout is in milliseconds and applies to connecting and to each read.
	 */
	public XMLRPCClient(String uri, int timeout) {
		this.uri = uri;
		this.timeout = timeout;
	}

	/**
	 * Calls the method and returns the value of its reply. A fault sent by the server throws an
	 * XMLRPCException with the fault string as its message; a failure to reach the server, a
	 * HTTP status other than 200 or a malformed reply throws one whose cause is that failure.
	 */
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		HttpURLConnection connection = null;
		try {
			byte[] body = methodCall(method, params);

			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP status " + status + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				return methodResponse(parser);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new XMLRPCException(e);
		} catch (XmlPullParserException e) {
			throw new XMLRPCException(e);
		} catch (RuntimeException e) {
			// numbers or dates that don't parse, and the like
			throw new XMLRPCException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] methodCall(String method, Object[] params) throws IOException {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(xml, "UTF-8");
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, "methodCall");
		serializer.startTag(null, "methodName").text(method).endTag(null, "methodName");
		serializer.startTag(null, "params");
		XMLRPCSerializer valueSerializer = new XMLRPCSerializer();
		if (params != null) {
			for (Object param : params) {
				serializer.startTag(null, "param");
				serializer.startTag(null, "value");
				valueSerializer.serialize(serializer, param);
				serializer.endTag(null, "value");
				serializer.endTag(null, "param");
			}
		}
		serializer.endTag(null, "params");
		serializer.endTag(null, "methodCall");
		serializer.endDocument();
		return xml.toByteArray();
	}

	/**
	 * <methodResponse> holds either <params><param><value>, or <fault><value> with a struct of
	 * faultCode and faultString.
	 */
	private static Object methodResponse(XmlPullParser parser) throws XMLRPCException, XmlPullParserException, IOException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "methodResponse");
		parser.nextTag();
		if ("fault".equals(parser.getName())) {
			parser.nextTag();
			Object fault = value(parser);
			String faultString = null;
			if (fault instanceof Map) {
				Object text = ((Map<?, ?>) fault).get("faultString");
				faultString = (text == null) ? null : text.toString();
			}
			throw new XMLRPCException((faultString == null) ? "XML-RPC fault" : faultString);
		}
		parser.require(XmlPullParser.START_TAG, null, "params");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "param");
		parser.nextTag();
		return value(parser);
	}

	/**
	 * Reads from <value> to its end tag.
	 */
	private static Object value(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "value");
		StringBuilder untyped = new StringBuilder();
		Object result = null;
		boolean typed = false;
		int event = parser.next();
		while (event != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.TEXT) {
				untyped.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				if (typed) {
					throw new XmlPullParserException("More than one type in a value", parser, null);
				}
				result = typed(parser);
				typed = true;
			}
			event = parser.next();
		}
		parser.require(XmlPullParser.END_TAG, null, "value");
		return typed ? result : untyped.toString();
	}

	/**
	 * Reads the type element the parser stands on, up to its end tag.
	 */
	private static Object typed(XmlPullParser parser) throws XmlPullParserException, IOException {
		String type = parser.getName();
		if (type.equals("string")) {
			return parser.nextText();
		} else if (type.equals("int") || type.equals("i4")) {
			return Integer.valueOf(parser.nextText().trim());
		} else if (type.equals("i8")) {
			return Long.valueOf(parser.nextText().trim());
		} else if (type.equals("boolean")) {
			String text = parser.nextText().trim();
			return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
		} else if (type.equals("double")) {
			return Double.valueOf(parser.nextText().trim());
		} else if (type.equals("dateTime.iso8601")) {
			String text = parser.nextText().trim();
			try {
				return new SimpleDateFormat(XMLRPCSerializer.DATE_FORMAT, Locale.US).parse(text);
			} catch (ParseException e) {
				throw new XmlPullParserException("Bad dateTime.iso8601: " + text, parser, e);
			}
		} else if (type.equals("base64")) {
			return Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
		} else if (type.equals("nil")) {
			parser.nextText();
			return null;
		} else if (type.equals("struct")) {
			HashMap<String, Object> struct = new HashMap<String, Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				parser.require(XmlPullParser.START_TAG, null, "member");
				String name = null;
				Object memberValue = null;
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("name")) {
						name = parser.nextText();
					} else {
						memberValue = value(parser);
					}
				}
				parser.require(XmlPullParser.END_TAG, null, "member");
				if (name == null) {
					throw new XmlPullParserException("Struct member without a name", parser, null);
				}
				struct.put(name, memberValue);
			}
			parser.require(XmlPullParser.END_TAG, null, "struct");
			return struct;
		} else if (type.equals("array")) {
			ArrayList<Object> items = new ArrayList<Object>();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "data");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				items.add(value(parser));
			}
			parser.require(XmlPullParser.END_TAG, null, "data");
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "array");
			return items.toArray();
		}
		throw new XmlPullParserException("Unknown XML-RPC type " + type, parser, null);
	}
}
