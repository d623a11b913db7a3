/*
 * Turns a Date into a short display label relative to now. isToday and isDaysBefore compare
 * calendar fields of the current time with those of the given date, and PrettyDateFormat.format
 * uses them to pick a SimpleDateFormat pattern. AGO shows the time only for today, a prefixed time
 * for one or two days back, and the full date otherwise. TO_SECOND shows seconds, with month and
 * day added when the date is not today.
 */
package cn.alrino.ggs.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 解析日期的工具类
 */
public abstract class DateUtils {

    /**
     * 判断某一个日期是不是今天
     */
    public static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar dest = Calendar.getInstance();
        dest.setTime(date);
        return (now.get(Calendar.YEAR) == dest.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == dest.get(Calendar.MONTH)
                && now.get(Calendar.DATE) == dest.get(Calendar.DATE));
    }

    /**
     * Moves today back by the given days and compares year and day-of-year, so it works across a
     * year boundary: on 1 January, days=1 gives 31 December of the previous year.
     */
    private static boolean isDaysBefore(Date date, int days) {
        Calendar then = Calendar.getInstance();
        then.add(Calendar.DATE, -days);
        Calendar dest = Calendar.getInstance();
        dest.setTime(date);
        return then.get(Calendar.YEAR) == dest.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == dest.get(Calendar.DAY_OF_YEAR);
    }

    public enum PrettyDateFormat {

        /** 多少天前 */
        AGO,
        /** 今天显示时:分:秒，否则显示月日和时:分:秒 */
        TO_SECOND;

        // 毫秒数常量
        private static final long YEAR  = 12 * 31 * 24 * 60 * 60 * 1000L;
        private static final long MONTH = 31 * 24 * 60 * 60 * 1000L;
        private static final long WEEK  = 7 * 24 * 60 * 60 * 1000L;
        private static final long DAY   = 24 * 60 * 60 * 1000L;
        private static final long HOUR  = 60 * 60 * 1000L;
        private static final long MINUTE  = 60 * 1000L;


        public String format(Date date) {
            String s;
            if (this == AGO) {
                Date nowdate = new Date();
                SimpleDateFormat    sdf = new SimpleDateFormat();
                // The deprecated getters offset the year and start months at zero, but both dates
                // use them, so the equality test below is unaffected.
                int day = date.getDate();
                int hour = date.getHours();
                int minute = date.getMinutes();
                int mon = date.getMonth();
                int year = date.getYear();

                int nday = nowdate.getDate();
                int nhour = nowdate.getHours();
                int nminute = nowdate.getMinutes();
                int nmon = nowdate.getMonth();
                int nyear = nowdate.getYear();
                if (year == nyear && mon == nmon && day == nday) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                    s = simpleDateFormat.format(date);
                } else if(isDaysBefore(date, 1)){
                    // SimpleDateFormat copies characters outside a-z and A-Z literally, so the
                    // prefix appears unchanged before the time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("昨天HH:mm");
                    s = simpleDateFormat.format(date);
                } else if(isDaysBefore(date, 2)) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("前天HH:mm");
                    s = simpleDateFormat.format(date);
                }else{
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    s = simpleDateFormat.format(date);

                }
            } else {
                if (DateUtils.isToday(date)) {
                    s = new SimpleDateFormat("H:mm:ss").format(date);
                } else {
                    s = new SimpleDateFormat("M月d日 H:mm:ss").format(date);
                }
            }

            return s;
        }
    }
}
