/*
 * Supplies the stored user and password when a download's connection is challenged; the list must
 * hold the user at index 0 and the password at index 1, as CredentialStore builds it.
 */
package com.galvera.Galvera.download;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

/**
 * Answers the server's challenge with the [user, password] from CredentialStore.
 */
class DownloadAuthenticator extends Authenticator {
  final ImageDownloadTask owner;
  private final ArrayList credentials;

  DownloadAuthenticator(ImageDownloadTask task, ArrayList credentials) {
    this.owner = task;
    this.credentials = credentials;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication((String) credentials.get(0), ((String) credentials.get(1)).toCharArray());
  }
}
