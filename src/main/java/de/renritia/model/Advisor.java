package de.renritia.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A staff or board member, with the ways to contact them.
 */
public class Advisor extends Member {
	public String phone;
	public String mobile;
	public String email;
	public String education;

	/**
	 * @return how many of phone, mobile and email are given
	 */
	public int getContactCount() {
		int count = 0;
		for (String contact : new String[] { phone, mobile, email }) {
			if (!TextUtils.isEmpty(contact)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Writes an email to the address, or dials the number.
	 */
	public void openContact(Context context, String value) {
		Intent intent = value.contains("@")
				? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value))
				: new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
