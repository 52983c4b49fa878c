/*
 * Holds a contact's details plus any additional persons, and converts them to and from JSON by
 * reading and writing public fields through reflection, driven by the names in fieldNames. copy
 * and clone both round-trip through toJson and fromJson, so a copy carries exactly what those two
 * methods write and read. isIncomplete checks the same name list, and countPersons builds on it.
 */
package de.renritia.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import de.renritia.core.Settings;

public class ContactData implements Serializable, Cloneable
{
  public static class AdditionalPerson implements Serializable
  {
    /**
     * Read reflectively by fromJson and toJson; each entry must match a public String field of
     * AdditionalPerson.
     */
    private static String[] fieldNames = { "name" };
    public String name;
  }

  /**
   * Each entry must name a public String field of ContactData, because getField resolves it at run
   * time; a name without a field throws and is caught by the surrounding method.
   */
  private static String[] fieldNames = { "name", "street", "zip", "city", "phone", "email" };

  public String name;
  public String street;
  public String zip;
  public String city;
  public String phone;
  public String email;
  public ArrayList<AdditionalPerson> additionalPersons = new ArrayList<AdditionalPerson>(); // optional

  @Override
  public Object clone()
  {
    return copy();
  }

  public boolean isIncomplete()
  {
    try
    {
      for (String fieldName : fieldNames)
      {
        // Email is checked only when the settings demand it; every other listed field must be
        // non-empty.
        if (!fieldName.equals("email") || Settings.getInstance().visitors_require_email)
        {
          String value = (String) ContactData.class.getField(fieldName).get(this);
          if (TextUtils.isEmpty(value))
          {
            return true;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any reflection failure is reported as incomplete rather than thrown.
      return true;
    }
    return false;
  }

  public int countPersons()
  {
    // Example: a complete contact with two additional persons counts 3; an incomplete contact
    // counts 0 whatever the list holds.
    return isIncomplete() ? 0 : 1 + additionalPersons.size();
  }

  public void removeAdditionalPerson(String personName)
  {
    for (AdditionalPerson person : additionalPersons)
    {
      // Only the first person with that name is removed; the break ends the loop right after the
      // list changes.
      if (person.name.equals(personName))
      {
        additionalPersons.remove(person);
        break;
      }
    }
  }

  public ContactData copy()
  {
    return ContactData.fromJson(toJson());
  }

  public static ContactData fromJson(JSONObject json)
  {
    if ((json == null))
    {
      return null;
    }
    ContactData result = new ContactData();
    try
    {
      for (String fieldName : fieldNames)
      {
        // Keys absent from the JSON leave the matching field null.
        if (json.has(fieldName))
        {
          ContactData.class.getField(fieldName).set(result, json.getString(fieldName));
        }
      }
      if (json.has("additionalPersons"))
      {
        JSONArray additionalPersonsJson = json.getJSONArray("additionalPersons");
        for (int i = 0; i < additionalPersonsJson.length(); ++i)
        {
          JSONObject personObject = additionalPersonsJson.getJSONObject(i);
          AdditionalPerson person = new AdditionalPerson();
          for (String fieldName : AdditionalPerson.fieldNames)
          {
            // Every person object must carry each listed key; otherwise getString throws, the
            // catch below logs it, and the result keeps the persons added so far.
            AdditionalPerson.class.getField(fieldName).set(person, personObject.getString(fieldName));
          }
          result.additionalPersons.add(person);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }

  public JSONObject toJson()
  {
    JSONObject result = new JSONObject();
    try
    {
      for (String fieldName : fieldNames)
      {
        Object value = ContactData.class.getField(fieldName).get(this);
        // With org.json, putting a null value removes the key, so null fields are simply absent
        // and fromJson leaves them null again.
        result.put(fieldName, value);
      }
      JSONArray additionalPersonsJson = new JSONArray();
      for (AdditionalPerson person : additionalPersons)
      {
        JSONObject personObject = new JSONObject();
        for (String fieldName : AdditionalPerson.fieldNames)
        {
          Object value = AdditionalPerson.class.getField(fieldName).get(person);
          personObject.put(fieldName, value);
        }
        additionalPersonsJson.put(personObject);
      }
      // The array is always written, even when empty.
      result.put("additionalPersons", additionalPersonsJson);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
}
