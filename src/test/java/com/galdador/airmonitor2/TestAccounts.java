package com.galdador.airmonitor2;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import standin.MonitorServer;

/** Test helper: a signed-in user, as the app holds one (AOP_ACCOUNT userId, userAccount, accessToken). */
final class TestAccounts {
    private TestAccounts() {
    }

    /** Adds the user to the monitor server replacement and signs the app in as that user. */
    static MonitorServer.User signIn(MonitorServer server, String email) {
        MonitorServer.User user = server.addUser(email);
        RuntimeEnvironment.getApplication().getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).edit()
                .putString("userId", user.userId).putString("userAccount", email).putString("accessToken", user.accessToken).commit();
        return user;
    }
}
