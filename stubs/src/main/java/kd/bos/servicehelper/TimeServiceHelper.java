// Stand-in for the host platform's server clock.
package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {
    private static Date fixedNow;

    public static void setNow(Date now) {
        fixedNow = now == null ? null : new Date(now.getTime());
    }

    public static Date now() {
        return fixedNow == null ? new Date() : new Date(fixedNow.getTime());
    }

    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
