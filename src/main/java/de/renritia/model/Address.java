package de.renritia.model;

import android.text.TextUtils;

import java.io.Serializable;

import de.renritia.core.Settings;

public class Address implements Serializable
{
  public String addressId; // optional
  public String name; // optional
  public String street;
  public String zipCity;

  public Address(String name, String street, String zipCity)
  {
    super();
    this.name = name;
    this.street = street;
    this.zipCity = zipCity;
  }

  public Address(String addressId, String name, String street, String zipCity)
  {
    this(name, street, zipCity);
    this.addressId = addressId;
  }

  /**
   * formatiert die Adresse mit ", " als Trennzeichen.
   * 
   * @return Adresse als String
   */
  @Override
  public String toString()
  {
    return format(", ");
  }

  /**
   * formatiert die Adresse, das Trennzeichen wird nur zwischen vorhandenen
   * Feldern eingefügt.
   * 
   * @param separator Feldtrenner
   * @return Adresse als String
   */
  public String format(String separator)
  {
    return formatFields(separator, false, true);
  }

  /**
   * formatiert die Adresse, das Trennzeichen wird nur zwischen vorhandenen
   * Feldern eingefügt.
   * 
   * @param separator Feldtrenner
   * @param address Adress-ID einfügen
   * @param name Bezeichnung einfügen
   * @return Adresse als String
   */
  public String formatFields(String separator, boolean address, boolean name)
  {
    String result = "";
    // Address ID shows only when the caller asks for it and the global setting allows it; the
    // separator goes only between non-empty parts, so ("A", null, "X") with ", " gives "A, X".
    if (address && Settings.getInstance().show_address_id && !TextUtils.isEmpty(addressId))
    {
      result = addressId;
    }
    if (name && !TextUtils.isEmpty(this.name))
    {
      if (!result.equals(""))
      {
        result += separator;
      }
      result += this.name;
    }
    if (!TextUtils.isEmpty(street))
    {
      if (!result.equals(""))
      {
        result += separator;
      }
      result += street;

    }
    if (!TextUtils.isEmpty(zipCity))
    {
      if (!result.equals(""))
      {
        result += separator;
      }
      result += zipCity;
    }
    return result;
  }

  public String getGeoQuery()
  {
    String cityPart = "";
    // Keeps only the text before the first space of zipCity. Example: "12345 Berlin" gives
    // "12345", while "Berlin" stays whole. Throws if zipCity is null.
    if (zipCity.indexOf(' ') > -1)
    {
      cityPart = zipCity.substring(0, zipCity.indexOf(' '));
    }
    return street + "," + (cityPart.equals("") ? zipCity : cityPart) + ", Germany";
  }

  public boolean isIncomplete()
  {
    // Name and address ID are optional; only street and zipCity count.
    return (street == null) || (zipCity == null) || street.equals("") || zipCity.equals("");
  }
}
