// Stand-in for the StorageChooser file picker (com.codekidlabs.storagechooser), which is not served
// here. Written from the app's callers (app/core/FilePickerLaunchTask.java, OpenPlaylistPickerTask.java
// and their listeners): a first dialog lists the storage, then a dialog per folder lists its files
// (and, with allowCustomPath, its folders); the picked file's path goes to the OnSelectListener,
// backing out of a dialog to the OnCancelListener.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageChooser {
  public interface OnSelectListener {
    void onSelect(String path);
  }

  public interface OnCancelListener {
    void onCancel();
  }

  public static class Builder {
    private Activity activity;
    private Content content = new Content();
    private boolean allowCustomPath;
    private List<String> extensions;

    public Builder withActivity(Activity activity) {
      this.activity = activity;
      return this;
    }

    public Builder withContent(Content content) {
      this.content = content;
      return this;
    }

    /** Lets the user go into the storage's folders. */
    public Builder allowCustomPath(boolean allowCustomPath) {
      this.allowCustomPath = allowCustomPath;
      return this;
    }

    /** Lists only files with these extensions (without the dot, any case). */
    public Builder customFilter(List<String> extensions) {
      this.extensions = extensions;
      return this;
    }

    public StorageChooser build() {
      return new StorageChooser(this);
    }
  }

  private final Builder config;
  private OnSelectListener onSelectListener;
  private OnCancelListener onCancelListener;

  StorageChooser(Builder config) {
    this.config = config;
  }

  public void setOnSelectListener(OnSelectListener onSelectListener) {
    this.onSelectListener = onSelectListener;
  }

  public void setOnCancelListener(OnCancelListener onCancelListener) {
    this.onCancelListener = onCancelListener;
  }

  public void show() {
    File root = Environment.getExternalStorageDirectory();
    dialog().setTitle(config.content.overviewHeading)
        .setItems(new String[] {config.content.internalStorageText}, (d, which) -> showFolder(root, root))
        .show();
  }

  private AlertDialog.Builder dialog() {
    return new AlertDialog.Builder(config.activity).setOnCancelListener(d -> {
      if (onCancelListener != null) {
        onCancelListener.onCancel();
      }
    });
  }

  private void showFolder(File folder, File root) {
    List<File> files = new ArrayList<>();
    File[] found = folder.listFiles();
    if (found != null) {
      for (File file : found) {
        if (!file.getName().startsWith(".") && (file.isDirectory() ? config.allowCustomPath : matches(file.getName()))) {
          files.add(file);
        }
      }
    }
    // Folders first, then files, each by name.
    Collections.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
        : a.getName().compareToIgnoreCase(b.getName()));
    boolean atRoot = folder.equals(root);
    if (!atRoot) {
      files.add(0, folder.getParentFile());
    }
    String[] names = new String[files.size()];
    for (int i = 0; i < names.length; i++) {
      File file = files.get(i);
      names[i] = !atRoot && i == 0 ? ".." : file.isDirectory() ? file.getName() + "/" : file.getName();
    }
    String path = folder.getAbsolutePath().substring(root.getAbsolutePath().length());
    dialog().setTitle(config.content.internalStorageText + path).setItems(names, (d, which) -> {
      File file = files.get(which);
      if (file.isDirectory()) {
        showFolder(file, root);
      } else if (onSelectListener != null) {
        onSelectListener.onSelect(file.getAbsolutePath());
      }
    }).show();
  }

  private boolean matches(String name) {
    if (config.extensions == null) {
      return true;
    }
    String extension = name.substring(name.lastIndexOf('.') + 1);
    for (String wanted : config.extensions) {
      if (wanted.equalsIgnoreCase(extension)) {
        return true;
      }
    }
    return false;
  }
}
