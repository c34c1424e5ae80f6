/*
 * Callback interface that receives a ContactAccount when the account changes.
 */
package com.ellario.interfaces;

import com.ellario.data.ContactAccount;

public interface AccountChangeListener {

    public void accountChanged(ContactAccount contactAccount);

}
