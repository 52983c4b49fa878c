/*
 * Holds one player's statistics row, with FIELDS listing the field paths, some dotted into the
 * team. assignPlaces sorts an array of these with PlayerComparator and then numbers places within
 * each team.
 */
package de.renritia.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Spielerstatistik
 */
public class PlayerStat implements Serializable
{
  public static final String[] FIELDS = { "place", "name", "goals", "goalsAverage", "goalsPenalty", "goalsPenaltyPercent", "cards", "cardsAverage",
      "timePenalties", "timePenaltiesAverage", "appearances", "team.name" };
  public String place; // berechnet
  public String name;
  public int goals;
  public float goalsAverage;
  public String goalsPenalty;
  public float goalsPenaltyPercent;
  public String cards;
  public float cardsAverage;
  public int timePenalties;
  public float timePenaltiesAverage;
  public String appearances;
  public Team team;

  public static void assignPlaces(PlayerStat[] scorers, Team lastTeam)
  {
    // Sorts the array in place, the given team first; places then restart at 1 whenever the team
    // changes.
    Arrays.sort(scorers, new PlayerComparator(lastTeam));
    int place = 0;
    Team lastTeamProgress = null;
    for (PlayerStat scorer : scorers)
    {
      if (!scorer.team.equals(lastTeamProgress))
      {
        place = 0;
        lastTeamProgress = scorer.team;
      }
      // Ties get distinct places; example: team A with 8 and 5 goals, then B with 3, gives places
      // 1, 2, 1.
      scorer.place = Integer.toString(++place);
    }
  }
}
