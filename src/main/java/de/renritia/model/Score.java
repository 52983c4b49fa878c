/*
 * Serializable home/away score with an overtime flag, ordered and compared for equality through
 * compareScores; it also parses "home:away" text and can replace itself with league points for a
 * result.
 */
package de.renritia.model;

import java.io.Serializable;

public class Score implements Serializable, Comparable {

	//####################################################################################
	// MEMBERS
	
	public int home;
	public int away;
	
	/**
	 * Set only by the three-argument constructor; it affects ordering and equals but not toString.
	 */
	private boolean overtime;
	
	
	// @see Comparable
	@Override
	public int compareTo(Object another) {
		Score other = (Score) another;
		return this.compareScores(other);
	}
	
	
	//####################################################################################
	// CONSTRUCTOR
	
	public Score() { }
	
	public Score(int home, int away) {
		this();
		
		this.home = home;
		this.away = away;
	}

	public Score(int home, int away, boolean overtime) {
		this(home, away);
		
		this.overtime = overtime;
	}
	
	
	//####################################################################################
	// PUBLIC INTERFACE
	
	@Override
	public String toString() {
		return this.home + ":" + this.away;
	}
	
	public boolean isZero() {
		return this.home == 0 && this.away == 0;
	}
	
	public int compareScores(Score other) {
		
		// A higher home count sorts later; on equal home a higher away count sorts earlier, so 2:1
		// versus 2:3 returns 3 - 1 = 2.
		if(this.home != other.home) {
			return this.home - other.home;
		}
		
		if(this.away != other.away) {
			return other.away - this.away;
		}
		
		// With equal counts an overtime score sorts before a regular one.
		if(this.overtime != other.overtime) {
			return this.overtime ? -1 : 1;
		}
		
		return 0;
	}
	
	@Override
	public boolean equals(Object other) {
		if(!(other instanceof Score)) {
			return false;
		}
		
		return this.compareScores((Score) other) == 0;
	}
	
	/**
	 * will translate the result and set home:away
	 * @param home
	 * @param away
	 * @param sport
	 */
	public void setResult(int home, int away, Sport sport) {
		// Stores points, not goals: soccer 2:1 becomes 3:0, handball 25:25 becomes 1:1.
		Score points = computePoints(home, away, sport);
		this.home = points.home;
		this.away = points.away;
	}
	
	public static Score parse(String scoreString) {
		
		Score score = new Score();
		
		try{
			// Splits at the first colon, so "3:2" gives 3 and 2; null input, a missing colon or a
			// non-number part throws here and the catch yields 0:0, which isNullOrEmpty also
			// treats as empty.
			int home = Integer.parseInt( scoreString.substring( 0, scoreString.indexOf(":") ) );
			int away = Integer.parseInt( scoreString.substring( scoreString.indexOf(":") + 1 ) );
			
			score.home = home;
			score.away = away;
		}
		catch (Exception ex) {
			score.home = 0;
			score.away = 0;
		}
		
		return score;
	}
	
	public static boolean isNullOrEmpty(Score score) {
		return score == null || score.isZero();
	}
	
	
	//####################################################################################
	// HELPER
	
	/**
	 * computes the points of the teams, translating the result
	 * @param home
	 * @param away
	 * @param sport
	 * @return a score object containing the points, NOT the result
	 */
	private static Score computePoints(int home, int away, Sport sport) {
		
		Score points = new Score();
		
		int winPoints;
		
	    // A null sport throws NullPointerException in this switch; every sport but soccer gets 2
	    // points for a win.
	    switch (sport) {
			case SPORT_SOCCER:
			    winPoints = 3;
			    break;
			
			default:
			    winPoints = 2;
			    break;
		}
	    
		points.home = home > away ? winPoints : home == away ? 1 : 0;
		points.away = away > home ? winPoints : home == away ? 1 : 0;
	
		return points;
	}
}
