/*
 * Opens the same form list in selection mode: after the base onCreate clears the listener, it sets
 * one that returns the tapped form's id in the "id" extra with RESULT_OK and finishes.
 */
package com.teltaria.vvsorders;

import android.content.Intent;
import android.os.Bundle;

public class PrintDocListForId extends PrintDocList {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSelectListener(new OrderIdCallback() {
            @Override
            public void onId(long id) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                setResult(RESULT_OK, intent);
                finish();

            }
        });
    }
}
