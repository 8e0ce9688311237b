/*
 * Holds one message as plain fields that Manager fills on receive and reads on send: an ID, the
 * body text, a type name and a map of properties. The ID is set by Manager after a send or a
 * receive. The type defaults to "TextMessage"; Manager also writes "BytesMessage" and
 * "UnknownMessage". Properties can be handled typed, where the stored object keeps its Java class
 * and the getters cast it. They can also be read as strings, where getProperty flattens any value
 * to text and getPropertyType reports its simple class name.
 */
package com.cyvodex.enslib.jms;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plain representation of a JMS message: id, text body, type and properties.
 */
public class Message {
	protected String messageId = null;
	protected String messageText = "";
	/**
	 * Manager's SendMessage accepts only "TextMessage" and "BytesMessage"; any other value makes
	 * the send fail.
	 */
	protected String messageType = "TextMessage";
	// Message properties as key/value pairs; values keep their Java types.
	protected HashMap<String,Object> messageProperties = new HashMap<String,Object>();
	
	public String getMessageId() {
		return this.messageId;
	}
	
	public String getText() {
		return this.messageText;
	}
	
	public void setText(String messageText) {
		this.messageText = messageText;
	}

	public String getType() {
		return this.messageType;
	}
	
	public void setType(String messageType) {
		this.messageType = messageType;
	}
	
	public ArrayList<String> getPropertyKeys() {
		// Returns a new list of the keys, so changing the list does not change the properties.
		return new ArrayList<String>(this.messageProperties.keySet());
  }
	
	/**
	 * A missing key and a null value both give "". A Byte becomes the single character with that
	 * code, so 65 gives "A". A Boolean gives "1" or "0". Anything else uses toString, so Integer
	 * 42 gives "42".
	 */
	public String getProperty(String key) {
		Object value = this.messageProperties.get(key); 
		String stringValue = "";
		if (value == null) {
			// we need to return Strings, even for Byte/Boolean values
			stringValue = "";
		} else if (value instanceof java.lang.Byte) {
			stringValue = Character.toString((char)((Byte)value).intValue());
		} else if (value instanceof java.lang.Boolean) {
			stringValue = ((Boolean)value).booleanValue() ? "1" : "0";
		} else {
			stringValue = value.toString();
		}
	  return stringValue;
	}

	/**
	 * A missing key reports "String", which matches the "" that getProperty returns for it.
	 */
	public String getPropertyType(String key) {
		Object value = this.messageProperties.get(key); 
		// java.lang.String, java.lang.Byte, java.lang.Boolean, java.lang.Short, java.lang.Integer, java.lang.Long, java.lang.Float, java.lang.Double
		// return the simple java type name
		return value!=null ? value.getClass().getSimpleName() : "String";
	}
	
	/**
	 * Each typed getter returns null for a missing key. It throws ClassCastException when the
	 * stored value has another class, for example getIntProperty on a stored Long.
	 */
	public Byte getByteProperty(String key) {
	  return (Byte)this.messageProperties.get(key);
	}
	
	public Boolean getBooleanProperty(String key) {
	  return (Boolean)this.messageProperties.get(key);
	}
	
	public Short getShortProperty(String key) {
	  return (Short)this.messageProperties.get(key);
	}
	
	public Integer getIntProperty(String key) {
	  return (Integer)this.messageProperties.get(key);
	}
	
	/**
	 * Same lookup as getIntProperty under another name.
	 */
	public Integer getIntegerProperty(String key) {
	  return (Integer)this.messageProperties.get(key);
	}
	
	public Long getLongProperty(String key) {
	  return (Long)this.messageProperties.get(key);
	}
	
	public Float getFloatProperty(String key) {
	  return (Float)this.messageProperties.get(key);
	}
	
	public Double getDoubleProperty(String key) {
	  return (Double)this.messageProperties.get(key);
	}
	
	public String getStringProperty(String key) {
	  return (String)this.messageProperties.get(key);
	}
	
	/**
	 * Stores a String, the same as setStringProperty. Any set with an existing key replaces both
	 * the value and its type.
	 */
	public void setProperty(String key, String value) {
    this.messageProperties.put(key, value);
  }

	public void setByteProperty(String key, Byte value) {
    this.messageProperties.put(key, value);
  }
	
	public void setBooleanProperty(String key, Boolean value) {
    this.messageProperties.put(key, value);
  }
	
	public void setShortProperty(String key, Short value) {
    this.messageProperties.put(key, value);
  }
	
	public void setIntProperty(String key, Integer value) {
    this.messageProperties.put(key, value);
  }

	public void setIntegerProperty(String key, Integer value) {
    this.messageProperties.put(key, value);
  }
	
	public void setLongProperty(String key, Long value) {
    this.messageProperties.put(key, value);
  }
	
	public void setFloatProperty(String key, Float value) {
    this.messageProperties.put(key, value);
  }
	
	public void setDoubleProperty(String key, Double value) {
    this.messageProperties.put(key, value);
  }
	
	public void setStringProperty(String key, String value) {
    this.messageProperties.put(key, value);
  }
}
