/*
 * Serializable holder pairing one string key with one string value.
 */
package de.renritia.model;

import java.io.Serializable;

/**
 * a key-value pair
 */
public class KeyValue implements Serializable {
	public String key;
	public String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
