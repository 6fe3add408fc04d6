package com.galdador.airmonitor2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.beltaria.ui.R2Activity;

/**
 * First run: the user signs in (the home screen opens the account page) or carries on without an
 * account, which ends the first run (GLOBAL "OOBE" false).
 */
public class OOBEActivity extends R2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oobe);

        findViewById(R.id.oobe_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HomeActivity.class);
                intent.putExtra("gotoAopAccount", true);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.oobe_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("OOBE", false);
                editor.apply();
                startActivity(new Intent(mContext, HomeActivity.class));
                finish();
            }
        });
    }
}
