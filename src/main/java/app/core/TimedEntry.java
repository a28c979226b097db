/*
 * Serializable record of a title, token and URL that is valid between two timestamps. isActive
 * reports whether the current time falls inside that window.
 */
package app.core;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class TimedEntry implements Serializable {
    public Timestamp end;
    public Timestamp start;
    public String title;
    public String token;
    public String url;

    public boolean isActive() {
        Timestamp timestamp = new Timestamp(new Date().getTime());
        // Both bounds are exclusive: exactly at start or at end the result is false, and a null
        // start or end makes the comparison throw.
        return timestamp.after(this.start) && timestamp.before(this.end);
    }
}
