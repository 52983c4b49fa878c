package de.renritia.model;

import java.io.Serializable;

/**
 * Common base for match models; info may be null.
 */
public class MatchBase implements Serializable {

	/**
	 * additional info (key, value)
	 */
	public KeyValue info;
	
	public MatchBase() {
		
	}
}
