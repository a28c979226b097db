// Stand-in for the programme type of the Android TV program guide library (a modified fork of
// com.egeniq.androidtvprogramguide, entity.ProgramGuideSchedule), which is not served here. Written
// from the app's callers (app/core/EpgUpdater.java, EpgGuideFragment.java).
package epg.model;

public final class Entry<T> {
  /** Start and end before the guide cut or stretched the entry. */
  public static final class Time {
    public final long start;
    public final long end;

    public Time(long start, long end) {
      this.start = start;
      this.end = end;
    }
  }

  public final long id;
  public final long start;
  public final long end;
  public final Time originalTimes;
  public final boolean clickable;
  public final String title;
  public final T program;
  /** A filler for time without a programme. */
  public final boolean isGap;

  public Entry(long id, long start, long end, Time originalTimes, boolean clickable, String title, T program) {
    this.id = id;
    this.start = start;
    this.end = end;
    this.originalTimes = originalTimes;
    this.clickable = clickable;
    this.title = title;
    this.program = program;
    this.isGap = program == null;
  }

  /**
   * A copy of e with some values replaced. Each set bit of keep takes that value from e instead of
   * the argument: 1 id, 2 start, 4 end, 8 originalTimes, 16 clickable, 32 title, 64 program (so 121
   * replaces start and end, 125 only start, 123 only end).
   */
  public static <T> Entry<T> copy(Entry<T> e, long id, long start, long end, Time originalTimes, boolean clickable,
      String title, T program, int keep) {
    return new Entry<>((keep & 1) != 0 ? e.id : id, (keep & 2) != 0 ? e.start : start, (keep & 4) != 0 ? e.end : end,
        (keep & 8) != 0 ? e.originalTimes : originalTimes, (keep & 16) != 0 ? e.clickable : clickable,
        (keep & 32) != 0 ? e.title : title, (keep & 64) != 0 ? e.program : program);
  }

  public boolean isCurrentProgram() {
    long now = System.currentTimeMillis();
    return start <= now && now < end;
  }
}
