/*
 * Progress callback; CallLogSQLiteReader passes an empty name, the row total and a 1-based index.
 */
package com.ellario.interfaces;

public interface ActivityInterface {

    public void setProgressBar(String name, int totalCount, int currentIndex);
}
