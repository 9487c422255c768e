// Stand-in for Firebase Realtime Database's core.RepoInfo (not the real library): where the
// database lives; host is the URL's host and port, as the REST reader builds its address from it.
package com.google.firebase.database.core;

import java.net.URI;

public class RepoInfo {

    public String host;

    public RepoInfo(String databaseUrl) {
        URI uri = URI.create(databaseUrl);
        host = uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
