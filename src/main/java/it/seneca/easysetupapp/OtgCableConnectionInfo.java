/*
 * Shows a static information screen about connecting an OTG cable, taken from its layout; its only
 * button finishes the activity, returning to the screen that opened it.
 */
package it.seneca.easysetupapp;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class OtgCableConnectionInfo extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otg_cable_connection_info);

        findViewById(R.id.occ_button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
