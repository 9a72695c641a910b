// Stand-in for Facebook's AccessToken (the Facebook sign-in service cannot be had here): what a
// sign-in grants: whose it is (the account's id) and the permissions asked for.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AccessToken {

    final String userId;
    final List<String> permissions;

    public AccessToken(String userId, Collection<String> permissions) {
        this.userId = userId;
        this.permissions = new ArrayList<>(permissions);
    }
}
