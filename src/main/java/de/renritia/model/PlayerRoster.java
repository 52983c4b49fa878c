package de.renritia.model;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public class PlayerRoster {
	
    public TreeMap<String, Player> homePlayers;
    public TreeMap<String, Player> awayPlayers;
    public TreeMap<String, Player> officials;
    public TreeMap<String, Player> reserves;

	
	public PlayerRoster() {
		this.homePlayers = new TreeMap<String, Player>( new NumericAwareComparator() );
		this.awayPlayers = new TreeMap<String, Player>( new NumericAwareComparator() );
		this.officials   = new TreeMap<String, Player>( new NumericAwareComparator() );
		this.reserves    = new TreeMap<String, Player>( new NumericAwareComparator() );
	}

	/**
	 * Referees come first, followed by officials' display names in map order; officials being null
	 * returns null, and referees must not be null.
	 */
	public static String[] mergeNames(TreeMap<String, Player> officials, String[] referees) {
		if (officials == null) {
			return null;
		}
		
		String[] res  = new String[officials.size() + referees.length];
		int runner    = 0;
		Iterator<Player> it   = officials.values().iterator();
		
		for (String referee : referees) {
			res[runner] = referees[runner];
			runner++;
		}
		
		while(it.hasNext()){
			Player official = it.next();
			res[runner++] = official.getDisplayName();
		}
		
		return res;
	}
	
	
	/**
	 * compares numerically if both sides are digits only, otherwise alpha-numerically
	 */
	private class NumericAwareComparator implements Comparator<String>{

		public int compare(String o1, String o2) {
			return compareNumeric( o1,  o2);
		}

		
		public int compareNumeric( String one, String two) {
			if (!one.isEmpty() && !two.isEmpty() && TextUtils.isDigitsOnly(one) && TextUtils.isDigitsOnly(two)) {
				// "2" sorts before "10"; an empty key, such as a player without a shirt number,
				// compares as text. A null key throws, and digits too long for an int make
				// parseInt throw.
				return Integer.parseInt(one) - Integer.parseInt(two);
			}
			else {
				// compare alpha-numerical
				return one.compareTo(two);
			}
		}
		
	}
}
