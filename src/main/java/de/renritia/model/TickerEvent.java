/*
 * Serializable live-ticker event that renders itself as HTML-ready text through formatMessage.
 * formatMessage chooses a string resource by event type and sport, fills it with team name, scores
 * and player details through private helpers, appends the minute and any extra text, and turns
 * newlines into <br/>. Resources are read through Application.getInstance(), so formatting needs
 * the app instance in place. Events are equal when their eventId matches, and each starts with
 * status STATUS_UNPROCESSED and a creation timestamp.
 */
package de.renritia.model;

import android.text.TextUtils;

import de.renritia.activity.Application;
import de.tustengern.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TickerEvent implements Serializable {

	//####################################################################################
	/**
	 * enumeration of statii
	 */
	public enum Status {
		STATUS_NONE,
		STATUS_UNPROCESSED,
		STATUS_SENDING,
		STATUS_SENT,
		STATUS_ERROR;
	}
	
	//####################################################################################
	/**
	 * enumeration of event types
	 */
	public enum Type {
		/**
		 * formatMessage handles every type except TYPE_NONE, which reaches its default and throws
		 * IllegalArgumentException.
		 */
		TYPE_NONE,
		TYPE_GOAL,
		TYPE_YELLOW,
		TYPE_RED,
		TYPE_2MIN,
		TYPE_PENALTY_PLACEHOLDER,
		TYPE_TTO,
		TYPE_HALFTIME,
		TYPE_END,
		TYPE_NO_GOAL_PLACEHOLDER,
		TYPE_LINEUP,				// the team's lineup
		TYPE_SWITCH,				// a player is replaced by another
		TYPE_YELLOW_RED,
		TYPE_MISSED,
		TYPE_PARRIED,
		TYPE_PENALTY_GOAL,
		TYPE_PENALTY_MISSED,
		TYPE_PENALTY_PARRIED,
		TYPE_TEXT_MESSAGE;
	}
	
	//####################################################################################
	
	public int eventId;
	/**
	 * period is stored but not read by formatMessage; time is the value printed by timeText.
	 */
	public int period;
	public int time;
	public Type type;
	/**
	 * player fills the player slot of most messages and the first name/number pair of a
	 * substitution; lineup holds a team's players for TYPE_LINEUP, and its first entry gives the
	 * second pair of a substitution.
	 */
	public Player player;
	public Player[] lineup;
	public int homeScore;
	public int awayScore;
	public long timestamp;
	public String teamName;
	public Status status     		= Status.STATUS_UNPROCESSED;
	public String extraText;
	public boolean active;
	
	
	//####################################################################################
	// CONSTRUCTORS
	
	public TickerEvent(Type type) {
		this.type 			= type;
		// Every constructor chains here, so each event is stamped with the wall-clock milliseconds
		// of its creation.
		this.timestamp      = System.currentTimeMillis();
	}
	
	public TickerEvent(Type type, int period, int time) {
		this(type);
		
		this.period = period;
		this.time   = time;
	}
	
	public TickerEvent(Type type, int period, int time, String teamName) {
		this(type, period, time);
		
		this.teamName = teamName;
	}
	
	public TickerEvent(Type type, int period, int time, String teamName, int homeScore, int awayScore) {
		this(type, period, time, teamName);
		
		this.homeScore = homeScore;
		this.awayScore = awayScore;
	}
	
    @Override
    public boolean equals(Object o_) {
        boolean result = false;
        if ((o_ != null) && o_ instanceof TickerEvent) {
            // Identity is eventId alone, so two events left at the default id 0 are equal and
            // collapse in a set or map.
            result = eventId == ((TickerEvent) o_).eventId;
        }
        return result;
    }
    
    @Override
    public int hashCode() {
    	// Matches equals: the hash is the eventId value itself.
    	return Integer.valueOf(eventId).hashCode();
    }
	

	//####################################################################################
	// PUBLIC INTERFACE
	
	public String formatMessage(Sport sport) {
		
		String message;
		
		switch (this.type) {
			case TYPE_GOAL:
				message = goalText(sport, false) + timeText();
				break;
				
			case TYPE_NO_GOAL_PLACEHOLDER:
				message = noGoalText(sport) + timeText();
				break;
				
			case TYPE_MISSED:
				message = missedText(sport, false)+ timeText();
				break;
						
			case TYPE_PARRIED:
				message = parriedText(sport, false) + timeText();
				break;
				
			case TYPE_YELLOW:
			case TYPE_RED:
			case TYPE_2MIN:
			case TYPE_YELLOW_RED:
				// Card formats get the team name and the player text; the penalty placeholder
				// below passes only the team name.
				message = String.format(cardText(sport), this.teamName, playerText()) + timeText();
				break;
				
			case TYPE_PENALTY_PLACEHOLDER:
				message = String.format(cardText(sport), this.teamName) + timeText();
				break;
				
			case TYPE_PENALTY_GOAL:
				message = String.format(goalText(sport, true), this.teamName) + timeText();
				break;
				
			case TYPE_PENALTY_MISSED:
				message = String.format(missedText(sport, true), this.teamName) + timeText();
				break;
				
			case TYPE_PENALTY_PARRIED:
				message = String.format(parriedText(sport, true), this.teamName) + timeText();
				break;
				
			case TYPE_TTO:
				message = String.format(ttoText(), this.teamName) + timeText();
				break;
				
			case TYPE_HALFTIME:
				message = Application.getInstance().getString(R.string.ticker_message_halftime);
				break;
				
			case TYPE_END:
				message = Application.getInstance().getString(R.string.ticker_message_end);
				break;
				
			case TYPE_LINEUP:
				message = lineupText();
				break;
			case TYPE_SWITCH:
				message = switchText() + timeText();
				break;
			case TYPE_TEXT_MESSAGE:
				// The message stays empty so the extra-text block below yields the extra text
				// followed by the minute.
				message = "";	// all done below
				break;
			default:
				throw new IllegalArgumentException("Invalid value " + this.type);
		}
		
		String extra = getExtraText();
		// Extra text goes on its own line after a non-empty message; when the message was empty,
		// as for TYPE_TEXT_MESSAGE, it equals the extra text and gets the minute, e.g. extra "Rain
		// delay" at time 12 becomes that text plus the time suffix for 12.
		if( !extra.equals("")){

			if (!message.equals("")) {
				message +="\n";
			}
		
			message += extra;
		
			if( message.equals(extra) ) {
				message += timeText();
			}
		}
		
		// The pattern matches every newline, including those from lineupText and the extra text,
		// and each becomes an HTML line break.
		return message.replaceAll("\\n", "<br/>");
	}
	

	//####################################################################################
	// HELPER
	
	private String playerText() {
		// Without a player the format's player slot gets an empty string; otherwise the text
		// starts with a space.
		if(this.player == null) {
			return "";
		}

		String format;
		
		switch (this.type) {
			// Goals, penalty goals and missed penalties use the goal-style player format; all
			// other types the plain one, both filled with name then number.
			case TYPE_GOAL:
			case TYPE_PENALTY_GOAL:
			case TYPE_PENALTY_MISSED:
			    format = Application.getInstance().getString(R.string.ticker_message_player_goal);
				break;
				
			default:
			    format = Application.getInstance().getString(R.string.ticker_message_player);
				break;
		}

		return " " + String.format(format, this.player.name, this.player.number);
	}

	private String timeText() {
	    String format = Application.getInstance().getString(R.string.ticker_message_time);
	    
		// The minute goes into the time format with a leading space so callers can append it
		// directly.
		return " " + String.format(format, this.time);
	}

	private String noGoalText(Sport sport) {
		String format;
		
		switch (sport) {
			case SPORT_SOCCER:
			    format = Application.getInstance().getString(R.string.ticker_message_no_goal_soccer);
				break;
		
			default:
			    format = Application.getInstance().getString(R.string.ticker_message_no_goal);
				break;
		}
		
		return String.format(format, this.teamName, playerText());
	}
	
	private String goalText(Sport sport, boolean penalty) {

		// no team will be shown, if there is no team name, but just a score
		if(this.teamName == null) {
		    // The penalty flag is ignored on this path.
		    String format = Application.getInstance().getString(R.string.ticker_message_goal_without_team);
		    
			return String.format(format, this.homeScore, this.awayScore);
		}
		
		String goalText = Application.getInstance().getString(R.string.ticker_message_goal);
		
		// Soccer penalties use the 11m resource and every other sport the 7m one.
		if(penalty) {
			
			switch (sport) {
				case SPORT_SOCCER:
					goalText = Application.getInstance().getString(R.string.ticker_message_11m_goal);
					break;
			
				default:	// Handball
					goalText = Application.getInstance().getString(R.string.ticker_message_7m_goal);
					break;
			}
		}
		
		// Arguments go in the order home score, away score, team name, player text, which the goal
		// formats must follow.
		return String.format(goalText, this.homeScore, this.awayScore, this.teamName, playerText());
	}
	
	private String missedText(Sport sport, boolean penalty) {
		
		String missedText;
		
		// Four resources are chosen by sport (soccer or other) and whether it is a penalty;
		// parriedText below does the same.
		switch (sport) {
			case SPORT_SOCCER:
				missedText = penalty
				                ? Application.getInstance().getString(R.string.ticker_message_11m_missed) 
				                : Application.getInstance().getString(R.string.ticker_message_missed_soccer);
				break;
		
			default:
				missedText = penalty 
				                ? Application.getInstance().getString(R.string.ticker_message_7m_missed) 
				                : Application.getInstance().getString(R.string.ticker_message_missed);
				break;
		}
		
		return String.format(missedText, this.teamName, playerText());
	}
	
	private String parriedText(Sport sport, boolean penalty) {
		
		String parriedText;
		
		switch (sport) {
			case SPORT_SOCCER:
				parriedText = penalty 
				                ? Application.getInstance().getString(R.string.ticker_message_11m_parried) 
				                : Application.getInstance().getString(R.string.ticker_message_parried_soccer);
				break;
		
			default:
				parriedText = penalty 
				                ? Application.getInstance().getString(R.string.ticker_message_7m_parried) 
				                : Application.getInstance().getString(R.string.ticker_message_parried);
				break;
		}
		
		return String.format(parriedText, this.teamName, playerText());
	}
	
	private String cardText(Sport sport) {
		String message;
		// Only card types and the penalty placeholder have formats; formatMessage calls this just
		// for those, so the default throw is not reached from there.
		switch (this.type) {
			case TYPE_YELLOW:
				message = Application.getInstance().getString(R.string.ticker_message_yellow);
				break;
				
			case TYPE_RED:
				message = Application.getInstance().getString(R.string.ticker_message_red);
				break;
				
			case TYPE_2MIN:
				message = Application.getInstance().getString(R.string.ticker_message_2min);
				break;
				
			case TYPE_YELLOW_RED:
				message = Application.getInstance().getString(R.string.ticker_message_yellow_red);
				break;
				
			case TYPE_PENALTY_PLACEHOLDER:
				switch (sport) {
					case SPORT_SOCCER:
						message = Application.getInstance().getString(R.string.ticker_message_11m);
						break;
						
					default:
						message = Application.getInstance().getString(R.string.ticker_message_7m);
						break;
				}
				break;
				
			default:
				throw new IllegalArgumentException("Invalid value " + this.type);
		}
		return message;
	}
	
	private String ttoText() {
	    return Application.getInstance().getString(R.string.ticker_message_tto);
	}
	
	private String lineupText() {
	    StringBuilder sb = new StringBuilder(String.format(Application.getInstance().getString(R.string.ticker_message_lineup), this.teamName));

		if(this.lineup != null) {
			
			// Groups are output in this fixed order; a player with an empty position goes to NONE,
			// and one whose position is not in this list, such as "XY", is left out.
			String[] positions = new String[]{"TW", "AW", "MF", "AG", "NONE"};
			Map<String, ArrayList<Player>> positionMap = new HashMap<String, ArrayList<Player>>();
			
			for(String position : positions) {
				positionMap.put(position, new ArrayList<Player>());
			}
			
			for(Player player : this.lineup) {
				if(player != null) {
					
					String position = TextUtils.isEmpty(player.position) ? "NONE" : player.position;
					
					if(positionMap.containsKey(position)) {
						ArrayList<Player> positionPlayers = positionMap.get(position);
						positionPlayers.add(player);
					}
				}
			}
			
			for(String position : positions) {
				
				ArrayList<Player> playerList = positionMap.get(position);

				if(playerList.size() == 0) {
					continue;
				}
				
				// The heading resource is found by name, e.g. player_position_MF; getIdentifier
				// yields 0 for a missing name and getString(0) throws, so each of the five codes
				// needs a string resource.
				int resID = Application.getInstance().getResources().getIdentifier("player_position_" + position, "string", Application.getInstance().getPackageName());
				
				// The heading is HTML markup on its own line; formatMessage later turns the
				// newline into <br/>.
				sb.append("\n<small><strong>+ ");
				sb.append(Application.getInstance().getString(resID));
				sb.append(" +</strong></small>");
				
				for(Player player : playerList) {
				    sb.append("\n");
					sb.append(String.format(Application.getInstance().getString(R.string.ticker_message_player), player.name, player.number));
				}
			}
	    }
		
		return sb.toString();
	}
	
	
	private String switchText() {
	    return String.format(Application.getInstance().getString(R.string.ticker_message_switch), this.teamName, switchPlayersText());
	}
	
	private String switchPlayersText() {
		
		// Without a usable first lineup entry the players part is empty; once lineup[0] is
		// present, player is read without a null check, so a substitution needs both set.
		if(this.lineup == null || this.lineup.length == 0 || this.lineup[0] == null) {
			return "";
		}

		return String.format(Application.getInstance().getString(R.string.ticker_message_switch_players),
		                this.player.name,
		                this.player.number,
		                this.lineup[0].name,
		                this.lineup[0].number);
	}
	
	private String getExtraText() {
		// A null extra text reads as empty so formatMessage can compare against "".
		if(this.extraText == null) {
			return "";
		}
		
		return this.extraText;
	}
}
