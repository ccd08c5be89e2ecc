// Stand-in for Google Play services' Plus API, which can't be had here: the signed-in account of
// the GoogleApiClient stand-in.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api API = new Api();
    public static final Account AccountApi = new Account();

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            client.disconnect();
        }
    }
}
