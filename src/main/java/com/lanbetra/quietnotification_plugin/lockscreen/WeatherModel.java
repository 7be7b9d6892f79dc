/*
 * Holds the weather values that WeatherController fills from the server replies, and turns a
 * weather code into one of six lockscreen icon resources. codeToIndex reads the three characters
 * after the first and maps them through a table of intermediate numbers 0 to 71. A second table
 * then folds those numbers into sunny, cloudy, rain, overcast, snow or lightning slots that index
 * WEATHER_ICONS. isDataComplete gates the display, and buildWeatherString formats the "city
 * low/high ℃" line that the controller shows and caches.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import android.util.Log;

import com.lanbetra.quietnotification_plugin.R;

/**
 * MVC_M, weather data
 */
class WeatherModel {

    /**
     * Uses WeatherController's class name, so both classes log under one tag.
     */
    private static final String TAG = WeatherController.class.getSimpleName();

    /**
     * These are set by WeatherController.load from the location and weather replies and are kept
     * as the raw JSON strings.
     */
    String city; // 深圳市
    String high; // 最高温度
    String low; // 最低温度
    String code; // 天气代码
    String page;
    boolean isDayTime; // 是否是白天

    // only support 0 ~ 5
    private static final int WEATHER_INDEX_SUNNY = 0;
    private static final int WEATHER_INDEX_CLOUDY = 1;
    private static final int WEATHER_INDEX_RAIN = 2;
    private static final int WEATHER_INDEX_OVERCAST = 3;
    private static final int WEATHER_INDEX_SNOW = 4;
    private static final int WEATHER_INDEX_LIGHTNING = 5;

    /**
     * The order must match the WEATHER_INDEX_* values 0 to 5, because refreshIcon indexes this
     * array directly with codeToIndex's result.
     */
    static final int[] WEATHER_ICONS = {
            R.drawable.lockscreen_weather_sunny, // 晴
            R.drawable.lockscreen_weather_cloudy, // 多云
            R.drawable.lockscreen_weather_rain, // 雨
            R.drawable.lockscreen_weather_overcast, // 阴
            R.drawable.lockscreen_weather_snow, // 雪
            R.drawable.lockscreen_weather_lightning // 冰雹 lightning
    };

    /**
     * page and isDayTime are not required here. refreshView checks this before showing or caching
     * anything.
     */
    public boolean isDataComplete() {
        return city != null && code != null && low != null && high != null;
    }

    // city low/high ℃
    public String buildWeatherString() {
        // For example, city "A", low "18" and high "25" give "A 18/25 ℃". A null field prints as
        // null, which toString can reach because it skips the completeness check.
        return city + " " + low + "/" + high + " ℃";
    }

