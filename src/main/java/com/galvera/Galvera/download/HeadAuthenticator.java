package com.galvera.Galvera.download;

import java.util.ArrayList;

/**
 * Answers the HEAD request's challenge as DownloadAuthenticator does.
 */
final class HeadAuthenticator extends DownloadAuthenticator {
  HeadAuthenticator(ImageDownloadTask task, ArrayList credentials) {
    super(task, credentials);
  }
}
