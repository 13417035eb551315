/*
 * Replacement for the Downloader library's download description (the library is not served). It
 * names one download: its URL, the file it is written to and how often it reports progress.
 */
package com.download.library;

import java.io.File;

public class Extra {
    protected String url;
    protected File file;
    /** Progress after every chunk read, instead of at most once a second. */
    protected boolean quickProgress;
}
