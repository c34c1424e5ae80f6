/*
 * Callbacks for a task's success flag and per-item progress with a contact name.
 */
package com.ellario.interfaces;

public interface ServiceCallBacks {

    public void serviceTaskFinished(boolean success);

    public void progressChange(int index, int count, String contactName);
}
