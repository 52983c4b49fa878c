/*
 * Represents one game, scheduled or finished, ordered by its date and time parsed with the
 * configured datetime format. The static arrays list field paths, some dotted into nested objects
 * such as homeTeam.name. The home and guest name checks choose which team's scorers rank first,
 * and together with isResultGame, visitorRegistrationEnabled and the league's first
 * systemInformation entry they decide whether visitor registration or result submission is
 * offered.
 */
package de.renritia.model;

import de.renritia.AppUtils;
import de.renritia.core.Settings;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Game implements Serializable, Comparable
{
  public static final String[] RESULT_FIELDS = { "gameNo", "date", "time", "homeTeam.name", "guestTeam.name", "homeTeam.favoriteName",
      "guestTeam.favoriteName", "score", "scores", "leagueName", "group.teamLogo", "group.sport", "isFavorite" };
  public static final String[] SCHEDULE_FIELDS = { "league.leagueID", "gameID", "gameNo", "date", "time", "homeTeam.name", "guestTeam.name",
      "homeTeam.favoriteName", "guestTeam.favoriteName", "score", "referee", "address", "leagueName", "group.teamLogo", "group.sport", "isFavorite" };
  public static final String[] CALENDAR_RESULT_FIELDS = { "date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "homeTeam.name",
      "guestTeam.name", "address", "score", "scores", "group.teamLogo", "group.sport" };
  public static final String[] CALENDAR_SCHEDULE_FIELDS = { "date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "homeTeam.name",
      "guestTeam.name", "address", "referee", "judges", "group.teamLogo", "group.sport" };

  public String externalID;
  public String gameID;
  public String gameNo;
  public String date;
  public String time;

  public Team homeTeam;
  public Team guestTeam;
  public Score score;
  public Score halfTimeScore;
  public Score scores;
  public StatsSummary goalscorers;
  public String referee;
  public String judges;
  public Address address;
  public String leagueName;
  public Group group;
  public Group.League league;
  public int matchDay;
  public String info;

  public boolean isResult;
  public boolean isFavorite;

  public int visitorRegistrationEnabled;

  @Override
  public int compareTo(Object another)
  {
    // Casting means comparing with anything but a Game throws ClassCastException.
    return compareByDateTime((Game) another);
  }

  public int compareByDateTime(Game another)
  {
    try
    {
      // A new formatter is built per call; date and time are joined with one space, so the
      // configured pattern must match that layout.
      SimpleDateFormat formatter = new SimpleDateFormat(Settings.getInstance().general_datetime_format, AppUtils.getLocale());
      Date date1 = formatter.parse(date + " " + time);
      Date date2 = formatter.parse(another.date + " " + another.time);
      return date1.compareTo(date2);
    }
    catch (ParseException e)
    {
      // If either side fails to parse, the two games compare as equal.
      return 0;
    }
  }

  public boolean isAnyNameDifferent()
  {
    return isHomeNameDifferent() || isGuestNameDifferent();
  }

  /**
   * Das zuerst gefundene Team mit unterschiedlichem Vereinsnamen in Heim- od. Auswärtsmannschaft.
   *
   * @return Heim- od. Auswärtsmannschaft
   */
  private Team getDisplayedTeam()
  {
    // Prefers the home team, then the guest team, whichever has a differing name; otherwise falls
    // back to homeTeam even if that is null.
    if (homeTeam != null && homeTeam.isNameDifferent())
    {
      return homeTeam;
    }
    if (guestTeam != null && guestTeam.isNameDifferent())
    {
      return guestTeam;
    }
    return homeTeam;
  }

  /**
   * Heimmannschaft existiert und hat abweichenden Namen.
   *
   * @return abweichender Name vorhanden
   */
  public boolean isHomeNameDifferent()
  {
    return homeTeam != null && homeTeam.isNameDifferent();
  }

  /**
   * Auswärtsmannschaft existiert und hat abweichenden Namen.
   *
   * @return abweichender Name vorhanden
   */
  public boolean isGuestNameDifferent()
  {
    return guestTeam != null && guestTeam.isNameDifferent();
  }

  public boolean hasGoalscorers()
  {
    return goalscorers != null && goalscorers.scorers.length > 0;
  }

  public void sortGoalscorers()
  {
    // goalscorers must be set, as hasGoalscorers checks; the chosen team's scorers are sorted
    // first and places are numbered per team.
    Team displayedTeam = getDisplayedTeam();
    PlayerStat.assignPlaces(goalscorers.scorers, displayedTeam);
  }

  public boolean canRegisterVisitors()
  {
    // Example: visitorRegistrationEnabled 0 blocks registration, 1 allows it, and 2 also makes
    // allowsMultipleVisitors true.
    return !isResultGame(this) && isAnyNameDifferent() && visitorRegistrationEnabled > 0;
  }

  public boolean allowsMultipleVisitors()
  {
    return canRegisterVisitors() && visitorRegistrationEnabled > 1;
  }

  public boolean canSubmitResult()
  {
    return !isResultGame(this) && Settings.getInstance().enable_result_submission && supportsResultSubmission();
  }

  private boolean supportsResultSubmission()
  {
    if (league != null && league.systemInformation != null)
    {
      // The first systemInformation entry selects the rule: "sis" allows submission only when the
      // home team's name differs, "noservice" always allows it, any other value refuses.
      switch (league.systemInformation[0])
      {
      case "sis":
        return isHomeNameDifferent();
      case "noservice":
        return true;
      }
    }
    return false;
  }

  public static boolean isResultGame(Game game)
  {
    // A null game counts as not a result.
    return game != null && game.isResult;
  }
}
