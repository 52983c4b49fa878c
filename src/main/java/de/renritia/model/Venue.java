/*
 * Plain venue record: code, label, address, status, contact entry and notes, without behavior.
 */
package de.renritia.model;

import java.io.Serializable;

/**
 * Veranstaltungsort
 */
public class Venue implements Serializable
{
  public String code;
  public String label;
  public Address address;
  public String status;
  public KeyValue contact;
  public String notes;
}
