/*
 * Callback with no arguments, invoked to signal that an action happened.
 */
package com.teltaria.vvsorders;

interface SimpleActionListener {
	void onAction();
}
