// Stands in for the Box Android library's BoxAndroidFile (not served): boxjavalibv2's BoxFile,
// the class the BoxAndroidClient's resource hub gives for "file".
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

public class BoxAndroidFile extends BoxFile {
}
