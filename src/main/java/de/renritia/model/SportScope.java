/*
 * Sport scopes: multiple sports, or handball or soccer, each optionally as tournament.
 */
package de.renritia.model;

public enum SportScope
{
  GLOBAL_SPORT_MULTIPLE,
  GLOBAL_SPORT_HANDBALL,
  GLOBAL_SPORT_SOCCER,
  GLOBAL_SPORT_HANDBALL_TOURNAMENT,
  GLOBAL_SPORT_SOCCER_TOURNAMENT
}
