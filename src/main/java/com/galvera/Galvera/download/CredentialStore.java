package com.galvera.Galvera.download;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * User name and password per URL, for servers that ask for them. Each entry is a list [user,
 * password].
 */
public final class CredentialStore {
  /**
   * Keyed by the exact URL string; a second call for the same URL replaces the earlier pair.
   */
  private static final HashMap<String, ArrayList> credentials = new HashMap<String, ArrayList>();

  public static void setCredentials(String url, String user, String password) {
    // Index 0 is the user and 1 the password, the order DownloadAuthenticator reads.
    ArrayList cred = new ArrayList();
    cred.add(user);
    cred.add(password);
    credentials.put(url, cred);
  }

  /**
   * Null when the URL has none.
   */
  static ArrayList getCredentials(String url) {
    return credentials.get(url);
  }
}
