// Stand-in for FfmpegLibrary of ExoPlayer's ffmpeg extension (com.google.android.exoplayer2:extension-ffmpeg),
// which is not served here. Written from the app's callers: there are no ffmpeg decoders here.
package com.google.android.exoplayer2.ext.ffmpeg;

public final class FfmpegLibrary {
  private FfmpegLibrary() {
  }

  public static boolean isAvailable() {
    return false;
  }
}
