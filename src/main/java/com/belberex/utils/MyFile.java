/*
 * Pairs a file with its Uri so both can be passed together.
 */
package com.belberex.utils;

import android.net.Uri;

import java.io.File;

public class MyFile {
    public File file;
    public Uri fileUri;
}
