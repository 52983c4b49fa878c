/*
 * Callback contract with a single method, run once a loading screen is hidden.
 */
package de.renritia;

public interface LoadingScreenListener {

	void onLoadingScreenHidden();
	
}
