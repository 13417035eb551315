/*
 * Replacement for the Downloader library's download description (the library is not served). It
 * names one download: its URL, the file it is written to and the settings the caller gave.
 */
package com.download.library;

import java.io.File;

public class Extra {
    protected String url;
    protected File file;
    /** Kept as given: this replacement always writes to the target as named. */
    protected boolean uniquePath;
    /** Kept as given: this replacement downloads on any network. */
    protected boolean forceDownload;
    /** Progress after every chunk read, instead of at most once a second. */
    protected boolean quickProgress;
}
