package com.galtavia.backstage.util;

import android.content.Context;
import android.text.TextUtils;

import com.galtavia.backstage.R;

import java.text.DateFormat;
import java.util.Date;

public final class Formatter {
    
    public static String getRelativeDateString(Context ctx, Date dt)
    {
        // Both times are cut to whole seconds. A future date gives a negative difference and reads
        // "just now".
        long tmDt = dt.getTime() / 1000;
        
        Date now = new Date();
        long tmNow = now.getTime() / 1000;

        String tm;

        if (tmNow - tmDt < 60) // less than a minute ago
            tm = ctx.getString(R.string.just_now);
        else if (tmNow - tmDt < 60 * 60) // less than an hour 
            tm = String.format(ctx.getString(R.string.min_ago), (int) ((tmNow - tmDt) / 60)); //  x min. ago
        else if (tmNow - tmDt < 24 * 60 * 60) // less than a  day
            tm = String.format(ctx.getString(R.string.hrs_ago), (int) ((tmNow - tmDt) / (60*60))); //  x hrs. ago
        else if ((tmNow - tmDt) / (24*60*60) < 7) // less then a week
            tm = String.format(ctx.getString(R.string.days_ago), (int) ((tmNow - tmDt) / (24*60*60))); //   x days ago
        else  
            tm = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dt);

        return tm;
    }

    public static String getDateForTitle(Context ctx, Date dt)
    {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(dt);
    }
    
    /**
     * parse a string representing a duration in hh:mm:ss and return the number of seconds
     * @param content
     * @return
     */
    public static int parseDuration(String content) {
        // Parts are weighted from hours down, so "1:02:03" gives 3723 but "02:03" means 2 h 3 min
        // (7380). Parts past the third are ignored.
        int duration = 0;
        
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        if (content != null)
            splitter.setString(content);
        int[] factors = { 1, 60, 3600 };
        int part = 3; // 1 sec, 1 min, 1 hr
        while(splitter.hasNext() && part>0) {
            try {
                duration += Integer.valueOf(splitter.next()) * factors[part-1];
            } catch(NumberFormatException e) {
                // A non-numeric part adds zero but still uses up its slot.
                e.printStackTrace();
            }

            part--;
        }
        
        return duration;
    }


    public static String stringDuration(long duration) {
        /**
         * long duration is in seconds, print in format of
         * hh:mm:ss or mm:ss 
         */
        String stringval = "";

        // 60000 / 1000 * 60 is 3600, so from one hour on: 3725 gives "1:02:05", while 125 gives
        // "2:05".
        if (duration >= 60000 / 1000 * 60) {
            stringval = String.format("%d:%02d:%02d", (int) (duration / 3600), (int) ((duration % 3600) / 60), (duration % 60));
        } else {
            stringval = String.format("%d:%02d", (int) (duration / 60), (duration % 60));
        }
        return stringval;
    }

}
