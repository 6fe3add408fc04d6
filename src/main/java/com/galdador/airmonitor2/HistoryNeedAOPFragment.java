package com.galdador.airmonitor2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page 1 of the device screen while signed out: history needs an account; the button opens the
 * sign-in page (DeviceActivity rebuilds its pages when it resumes signed in).
 */
public class HistoryNeedAOPFragment extends DevicePageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_history_need_aop, container, false);
        root.findViewById(R.id.history_need_aop_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent, AopAccountActivity.class);
                intent.putExtra("login", true);
                parent.startActivity(intent);
            }
        });
        return root;
    }
}
