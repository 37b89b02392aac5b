/*
 * Gives typed, read-only access to a decoded response map. Each getter casts the stored value, so
 * a wrong type throws ClassCastException and a missing key yields null. getChild and childOf wrap
 * a nested map the same way, so a response can be walked one key at a time.
 */
package it.valnevan.bus.roma.service;

import java.lang.reflect.Array;
import java.util.Map;

public class ResponseWrapper {
    
    private Map<String, Object> data;
    
    public ResponseWrapper(Map<String, Object> data) {
        this.data = data;
    }
    
    private Object lookup(String key) {
        return data.get(key);
    }
    
    public boolean hasKey(String key) {
        return data.containsKey(key);
    }
    
    public Integer getInteger(String key) {
        return (Integer) lookup(key);
    }
    
    public String getString(String key) {
        return (String) lookup(key);
    }
    
    public Object[] getArray(String key) {
        return (Object[]) lookup(key);
    }
    
    @SuppressWarnings("unchecked")
    public <T> T[] getTypedArray(String key, Class<? extends T[]> cls) {
        Object[] arr = getArray(key);
        T[] typedArr;
        if (Object[].class.equals(cls)) {
            typedArr = (T[]) new Object[arr.length];
        } else {
            typedArr = (T[]) Array.newInstance(cls.getComponentType(), arr.length);
        }
        System.arraycopy(arr, 0, typedArr, 0, arr.length);
        return typedArr;
    }
    
    @SuppressWarnings(value = "unchecked")
    public Map<String, Object> getMap(String key) {
        return (Map<String, Object>) lookup(key);
    }

    public ResponseWrapper getChild(String key) {
        return new ResponseWrapper(getMap(key));
    }
    
    public static ResponseWrapper childOf(ResponseWrapper wrapper, String key) {
        return new ResponseWrapper(wrapper.getMap(key));
    }
}
