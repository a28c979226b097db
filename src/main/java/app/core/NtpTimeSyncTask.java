package app.core;

import android.os.SystemClock;

import app.util.ErrorLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * On a network failure AppState.timeOffsetSeconds is left unchanged. On a parse failure it is reset to 0.
 */
public class NtpTimeSyncTask implements Runnable {

    public final NtpTimestampCodec.NtpClock callback;
    public final TimeZone timeZone;

    public NtpTimeSyncTask(NtpTimestampCodec.NtpClock cb, TimeZone tz) {
        callback = cb;
        timeZone = tz;
    }

    @Override
    public void run() {
        boolean isSuccess = false;
        final NtpTimestampCodec tc = new NtpTimestampCodec(callback);

        // send request
        try (DatagramSocket socket = new DatagramSocket()) {
            // A lost reply throws after 5 s instead of blocking this thread forever.
            socket.setSoTimeout(5000); // 5s

            // find Google NTP server
            InetAddress address = InetAddress.getByName("time.google.com");

            byte[] buffer = new byte[48];// a NTP request, client --> server
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // set mode = 3 (client) and version = 3
            // mode is in the last 3 bits of 1st byte; version is in the 3 bits before mode
            buffer[0] = 0x1B;

            long localRequestTime = System.currentTimeMillis();
            // elapsedRealtime is monotonic, so wall-clock changes during the exchange do not skew
            // the response time derived below.
            long localNanoTime = SystemClock.elapsedRealtime();

            // write the local time into the transmit timestamp field (bytes 40 - 47)
            tc.writeTimestamp(buffer, 40, localRequestTime);

            // send it
            socket.send(request);

            // get response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            long localResponseTime = (SystemClock.elapsedRealtime() - localNanoTime) + localRequestTime;

            // read the originate, receive and transmit timestamps of the response
            long requestTicks = tc.readTimestamp(buffer, 24);
            long responseTicks = tc.readTimestamp(buffer, 32);
            long xmitTicks = tc.readTimestamp(buffer, 40);
            long latencyTicks = (xmitTicks - localResponseTime) + (responseTicks - requestTicks);

            tc.lastTimestamp = localResponseTime + (latencyTicks / 2);
            isSuccess = true;
        } catch (Exception e) {
            AppUtils.logMessage(true, "Error requesting NTP time: " + e.toString());
            e.printStackTrace();
        }

        // Only a completed exchange updates the shift.
        if (isSuccess) {
            long timestamp = tc.lastTimestamp;

            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(timeZone);
            final String newTime = df.format(timestamp);
            try {
                DateTimeFormatter timeParser = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ");
                ZonedDateTime localTime = ZonedDateTime.now();
                ZonedDateTime serverTime = ZonedDateTime.parse(newTime.replace("T", " "), timeParser);
                AppState.timeOffsetSeconds = localTime.until(serverTime, ChronoUnit.SECONDS);
                // round to 30 seconds and ignore shifts larger than 18 hours
                AppState.timeOffsetSeconds = Math.round(AppState.timeOffsetSeconds / 30.0F) * 30;
                if (Math.abs(AppState.timeOffsetSeconds) > 64800L) {
                    AppState.timeOffsetSeconds = 0L;
                }
            } catch (Exception e) {
                ErrorLogger.logError(e, ErrorLogger.newMessage("Error parsing NTP response: "), true);
                AppState.timeOffsetSeconds = 0L;
            }
            AppUtils.logMessage(false, "TimeShift: " + AppState.timeOffsetSeconds);
        }
    }

}
