/*
 * Rebuilds the programme guide data an EpgGuideFragment shows for a chosen day. It turns each
 * visible station's programmes into guide entries, puts them into the fragment's epgData and works
 * out the overall time range. Then, per station, it clips the entries to a window around the
 * selected day and pads, gap-fills and lengthens them so each row is one continuous run. Finally
 * it moves the view window to the new range start, keeping its old width, notifies the epgData
 * listeners and reports the schedule as loaded.
 */
package app.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Random;

import org.galletor.ace.MainActivity;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import epg.EpgData;
import epg.GuideFragment.State.LoadState;
import epg.model.EpgGroup;
import epg.model.Entry;
import epg.model.Entry.Time;
import app.util.ErrorLogger;

public final class EpgUpdater implements Runnable {

    public final EpgGuideFragment fragment;
    public final MainActivity activity;
    public final LocalDate selectedDate;

    public EpgUpdater(EpgGuideFragment fragment, MainActivity activity, LocalDate selectedDate) {
        this.fragment = fragment;
        this.activity = activity;
        this.selectedDate = selectedDate;
    }

    @Override
    public final void run() {
        EpgGuideFragment fragment = this.fragment;
        MainActivity activity = this.activity;
        LocalDate selectedDate = this.selectedDate;
        Object newChannels = new LinkedHashMap();
        ArrayList tmpChannels = new ArrayList();
        // A fixed seed makes the ids follow the same sequence on every run, so the same stations
        // and programmes in the same order get the same ids.
        Random r = new Random(100000000L);
        try {
            // One try covers the whole loop, so an exception stops at the failing station and what
            // was collected so far is still installed below; that station's preview item may
            // already be in tmpChannels with no entry list, which the code below treats as empty.
            for (Channel station : ChannelList.channels) {
                // A station is taken when AppState.unlocked is set or when the station is not a
                // locked.
                if (AppState.unlocked || !station.isLocked()) {
                    EpgGuideFragment.EpgPreviewItem previewItem = new EpgGuideFragment.EpgPreviewItem(station.displayName(), station.name, station.cardImageUrl);
                    tmpChannels.add(previewItem);
                    // Entries are stored under the display name and are read back below through
                    // each group's getId().
                    List channelItems = activity.currentEpg.getProgrammes(station.displayName());
                    ArrayList epgEntries = new ArrayList();
                    if (!channelItems.isEmpty()) {
                        Iterator it = channelItems.iterator();
                        while (it.hasNext()) {
                            TimedEntry timedItem = (TimedEntry) it.next();
                            // Real programmes get a random id and true, and keep their TimedEntry
                            // and url; every filler entry built later uses id -1, false and no
                            // url.
                            Entry entry = new Entry(r.nextLong(), timedItem.start.getTime(), timedItem.end.getTime(), new Time(timedItem.start.getTime(), timedItem.end.getTime()), true, timedItem.url, timedItem);
                            epgEntries.add(entry);
                        }
                    }
                    ((LinkedHashMap) newChannels).put(station.displayName(), epgEntries);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("EPG Fragment build error: "), true);
        }
        EpgData epgData = fragment.epgData;
        ZoneId zone = fragment.timeZone;
        // epgData belongs to the fragment, so it is cleared and refilled in place rather than
        // replaced.
        epgData.groups.clear();
        epgData.entriesByGroup.clear();
        epgData.groups.addAll(tmpChannels);
        epgData.entriesByGroup.putAll((LinkedHashMap) newChannels);
        // The current window width is kept so the window can later be moved to the new range start
        // without changing its length.
        long newRangeLength = epgData.windowEnd - epgData.windowStart;
        Long newStart = null;
        Long newEnd = null;
        Iterator groupIterator = epgData.groups.iterator();
        Entry lastEntry;
        EpgGroup group;
        List newEntries;
        while (true) {
            if (!groupIterator.hasNext()) {
                break;
            }
            group = (EpgGroup) groupIterator.next();
            String k = group.getId();
            List list = (List) epgData.entriesByGroup.get(k);
            // A group with no list, or an empty one, does not affect the range.
            Integer localCurrentWindowEntryCount = list != null ? list.size() : null;
            newEntries = list;
            if (localCurrentWindowEntryCount != null && localCurrentWindowEntryCount != 0) {
                if (newEntries.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                lastEntry = (Entry) newEntries.get(newEntries.size() - 1);
                if (newEntries.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                Entry firstEntry = (Entry) newEntries.get(0);
                // The first group with entries seeds the range with its first start and last end
                // as they are; later groups can only widen it.
                if (newStart == null || newEnd == null) {
                    newStart = firstEntry.start;
                    newEnd = lastEntry.end;
                }
                // Starts of 0 or below and ends of Long.MAX_VALUE count as open bounds and never
                // widen the range; e.g. groups spanning 10:00–12:00 and then 09:00–13:00 give
                // 09:00–13:00.
                if (newStart > firstEntry.start && firstEntry.start > 0L) {
                    newStart = firstEntry.start;
                }
                if (newEnd < lastEntry.end && lastEntry.end != Long.MAX_VALUE) {
                    newEnd = lastEntry.end;
                }
            }
        }
        // With no entries in any group the range falls back to the current window.
        epgData.rangeStart = newStart != null ? newStart : epgData.windowStart;
        epgData.rangeEnd = newEnd != null ? newEnd : epgData.windowEnd;
        // When the range is empty or reversed, the per-station lists stay exactly as built above.
        if (epgData.rangeEnd > epgData.rangeStart) {
            for (Object element : epgData.groups) {
                group = (EpgGroup) element;
                String k = group.getId();
                List list = (List) epgData.entriesByGroup.get(k);
                if (list == null) {
                    list = Collections.emptyList();
                }
                newEntries = new ArrayList(list);

                // A station without programmes gets one filler entry covering the whole range.
                if (newEntries.isEmpty()) {
                    ((List) newEntries).add(new Entry(-1L, epgData.rangeStart, epgData.rangeEnd, new Time(epgData.rangeStart, epgData.rangeEnd), false, null, null));
                } else {
                    // keep entries between the start of the selected day and 23:00 two days later
                    // (on a day the clocks jump forward, local midnight may not exist; the first
                    // valid time after the gap is used instead)
                    ZonedDateTime start = selectedDate.atStartOfDay(zone).withHour(0);
                    // Example: for a selected date of 1 March the limits are 1 March 00:00 and 3
                    // March 23:00 in the fragment's zone, turned into epoch milliseconds to
                    // compare with entry times.
                    ZonedDateTime end = start.plusDays(2L).withHour(23);
                    long startLimitTimestamp = start.toEpochSecond() * 1000L;
                    long endLimitTimestamp = 1000L * end.toEpochSecond();
                    ListIterator listIter = newEntries.listIterator();
                    while (listIter.hasNext()) {
                        Entry entry = (Entry) listIter.next();
                        // Entries wholly outside the limits are dropped; one crossing a limit is
                        // copied with that limit as its new start or end, e.g. 23:00 the day
                        // before to 01:00 gets start 00:00.
                        if (entry.end < startLimitTimestamp || entry.start > endLimitTimestamp) {
                            listIter.remove();
                        } else if (entry.start < startLimitTimestamp) {
                            if (entry.end > endLimitTimestamp) {
                                listIter.set(Entry.copy(entry, 0L, startLimitTimestamp, endLimitTimestamp, null, false, null, null, 121));
                            } else {
                                listIter.set(Entry.copy(entry, 0L, startLimitTimestamp, 0L, null, false, null, null, 125));
                            }
                        } else if (entry.end > endLimitTimestamp) {
                            listIter.set(Entry.copy(entry, 0L, 0L, endLimitTimestamp, null, false, null, null, 123));
                        }
                    }
                    // The range is narrowed to the limits so the padding below stays inside the
                    // selected days.
                    if (epgData.rangeStart < startLimitTimestamp) {
                        epgData.rangeStart = startLimitTimestamp;
                    }
                    if (epgData.rangeEnd > endLimitTimestamp) {
                        epgData.rangeEnd = endLimitTimestamp;
                    }
                    // If the last entry ends before rangeEnd, a filler from its end, or from
                    // rangeStart when clipping emptied the list, up to rangeEnd is appended; an
                    // entry ending at Long.MAX_VALUE is instead replaced by a filler from its
                    // start to rangeEnd.
                    lastEntry = (Entry) (newEntries.isEmpty() ? null : ((List) newEntries).get(newEntries.size() - 1));
                    if (lastEntry == null || epgData.rangeEnd > lastEntry.end) {
                        Entry newEntry = new Entry(-1L,
                                lastEntry != null ? lastEntry.end : epgData.rangeStart,
                                epgData.rangeEnd,
                                new Time(lastEntry != null ? lastEntry.end : epgData.rangeStart,
                                        epgData.rangeEnd),
                                false, null, null);
                        ((List)newEntries).add(newEntry);
                    } else if (lastEntry.end == Long.MAX_VALUE) {
                        ((List)newEntries).remove(newEntries.size() - 1);
                        Entry newEntry = new Entry(-1L, lastEntry.start,
                                epgData.rangeEnd, new Time(lastEntry.start,
                                epgData.rangeEnd), false, null, null);
                        ((List)newEntries).add(newEntry);
                    }

                    // Mirror of the step above at the front: a filler from rangeStart is inserted
                    // when the first entry starts later, and a first entry starting at 0 or
                    // earlier is replaced by a filler from rangeStart to its end.
                    Entry firstEntry = (Entry) (newEntries.isEmpty() ? null : newEntries.get(0));
                    if (firstEntry == null || epgData.rangeStart < firstEntry.start) {
                        Entry newEntry = new Entry(-1L,
                                epgData.rangeStart,
                                firstEntry != null ? firstEntry.start : epgData.rangeEnd,
                                new Time(epgData.rangeStart,
                                        firstEntry != null ? firstEntry.start : epgData.rangeEnd),
                                false, null, null);
                        ((List) newEntries).add(0, newEntry);
                    } else if (firstEntry.start <= 0L) {
                        ((List) newEntries).remove(0);
                        Entry newEntry = new Entry(-1L,
                                epgData.rangeStart,
                                firstEntry.end,
                                new Time(epgData.rangeStart,
                                        firstEntry.end),
                                false, null, null);
                        ((List) newEntries).add(0, newEntry);
                    }

                    // Fill the gaps
                    ListIterator gapIterator = newEntries.listIterator();
                    while (gapIterator.hasNext()) {
                        Entry entry = (Entry) gapIterator.next();
                        if (gapIterator.hasNext()) {
                            // nextIndex() peeks at the following entry without moving the
                            // iterator.
                            Entry nextEntry = (Entry) ((List) newEntries).get(gapIterator.nextIndex());
                            long duration = nextEntry.start - entry.end;
                            // A gap shorter than EpgData.MIN_GAP, including a negative one from an
                            // overlap, is closed by ending the current entry at the next start; a
                            // larger gap gets a filler, which ListIterator.add places behind the
                            // cursor, so the loop goes on with the next entry and never revisits
                            // it.
                            if (duration < EpgData.MIN_GAP) {
                                ((ListIterator) gapIterator).set(Entry.copy(entry, 0L, 0L, nextEntry.start, null, false, null, null, 123));
                            } else {
                                Entry newEntry = new Entry(-1L, entry.end, nextEntry.start, new Time(entry.end, nextEntry.start), false, null, null);
                                ((ListIterator) gapIterator).add(newEntry);
                            }
                        }
                    }

                    ListIterator extendIterator = newEntries.listIterator();
                    // diff is how far the previous entry was pushed past its original end; the
                    // next entry's start is moved forward by it.
                    long diff = 0L;

                    // extend entries that are too short and shorten the following one accordingly
                    while (extendIterator.hasNext()) {
                        Entry entry = (Entry) extendIterator.next();
                        // This is the length left once the start is shifted by diff.
                        long duration = entry.end - (entry.start + diff);
                        Entry newEntry;
                        // The last entry has no follower to absorb a shift, so it is shifted and
                        // its end set to at least its original start plus MIN_DURATION.
                        if (!extendIterator.hasNext() && (diff > 0L || duration < EpgData.MIN_DURATION)) {
                            Log.i(EpgData.LOG_TAG, "The last schedule (" + entry.title + ") has been extended because it was too short.");
                            ((ListIterator) extendIterator).set(Entry.copy(entry, 0L, entry.start + diff, Math.max(entry.start + EpgData.MIN_DURATION, entry.end), null, false, null, null, 121));
                        } else if (duration < EpgData.MIN_DURATION) {
                            Log.i(EpgData.LOG_TAG, "The schedule " + entry.title + " has been extended because it was too short.");
                            newEntry = Entry.copy(entry, 0L, diff + entry.start, diff + entry.start + EpgData.MIN_DURATION, null, false, null, null, 121);
                            ((ListIterator) extendIterator).set(newEntry);
                            // Example with a minimum of 5 minutes: 10:00–10:02 becomes 10:00–10:05
                            // and diff is 3 minutes; a following 10:02–10:30 then has 25 minutes
                            // left, is copied to start at 10:05 and diff returns to 0. If the
                            // follower is also too short it is extended in turn and diff is
                            // measured from its own original end.
                            diff = newEntry.end - entry.end;
                        } else if (diff > 0L) {
                            Log.i(EpgData.LOG_TAG, "The schedule " + entry.title + " has been shortened because the previous schedule had to be extended.");
                            newEntry = Entry.copy(entry, 0L, entry.start + diff, 0L, null, false, null, null, 125);
                            ((ListIterator) extendIterator).set(newEntry);
                            diff = 0L;
                        }
                    }
                }

                epgData.entriesByGroup.put(k, newEntries);
            }
        }

        // E.g. a 3-hour window now runs from rangeStart to rangeStart plus 3 hours.
        long windowStart = epgData.rangeStart;
        long windowEnd = windowStart + newRangeLength;
        epgData.setWindow(windowStart, windowEnd);
        // Every listener is told of the change first; onScheduleLoaded(LOADED) then runs once,
        // after the loop.
        Iterator listenerIterator = epgData.listeners.iterator();

        while(true) {
            if (listenerIterator.hasNext()) {
                EpgData.Listener listener = (EpgData.Listener)listenerIterator.next();
                listener.onEpgChanged();
                continue;
            }

            fragment.onScheduleLoaded(LoadState.LOADED);
            break;
        }
    }
}
