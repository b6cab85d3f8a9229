/*
 * Declares one no-argument callback that an implementer runs when invoked.
 */
package com.wellebex.common;

public interface AlertDialogueCallBack {
	void doCallBack();
}
