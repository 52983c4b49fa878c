/*
 * Collects standings, schedule, results and MatchInfo entries by key for one league view; clear
 * empties those four collections but leaves columnNames and rowKeys.
 */
package de.renritia.model;

import java.util.ArrayList;
import java.util.HashMap;

public class LeagueData
{
  public ArrayList<Standing> standings = new ArrayList<Standing>();
  public ArrayList<Game> schedule = new ArrayList<Game>();
  public ArrayList<Game> results = new ArrayList<Game>();
  public HashMap<String, MatchInfo> leagues = new HashMap<String, MatchInfo>();
  public String[] columnNames;
  public String[] rowKeys;

  public void clear()
  {
    standings.clear();
    schedule.clear();
    results.clear();
    leagues.clear();
  }

  public MatchInfo firstLeague()
  {
    // HashMap has no fixed order, so the returned entry is whichever the map iterates first.
    return leagues != null && leagues.size() > 0 ? leagues.values().iterator().next() : null;
  }
}
