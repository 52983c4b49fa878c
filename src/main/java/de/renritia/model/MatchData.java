/*
 * Serializable match record of date, venue, referee and attendance strings plus event arrays, with
 * checks for which arrays hold entries.
 */
package de.renritia.model;

public class MatchData extends MatchBase {

	public String date;

	public String venue;

	public String referee;

	public String attendance;
	
	public StringPair[] notices;
	
	public Advisor[] goals;
	
	public Advisor[] cards;
	
	public Advisor[] substitutions;
	
	public Venue[] penalties;
	
	/**
	 * Empty means no inherited info and every array null or zero-length; the four string fields
	 * are not checked.
	 */
	public boolean isEmpty() {
		return info == null
			&& !hasNotices()
			&& !hasGoals()
			&& !hasCards()
			&& !hasSubstitutions()
			&& !hasPenalties();
	}
	
	private boolean hasNotices() {
	    return notices != null && notices.length > 0;
	}
	
  public boolean hasGoals() {
	    return goals != null && goals.length > 0;
	}
	
  public boolean hasCards() {
	    return cards != null && cards.length > 0;
	}

  public boolean hasSubstitutions() {
	    return substitutions != null && substitutions.length > 0;
	}
	
  public boolean hasPenalties() {
	    return penalties != null && penalties.length > 0;
	}
}
