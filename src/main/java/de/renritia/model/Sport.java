/*
 * Sport kinds; switches on them single out SPORT_SOCCER and treat others alike.
 */
package de.renritia.model;

public enum Sport {
	SPORT_NONE,
	SPORT_HANDBALL,
	SPORT_SOCCER, 
	SPORT_BEACHHANDBALL;
}
