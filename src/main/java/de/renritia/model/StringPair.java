/*
 * Serializable key and value pair of strings, with no behavior.
 */
package de.renritia.model;

import java.io.Serializable;

public class StringPair implements Serializable
{
  public String key;
  public String value;
}
