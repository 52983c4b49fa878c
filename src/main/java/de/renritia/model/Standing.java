/*
 * Holds one table row, with FIELDS listing its field paths, and orders rows by their numeric
 * place.
 */
package de.renritia.model;

/**
 * Zeile aus der Tabelle
 */
public class Standing implements Comparable
{
  public static final String[] FIELDS = { "place", "team.name", "team.favoriteName", "games", "wins", "draws", "loses", "goals",
      "goalDifference", "scores", "leagueName", "promotionMarker", "group.teamLogo" };
  public String place;
  public Team team;
  public String games;
  public String wins;
  public String draws;
  public String loses;
  public Score goals;
  public String goalDifference;
  public Score scores;
  public LeagueName leagueName;
  public Group.League league;
  public Group group;
  public Integer promotionMarker;

  @Override
  public int compareTo(Object another)
  {
    return comparePlace((Standing) another);
  }

  public int comparePlace(Standing another)
  {
    try
    {
      // Numeric comparison: "2" versus "10" gives -8, where string order would put "10" first.
      int place1 = Integer.parseInt(place);
      int place2 = Integer.parseInt(another.place);
      return place1 - place2;
    }
    catch (NumberFormatException e)
    {
      // A null or non-numeric place on either side makes the rows compare equal.
      return 0;
    }
  }
}
