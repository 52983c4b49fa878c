/*
 * Identifies a team by id plus name: equals and hashCode both use exactly these, while
 * favoriteName only feeds isNameDifferent, and ordering goes by name.
 */
package de.renritia.model;

import java.io.Serializable;

public class Team implements Serializable, Comparable
{
  public String id;
  public String name;
  public String favoriteName;

  @Override
  public int compareTo(Object another)
  {
    return compareName((Team) another);
  }

  public Team(String id, String name)
  {
    super();
    this.id = id;
    this.name = name;
  }

  public boolean isNameDifferent()
  {
    // Also true when favoriteName is null.
    return !name.equals(favoriteName);
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof Team)
    {
      return id.equals(((Team) o).id) && name.equals(((Team) o).name);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Hashes the joined id and name, matching the two fields equals compares.
    return (id + name).hashCode();
  }

  @Override
  public String toString()
  {
    return name + " (" + id + ")";
  }

  public int compareName(Team another)
  {
    return name.compareTo(another.name);
  }
}
