/*
 * Receives query result rows as ContentValues, each call tagged with the UDNID of the data set
 * they belong to.
 */
package com.telteria.exam.i;

import android.content.ContentValues;

import java.util.List;

public interface ISqliteDbCallback {
    public enum UDNID {STAT, TOPIC, HISTORY, LOCAL_TOPIC, VIDEO, MYLES, PACKAGE, AUTH}
    public void onQueryResult(UDNID udnid, List<ContentValues> rows);
}
