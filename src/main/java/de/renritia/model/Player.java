/*
 * Serializable player with name, number and position strings, whose natural order is
 * compareByNumber.
 */
package de.renritia.model;

import android.text.TextUtils;

import java.io.Serializable;

public class Player implements Serializable, Comparable{

	//####################################################################################
	// PUBLIC MEMBERS
	
    public String name;
    public String number;
    public String position;

	
	// @see Comparable
	@Override
	public int compareTo(Object another) {
		// A non-Player argument makes this cast throw ClassCastException.
		Player other = (Player) another;
		return this.compareByNumber(other);
	}
	
	
	//####################################################################################
	// CONSTRUCTOR
	
	public Player() { }
	
	public Player(String name, String number, String position){
		
		this.name     = name;
		this.number   = number;
		this.position = position;
	}
	
	
	//####################################################################################
	// PUBLIC INTERFACE
    
	public int compareByNumber(Player other) {

		int ret = 0;
		
		// The name is compared first: numerically when both are digits only, so "2" precedes "10"
		// (2 - 10 = -8), otherwise as text; a null name on either side leaves 0.
		if (this.name != null && other.name != null) {
			// always make sure we have digits on both sides!
			if (TextUtils.isDigitsOnly(this.name) && TextUtils.isDigitsOnly(other.name)) {
				ret = Integer.parseInt(this.name) - Integer.parseInt(other.name);
			}
			else {
				// compare alpha-numerical
				ret = this.name.compareTo(other.name);	
			}
		}
		
		// (2) equal names -> compare by number
		if(ret != 0) {
			return ret;
		}
		
		// Numbers are compared as text, so "10" sorts before "9"; a null number leaves the result
		// 0.
		if(this.number != null && other.number != null) {
			ret = this.number.compareTo(other.number);
		}
		
		return ret;
	}
	
	public String getDisplayName() {
		// A null name or number is concatenated as the text "null".
		return this.name + " (" + this.number + ")";
	}
	
	@Override
	public String toString() {
		return this.name;
	}

}