    // return icon index
    int codeToIndex(String code) {
        // Returns an icon slot from 0 to 5, or -1, in two steps. The three-character group picks
        // an intermediate number from 0 to 71, and a second switch folds that number into a slot.
        // A null code, or one shorter than four characters, throws inside the try; the catch logs
        // it and -1 comes back.
        Log.i(TAG, "WEA::ICON::codeToIndex " + code);
        int res = -1;
        //noinspection finally
        try {
            // The first character is read but the result is discarded, so it never affects the
            // icon; the call still throws for an empty code.
            code.substring(0, 1);
            // Takes the characters at positions 1 to 3; for example, "0310" gives "310". Anything
            // after the fourth character is ignored.
            String group = code.substring(1, 4);

            Log.i(TAG, "WEA::ICON::codeToIndex " + group);

            // Stays -1 for a group with no case, and because the second switch has no case for -1,
            // res also stays -1.
            int index = -1;
            // Cases are exact three-character matches compared with String.equals.
            switch (group) {
                case "000":
                    index = 0;
                    break;

                // Groups 100 through 142 take 1 to 13, which the second switch folds into the
                // sunny slot along with 000.
                case "100":
                    index = 1;
                    break;
                case "110":
                    index = 2;
                    break;
                case "111":
                    index = 3;
                    break;
                case "112":
                    index = 4;
                    break;
                case "120":
                    index = 5;
                    break;
                case "121":
                    index = 6;
                    break;
                case "122":
                    index = 7;
                    break;
                case "130":
                    index = 8;
                    break;
                case "131":
                    index = 9;
                    break;
                case "132":
                    index = 10;
                    break;
                case "140":
                    index = 11;
                    break;
                case "141":
                    index = 12;
                    break;
                case "142":
                    index = 13;
                    break;
                // Groups 200 to 242, together with 300, take 14 to 27, and all of them fold into
                // cloudy.
                case "200":
                    index = 14;
                    break;
                case "210":
                    index = 15;
                    break;
                case "211":
                    index = 16;
                    break;
                case "212":
                    index = 17;
                    break;
                case "220":
                    index = 18;
                    break;
                case "221":
                    index = 19;
                    break;
                case "222":
                    index = 20;
                    break;
                case "230":
                    index = 21;
                    break;
                case "231":
                    index = 22;
                    break;
                case "232":
                    index = 23;
                    break;
                case "240":
                    index = 24;
                    break;
                case "241":
                    index = 25;
                    break;
                case "242":
                    index = 26;
                    break;
                case "300":
                    index = 27;
                    break;
                // The 3xx groups other than 300 are not numbered in order. 310, 311, 320, 321, 330
                // and 340 land in 40 to 47 (rain), while 312, 322, 331, 332, 341 and 342 land in
                // 48 to 53 (snow). For example, "0310" gives 42, then WEATHER_INDEX_RAIN, then
                // WEATHER_ICONS[2].
                case "310":
                    index = 42;
                    break;
                case "311":
                    index = 43;
                    break;
                case "312":
                    index = 48;
                    break;
                case "320":
                    index = 40;
                    break;
                case "321":
                    index = 41;
                    break;
                case "322":
                    index = 49;
                    break;
                case "330":
                    index = 44;
                    break;
                case "331":
                    index = 50;
                    break;
                case "332":
                    index = 51;
                    break;
                case "340":
                    index = 47;
                    break;
                case "341":
                    index = 52;
                    break;
                case "342":
                    index = 53;
                    break;
                // 400, 408, 410 to 412, 414 and 420 to 424 take 28 to 38, all overcast. A group
                // between them with no case, such as 413, gives -1.
                case "400":
                    index = 28;
                    break;
                case "408":
                    index = 29;
                    break;
                case "410":
                    index = 30;
                    break;
                case "411":
                    index = 31;
                    break;
                case "412":
                    index = 32;
                    break;
                case "414":
                    index = 33;
                    break;
                case "420":
                    index = 34;
                    break;
                case "421":
                    index = 35;
                    break;
                case "422":
                    index = 36;
                    break;
                case "423":
                    index = 37;
                    break;
                case "424":
                    index = 38;
                    break;
                // 430 and 431 go to rain (45 and 46), 432 and 440 to 442 go to snow (54 to 57),
                // and 443 alone goes to 39, the lightning slot.
                case "430":
                    index = 45;
                    break;
                case "431":
                    index = 46;
                    break;
                case "432":
                    index = 54;
                    break;
                case "440":
                    index = 55;
                    break;
                case "441":
                    index = 56;
                    break;
                case "442":
                    index = 57;
                    break;
                case "443":
                    index = 39;
                    break;
                // Groups 500 through 907 take 58 to 71, and all of them fold back into sunny.
                case "500":
                    index = 58;
                    break;
                case "600":
                    index = 59;
                    break;
                case "605":
                    index = 60;
                    break;
                case "606":
                    index = 61;
                    break;
                case "607":
                    index = 62;
                    break;
                case "700":
                    index = 63;
                    break;
                case "705":
                    index = 64;
                    break;
                case "706":
                    index = 65;
                    break;
                case "707":
                    index = 66;
                    break;
                case "800":
                    index = 67;
                    break;
                case "900":
                    index = 68;
                    break;
                case "905":
                    index = 69;
                    break;
                case "906":
                    index = 70;
                    break;
                case "907":
                    index = 71;
                    break;
            }

            // Folds the intermediate number into a slot by ranges: 0–13 and 58–71 sunny, 14–27
            // cloudy, 28–38 overcast, 39 lightning, 40–47 rain, 48–57 snow. Changing a range here
            // changes the icon for every group that maps into it.
            switch (index) {
                case 0: // 0 晴
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 1:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 2:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 3:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 4:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 5:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 6:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 7:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 8:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 9:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 10:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 11:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 12:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 13:
                    res = WEATHER_INDEX_SUNNY;
                    break;

                case 14: // 1 多云
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 15:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 16:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 17:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 18:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 19:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 20:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 21:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 22:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 23:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 24:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 25:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 26:
                    res = WEATHER_INDEX_CLOUDY;
                    break;
                case 27:
                    res = WEATHER_INDEX_CLOUDY;
                    break;

                case 28: // 3 阴
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 29:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 30:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 31:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 32:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 33:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 34:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 35:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 36:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 37:
                    res = WEATHER_INDEX_OVERCAST;
                    break;
                case 38:
                    res = WEATHER_INDEX_OVERCAST;
                    break;

                // Only group 443 reaches this case, so it is the sole route to WEATHER_ICONS[5].
                case 39: // 5 冰雹
                    res = WEATHER_INDEX_LIGHTNING;
                    break;

                // This is reached from 320 (40), 321 (41), 310 (42), 311 (43), 330 (44), 430 (45),
                // 431 (46) and 340 (47).
                case 40: // 2 雨
                    res = WEATHER_INDEX_RAIN;
                    break;
                case 41:
                    res = WEATHER_INDEX_RAIN;
                    break;
                case 42:
                    res = WEATHER_INDEX_RAIN;
                    break;
                case 43:
                    res = WEATHER_INDEX_RAIN;
                    break;
                case 44:
                    res = WEATHER_INDEX_RAIN;
                    break;
                case 45:
                    res = WEATHER_INDEX_RAIN;
                    break;
                case 46:
                    res = WEATHER_INDEX_RAIN;
                    break;
                case 47:
                    res = WEATHER_INDEX_RAIN;
                    break;

                // This is reached from 312, 322, 331, 332, 341, 342, 432 and 440 to 442, in that
                // order of numbers.
                case 48: // 4 雪
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 49:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 50:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 51:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 52:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 53:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 54:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 55:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 56:
                    res = WEATHER_INDEX_SNOW;
                    break;
                case 57:
                    res = WEATHER_INDEX_SNOW;
                    break;

                // This is reached from groups 500 to 907, which share slot 0 with 000 and the 1xx
                // groups.
                case 58: // 0 晴
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 59:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 60:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 61:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 62:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 63:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 64:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 65:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 66:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 67:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 68:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 69:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 70:
                    res = WEATHER_INDEX_SUNNY;
                    break;
                case 71:
                    res = WEATHER_INDEX_SUNNY;
                    break;
            }
        } catch (Throwable t) {
            // Null or too-short codes end here, leaving res at -1.
            Log.i(TAG, "WEA::codeToIndex " + t);
        } finally {
            Log.i(TAG, "WEA::codeToIndex " + res);
            // Returning from finally makes res the result on every path, including after the
            // catch.
            return res;
        }
    }

    /**
     * Lets log lines such as the one in load print the formatted weather string.
     */
    @Override public String toString() {
        return this.buildWeatherString();
    }
}
