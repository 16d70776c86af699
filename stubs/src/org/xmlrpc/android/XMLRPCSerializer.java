/*
 * Small stand-in for android-xmlrpc's XMLRPCSerializer, which no registry serves. Written from
 * this app's callers (SecondLifeConnection, and XMLRPCClient for the call's parameters) with only
 * the member they call.
 */
package org.xmlrpc.android;

import android.util.Base64;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XMLRPCSerializer {

	static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

	public XMLRPCSerializer() {
	}

	/**
	 * Writes the type element of one XML-RPC value; the caller has opened the <value> element and
	 * closes it. Maps become <struct> (keys as names), Lists and Object[] <array>, String
	 * <string>, Integer <i4>, Long <i8>, Boolean <boolean> 1/0, Double and Float <double>, Date
	 * <dateTime.iso8601>, byte[] <base64> and null <nil/>.
	 */
	public void serialize(XmlSerializer serializer, Object object) throws IOException {
		if (object == null) {
			serializer.startTag(null, "nil").endTag(null, "nil");
		} else if (object instanceof String) {
			simple(serializer, "string", (String) object);
		} else if (object instanceof Integer) {
			simple(serializer, "i4", object.toString());
		} else if (object instanceof Long) {
			simple(serializer, "i8", object.toString());
		} else if (object instanceof Boolean) {
			simple(serializer, "boolean", ((Boolean) object) ? "1" : "0");
		} else if ((object instanceof Double) || (object instanceof Float)) {
			double value = ((Number) object).doubleValue();
			// XML-RPC has no exponent notation
			simple(serializer, "double", (Double.isNaN(value) || Double.isInfinite(value)) ? Double.toString(value) : new BigDecimal(Double.toString(value)).toPlainString());
		} else if (object instanceof Date) {
			simple(serializer, "dateTime.iso8601", new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) object));
		} else if (object instanceof byte[]) {
			simple(serializer, "base64", Base64.encodeToString((byte[]) object, Base64.NO_WRAP));
		} else if (object instanceof Map) {
			serializer.startTag(null, "struct");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				serializer.startTag(null, "member");
				simple(serializer, "name", String.valueOf(entry.getKey()));
				serializer.startTag(null, "value");
				serialize(serializer, entry.getValue());
				serializer.endTag(null, "value");
				serializer.endTag(null, "member");
			}
			serializer.endTag(null, "struct");
		} else if ((object instanceof List) || (object instanceof Object[])) {
			Iterable<?> items = (object instanceof List) ? (List<?>) object : Arrays.asList((Object[]) object);
			serializer.startTag(null, "array");
			serializer.startTag(null, "data");
			for (Object item : items) {
				serializer.startTag(null, "value");
				serialize(serializer, item);
				serializer.endTag(null, "value");
			}
			serializer.endTag(null, "data");
			serializer.endTag(null, "array");
		} else {
			throw new IOException("Cannot serialize " + object.getClass().getName() + " as an XML-RPC value");
		}
	}

	private static void simple(XmlSerializer serializer, String tag, String text) throws IOException {
		serializer.startTag(null, tag);
		serializer.text(text);
		serializer.endTag(null, tag);
	}
}
