package stubs.server;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XML-RPC wire format: reads a methodCall, writes a methodResponse or a fault.
 * Structs are Maps, arrays Lists, and the scalars String, Integer, Boolean, Double, Date and null.
 */
final class XmlRpc {

    /** An error answered as an XML-RPC fault. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final String method;
    final List<Object> params = new ArrayList<>();

    XmlRpc(InputStream in) throws Fault {
        try {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            method = child(call, "methodName").getTextContent().trim();
            Element list = child(call, "params");
            if (list != null) {
                for (Element param : children(list)) {
                    params.add(read(child(param, "value")));
                }
            }
        } catch (Exception ex) {
            throw new Fault(803, "Richiesta non valida: " + ex);
        }
    }

    private static Object read(Element value) throws Exception {
        List<Element> typed = children(value);
        if (typed.isEmpty()) {
            return value.getTextContent();
        }
        Element t = typed.get(0);
        String text = t.getTextContent().trim();
        switch (t.getTagName()) {
            case "string": return t.getTextContent();
            case "int": case "i4": return Integer.valueOf(text);
            case "boolean": return "1".equals(text);
            case "double": return Double.valueOf(text);
            // Dashes are removed first, so a date written with dashes is read as well as the basic
            // form that the XML-RPC specification shows. The time is taken in the server's default
            // time zone.
            case "dateTime.iso8601": return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(text.replace("-", ""));
            case "nil": return null;
            case "struct":
                Map<String, Object> struct = new LinkedHashMap<>();
                for (Element member : children(t)) {
                    struct.put(child(member, "name").getTextContent(), read(child(member, "value")));
                }
                return struct;
            case "array":
                List<Object> array = new ArrayList<>();
                for (Element item : children(child(t, "data"))) {
                    array.add(read(item));
                }
                return array;
            default: throw new IllegalArgumentException("tipo " + t.getTagName());
        }
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    static String response(Object result) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>"
                + write(new StringBuilder(), result) + "</param></params></methodResponse>";
    }

    static String fault(Fault fault) {
        Map<String, Object> struct = new LinkedHashMap<>();
        struct.put("faultCode", fault.code);
        struct.put("faultString", fault.getMessage());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault>"
                + write(new StringBuilder(), struct) + "</fault></methodResponse>";
    }

    private static StringBuilder write(StringBuilder b, Object o) {
        b.append("<value>");
        if (o == null) {
            // Null is written as <nil/>, an extension that the base XML-RPC specification does not
            // define, so only clients that know that extension can read such a value.
            b.append("<nil/>");
        } else if (o instanceof Integer) {
            b.append("<int>").append(o).append("</int>");
        } else if (o instanceof Boolean) {
            b.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else if (o instanceof Double) {
            b.append("<double>").append(o).append("</double>");
        } else if (o instanceof Date) {
            b.append("<dateTime.iso8601>").append(new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format((Date) o))
                    .append("</dateTime.iso8601>");
        } else if (o instanceof Map) {
            b.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append("<member><name>").append(e.getKey()).append("</name>");
                write(b, e.getValue()).append("</member>");
            }
            b.append("</struct>");
        } else if (o instanceof List) {
            b.append("<array><data>");
            for (Object item : (List<?>) o) {
                write(b, item);
            }
            b.append("</data></array>");
        } else {
            b.append("<string>").append(o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</string>");
        }
        return b.append("</value>");
    }
}
