/*
 * Provides the shared error mapping and value extraction used by the web-service classes.
 * handleError turns a server error number into a RouteServiceException subtype, and the static
 * getters pull typed values out of the maps decoded from XML-RPC responses. The getters cast
 * without checks, so a missing key or an unexpected type surfaces in the caller as a
 * NullPointerException or a ClassCastException.
 */
package it.valnevan.bus.roma.service;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCServerException;

import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.f.errors.ConnectionException;
import it.valnevan.bus.roma.f.errors.ResponseParseException;
import it.valnevan.bus.roma.f.errors.RouteServiceException;
import it.valnevan.bus.roma.f.errors.ServerException;
import it.valnevan.bus.roma.f.errors.TimeoutException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Classe base per la comunicazione con i webservices
 */
public class BaseWebService {
    
    /**
     * Always throws. Error numbers 799, 807, 803 and 804 map to dedicated subclasses, and every
     * other number maps to the plain RouteServiceException.
     */
    protected void handleError(XMLRPCServerException ex) throws RouteServiceException {
        Log.d("WebServerProxy", "WebService Error " + ex.getErrorNr() +
                " message = " + BusUtils.orEmpty(ex.getMessage()));
        switch (ex.getErrorNr()) {
            case 799:
                throw new ServerException();
            case 807:
                throw new TimeoutException();
            case 803:
                throw new ResponseParseException();
            case 804:
                throw new ConnectionException();
            default:
                throw new RouteServiceException();
        }
    }

    
    public static Map<String, Object> getMap(Object data, String key) {
        return (Map<String, Object>) ((Map<String, Object>) data).get(key);
    }
    
    /**
     * Expects the stored value to be an object array and returns a fixed-size list view of it. The
     * element cast is unchecked.
     */
    public static <T> List<T> getList(Object data, String key) {
        return Arrays.asList((T[]) ((Map<String, Object>) data).get(key));
    }
    
    /**
     * Because the value is unboxed, a missing key throws NullPointerException instead of returning
     * false; getDouble and getInt behave the same way.
     */
    public static boolean getBoolean(Map<String, Object> data, String key) {
        return (boolean) data.get(key);
    }
    
    public static String getString(Map<String, Object> data, String key) {
        Object obj= data.get(key);
        if (obj != null) {
            return toText(obj);
        }
        return null;
    }
    
    /**
     * Integers become decimal text, so 42 yields "42"; any other value is cast to String.
     */
    private static String toText(Object o) {
        try {
            if (o instanceof Integer) {
                return String.valueOf(o);
            }
            return (String) o;
        } catch (NumberFormatException ex) {
            Log.e("WebServerProxy", "Cannot retrieve string", ex);
        }
        return null;
    }
    
    public static double getDouble(Map<String, Object> data, String key) {
        return (double) data.get(key);
    }
    
    public static int getInt(Map<String, Object> data, String key) {
        return (int) data.get(key);
    }
    
    public static Date getDate(Map<String, Object> data, String key) {
        return (Date) data.get(key);
    }
    
    /**
     * A value already decoded as a Date is returned as it is. A String is parsed with sdf and
     * yields null when it does not match. A missing key or any other type yields null.
     */
    public static Date parseDate(Map<String, Object> data, String key, SimpleDateFormat sdf) {
        Object oValue = data.get(key);
        if (oValue == null) {
            return null;
        } else if (oValue instanceof Date) {
            return getDate(data, key);
        } else if (oValue instanceof String) {
            Date date = null;
            String value = (String) data.get(key);
            try {
                date = sdf.parse(value);
            } catch (ParseException ex) {
                Log.e("WebServerProxy", "Cannot parse date", ex);
            }
            return date;
        } else {
            return null;
        }
    }
}
