package de.renritia.model;

/**
 * detailed information and result of a match
 */
public class MatchInfo extends MatchBase {
  
    public String title;

    public String date;

    public String venue;

    public String referee;
	
    public Advisor[] homeSquad;

    public Member[] awaySquad;

    public Group stats;

	public StatsSummary events;
	
	public boolean finished;
	

	public MatchInfo() {

	}
	
	public MatchInfo(boolean finished) {
		this.finished = finished;
	}

	
	public boolean hasHomeSquad() {
		return homeSquad != null && homeSquad.length > 0;
	}
	
	public boolean hasAwaySquad() {
		return awaySquad != null && awaySquad.length > 0;
	}

	public boolean hasEvents() {
		// Throws if events is set but scorers is null.
		return events != null && events.scorers.length > 0;
	}
	
}
