/*
 * Serializable holder for a number, a label and a detail string.
 */
package de.renritia.model;

import java.io.Serializable;

public class Tag implements Serializable
{
  public int number;
  public String label;
  public String detail;

  public Tag(int number, String label, String detail)
  {
    super();
    this.number = number;
    this.label = label;
    this.detail = detail;
  }
}
