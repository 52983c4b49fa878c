/*
 * Describes one followed team group with its leagues, display options and visitor-registration
 * limits. Static helpers work over Group arrays: lookup by id, and arrays of team names or ids
 * built in the same index order as the input. League offers the matching lookup by league id.
 */
package de.renritia.model;

import java.io.Serializable;

public class Group implements Serializable
{
  public static class League implements Serializable
  {
    public String leagueID;
    public String clubName;
    public String externalID;
    /**
     * Five slots; Game reads the first one to decide on result submission.
     */
    public String[] systemInformation = new String[5];

    public static League findByLeagueId(League[] leagues, String leagueId)
    {
      // A null or empty array yields null; otherwise the first league whose id equals leagueId is
      // returned, or null if none does.
      if (leagues == null || leagues.length == 0)
      {
        return null;
      }
      for (League league : leagues)
      {
        if (league.leagueID.equals(leagueId))
        {
          return league;
        }
      }
      return null;
    }
  }

  public static class VisitorRegistration implements Serializable
  {
    public int minPlayers;
    /**
     * Boxed so these limits can be null, unlike minPlayers.
     */
    public Integer maxPlayers;
    public Integer deadlineDays;

    public VisitorRegistration(int minPlayers, Integer maxPlayers, Integer deadlineDays)
    {
      super();
      this.minPlayers = minPlayers;
      this.maxPlayers = maxPlayers;
      this.deadlineDays = deadlineDays;
    }
  }

  public String groupID;
  public Sport sport = Sport.SPORT_NONE;
  public String teamName;
  public boolean isAdult;
  public League[] leagues;
  public String teamLogo;
  public SponsorRotation teamLoadingSponsors;
  public SponsorLink tableSponsor;
  public VisitorRegistration visitorRegistration;
  public TeamBackground teamBackground;
  public boolean liveTickerEnabled;
  public SortOrder gameOrder;
  public String clubNameDisplay;

  public static Group findByGroupId(Group[] groups, String groupId)
  {
    if (groups == null || groups.length == 0)
    {
      return null;
    }
    for (Group group : groups)
    {
      // The first group with an equal id wins; null comes back when nothing matches.
      if (group.groupID.equals(groupId))
      {
        return group;
      }
    }
    return null;
  }

  public static String[] teamNamesWithSport(Group[] groups, boolean includeSport)
  {
    if (groups == null)
    {
      return null;
    }
    String[] teamNames = new String[groups.length];
    for (int i = 0; i < groups.length; i++)
    {
      // Example: teamName "A" with a sport gives "A|" plus the sport's toString; with includeSport
      // false or sport null it gives just "A".
      teamNames[i] = groups[i].teamName + (includeSport && groups[i].sport != null ? "|" + groups[i].sport : "");
    }
    return teamNames;
  }

  public static String[] groupIds(Group[] groups)
  {
    if (groups == null)
    {
      return null;
    }
    String[] groupIds = new String[groups.length];
    for (int i = 0; i < groups.length; i++)
    {
      groupIds[i] = groups[i].groupID;
    }
    return groupIds;
  }

}
