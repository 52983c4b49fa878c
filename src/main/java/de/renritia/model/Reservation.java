/*
 * Books seats for a contact and converts the booking to and from JSON using the keys contactData,
 * action, id, seats and expiration. fromJson yields either a fully filled object or null, never a
 * partial one, while toJson logs failures and returns what it managed to write.
 */
package de.renritia.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reservation implements Serializable
{
  /**
   * Used only by fromJson, which fills the fields itself.
   */
  private Reservation()
  {
  }

  public Reservation(ContactData contactData, String action, int bookingId, String[] seats, Integer expiration)
  {
    super();
    this.contactData = contactData;
    this.action = action;
    this.bookingId = bookingId;
    this.seats = seats;
    this.expiration = expiration;
  }

  public ContactData contactData;
  public String action;
  public int bookingId;
  public String[] seats;
  public Integer expiration;

  public static Reservation fromJson(JSONObject json)
  {
    if ((json == null))
    {
      return null;
    }
    try
    {
      Reservation result = new Reservation();
      // contactData, action and id are checked up front; a missing seats array makes getJSONArray
      // throw, which the catch turns into null.
      if (!json.has("contactData") || !json.has("action") || !json.has("id"))
      {
        return null;
      }
      result.contactData = ContactData.fromJson(json.getJSONObject("contactData"));
      result.action = json.getString("action");
      result.bookingId = json.getInt("id");
      JSONArray seatsJson = json.getJSONArray("seats");
      String[] seats = new String[seatsJson.length()];
      for (int i = 0; i < seatsJson.length(); ++i)
      {
        seats[i] = seatsJson.getString(i);
      }
      result.seats = seats;
      // isNull is true both for a JSON null and for a missing key, so either gives a null
      // expiration.
      result.expiration = json.isNull("expiration") ? null : json.getInt("expiration");
      return result;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public JSONObject toJson()
  {
    JSONObject result = new JSONObject();
    try
    {
      result.put("contactData", contactData.toJson());
      result.put("action", action);
      result.put("id", bookingId);
      JSONArray seatsJson = new JSONArray();
      // A null seats array is written as an empty array.
      if (seats != null)
      {
        for (String seat : seats)
        {
          seatsJson.put(seat);
        }
      }
      result.put("seats", seatsJson);
      if (expiration != null)
      {
        result.put("expiration", (int) expiration);
      }
      else
      {
        // The cast picks the Object overload; a null value removes the key, which fromJson reads
        // back as null.
        result.put("expiration", (String) null);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }

}
