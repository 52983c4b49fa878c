/*
 * Orders scorers so that one team's players are grouped by goals descending, the preferred team
 * comes first, and other teams follow by name.
 */
package de.renritia.model;

import java.util.Comparator;

public class PlayerComparator implements Comparator
{
  private Team preferredTeam;

  @Override
  public int compare(Object lhs, Object rhs)
  {
    return compareScorers((PlayerStat) lhs, (PlayerStat) rhs);
  }

  public PlayerComparator(Team preferredTeam)
  {
    this.preferredTeam = preferredTeam;
  }

  public int compareScorers(PlayerStat s1, PlayerStat s2)
  {
    if (s1.team.equals(s2.team))
    {
      // Example: 5 versus 8 goals gives -5 + 8 = 3, so the 8-goal player sorts first.
      return -s1.goals + s2.goals;
    }
    if (s1.team.equals(preferredTeam))
    {
      return -1;
    }
    if (s2.team.equals(preferredTeam))
    {
      return 1;
    }
    return s1.team.compareName(s2.team);
  }

}
