/*
 * Callback for game events, each with contact data and an error code, optionally a value or detail
 * strings, plus sender messages.
 */
package de.renritia.liveticker;

import de.renritia.model.ContactData;

public interface GameEventListener {

	public void onGameEvent(ContactData contactData, int err);
	
	public void onGameEventValue(ContactData contactData, int err, Integer value);

	public void onGameEventDetailed(ContactData contactData, String add, int err, String[] string, Integer value);
	
	public void onMessage(String senderName, String message);
}
