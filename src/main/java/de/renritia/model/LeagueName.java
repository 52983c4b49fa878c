package de.renritia.model;

import java.io.Serializable;

/**
 * The league of a standings row: its name is the header text, and rows of the same league and
 * group share one header.
 */
public class LeagueName implements Serializable {
	public final String name;
	public final String groupID;

	public LeagueName(String name, String groupID) {
		this.name = name;
		this.groupID = groupID;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LeagueName)) {
			return false;
		}
		LeagueName that = (LeagueName) other;
		return java.util.Objects.equals(name, that.name) && java.util.Objects.equals(groupID, that.groupID);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(name, groupID);
	}

	@Override
	public String toString() {
		return name;
	}
}
