/*
 * Score holding one value in home, printed after a leading space.
 */
package de.renritia.model;

public class SingleValue extends Score {

	public SingleValue(int points) {
		super();
		this.home = points;
	}

	@Override
	public String toString() {
		return " " + home;
	}
}
