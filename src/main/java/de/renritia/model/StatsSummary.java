/*
 * Wraps a scorer array and computes, once in the constructor, whether any scorer has penalty
 * goals, cards or time penalties; later changes to the array do not update the flags.
 */
package de.renritia.model;

import java.io.Serializable;

/**
 * Begegnungsstatistik
 */
public class StatsSummary implements Serializable
{
  public PlayerStat[] scorers;
  // berechnet:
  public boolean hasGoalsPenalty;
  public boolean hasCards;
  public boolean hasTimePenalties;

  public StatsSummary(PlayerStat[] scorers)
  {
    this.scorers = scorers;
    computeFlags();
  }

  private void computeFlags()
  {
    for (PlayerStat scorer : scorers)
    {
      // "0/0" and "-/-" both count as no entry, as does null.
      if (scorer.goalsPenalty != null && !scorer.goalsPenalty.equals("0/0") && !scorer.goalsPenalty.equals("-/-"))
      {
        hasGoalsPenalty = true;
      }
      if (scorer.cards != null && !scorer.cards.equals("0/0") && !scorer.cards.equals("-/-"))
      {
        hasCards = true;
      }
      if (scorer.timePenalties > 0)
      {
        hasTimePenalties = true;
      }
    }
  }

}
