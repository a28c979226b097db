// Stand-in for Content of the StorageChooser file picker (com.codekidlabs.storagechooser), which is
// not served here. Written from the app's callers (app/core/FilePickerLaunchTask.java,
// OpenPlaylistPickerTask.java): the texts the picker shows.
package com.codekidlabs.storagechooser;

public class Content {
  String overviewHeading;
  String internalStorageText;

  /** Title of the first dialog, which lists the storage. */
  public void setOverviewHeading(String overviewHeading) {
    this.overviewHeading = overviewHeading;
  }

  /** Name the storage is listed under. */
  public void setInternalStorageText(String internalStorageText) {
    this.internalStorageText = internalStorageText;
  }
}
