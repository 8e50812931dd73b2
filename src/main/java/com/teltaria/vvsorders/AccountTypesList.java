/*
 * An account type list that refuses to delete a type while an account still refers to it, showing
 * an error instead.
 */
package com.teltaria.vvsorders;

public class AccountTypesList extends SimpleList {

	@Override
	public void deleteItem(long lId) {
		long accountId = DbUtils.findIdByField("accounts", "account_type", String.valueOf(lId));
		if (accountId > 0){
			TextInputDialog.showInfo(this, "", getString(R.string.account_type_delete_error));
		} else {
			super.deleteItem(lId);
		}
	}
}
