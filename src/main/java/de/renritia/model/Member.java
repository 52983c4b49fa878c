package de.renritia.model;

import java.io.Serializable;

/**
 * A squad or club member as the squad and management screens show it, read from the league data
 * or settings by AppUtils.parsePlayer.
 */
public class Member implements Serializable {
	public String number;
	public String name;
	/** Gender code (w, m, b); "w" picks the female placeholder */
	public String gender;
	public String position;
	/** Photo file name and version */
	public KeyValue memberData;
	public String nickname;
	public String birthday;
	public String birthplace;
	public String maritalStatus;
	public String preferredSide;
	public float height;
	public int weight;
	public String nationality;
	public String activeSince;
	public String contractUntil;
	public String previousClubs;
	public String achievements;
	public String hobbies;
	public String lifeMotto;
	public String moreInfo;
	public int goals;
	public Group team;
}
