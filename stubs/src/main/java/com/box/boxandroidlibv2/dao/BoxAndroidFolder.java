// Stands in for the Box Android library's BoxAndroidFolder (not served): boxjavalibv2's BoxFolder,
// the class the BoxAndroidClient's resource hub gives for "folder".
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFolder;

public class BoxAndroidFolder extends BoxFolder {
}
