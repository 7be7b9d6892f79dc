/*
 * Fetches the day's weather for the device's stored location in two HTTP steps and shows it on the
 * lockscreen. load reads the location, asks the location endpoint for a city lid and name, then
 * asks the weather endpoint for that lid, filling the shared WeatherModel and returning one of the
 * status constants. refreshView then shows the model's text and icon and caches both in
 * NotificationPreference. setLatest reads that cache back, so the last known weather can be shown
 * without any network call.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import util.android.content.ContextUtil;
import util.android.location.LocationUtils;

/**
 * MVC_C, get data from net or local, refresh view
 */
class WeatherController {

    private static final String TAG = WeatherController.class.getSimpleName();

    /**
     * load returns exactly one of these. Each error code names the first step that failed, except
     * that any exception thrown inside load is reported as ERROR_WEATHER.
     */
    public static final int LOAD_SUCCESS = 0;
    public static final int ERROR_LOCATION = -1;
    public static final int ERROR_CITY = -2;
    public static final int ERROR_WEATHER = -3;

    private static final String LANGUAGE_ZH_CN = "zh-CN";

    private static final String CITE_KEY_LOC = "loc";
    private static final String CITY_KEY_LID = "lid";
    private static final String CITY_KEY_NAME = "name";
    private static final String CITY_KEY_STATUS = "status";
    private static final String KEY_OK = "ok";

    /**
     * %1s is a plain string conversion with minimum width 1, so each double goes in as its
     * toString form; for example, 22.54 and 114.05 stay 22.54 and 114.05.
     */
    private static final String HTTP_API_CITY = "http://aio.ws.amberweather.com/api/v1/location?lat=%1s&lon=%2s";

    private static final String HTTP_API_WEATHER_1 = "http://aio.ws.amberweather.com/api/v1/weather?lat=%1s&lon=%2s&lang=%3s&appid=%4s&token=%5s";

    /**
     * This is the only weather URL in use, filled with the city lid from the location reply and a
     * language tag.
     */
    private static final String HTTP_API_WEATHER_2 = "http://aio.ws.amberweather.com/api/v1/weather?lid=%1s&lang=%2s";

    private static final int HTTP_READ_TIMEOUT = 5000; // ms
    private static final int HTTP_CONNET_TIMEOUT = 10000; // ms
    private static final String HTTP_METHOD_GET = "GET";
    private static final int HTTP_RESPONSE_OK = 200;

    /**
     * Holds the last URL passed to loadHttp, written after each request attempt whether or not it
     * returned a body.
     */
    public static String sDebugHttpApi;

    private WeatherModel mWeatherModel;
    private WeatherView mWeatherView;

    WeatherController(WeatherModel model, WeatherView view) {
        mWeatherModel = model;
        mWeatherView = view;
    }

    /**
     * Runs both requests synchronously on the calling thread and can block for the connect and
     * read timeouts of each one, so it belongs off the main thread, where Android refuses network
     * access. A refused or failed request comes back from loadHttp as null.
     */
    int load(Context context) {
        try {
            double[] location = LocationUtils.readLocation(context);
            Log.i(TAG, "WEA::load " + location);
            if (location == null) {
                return ERROR_LOCATION;
            }

            Log.i(TAG, "WEA::load " + location[0] + ", " + location[1]);
            String s = loadCity(location[0], location[1]);
            if (s == null) {
                return ERROR_CITY;
            }

            JSONObject object = parseCity(s);
            if (object == null) {
                return ERROR_CITY;
            }

            String id = object.getString(CITY_KEY_LID);
            // The city name is written into the model before the weather request, so a later
            // weather failure leaves the new city next to the previous code, low and high.
            mWeatherModel.city = object.getString(CITY_KEY_NAME);

            if (id == null || mWeatherModel.city == null) {
                return ERROR_CITY;
            }

            // The language is fixed to zh-CN whatever the device locale.
            s = loadWeather(id, LANGUAGE_ZH_CN);
            if (s == null) {
                return ERROR_WEATHER;
            }

            object = parseWeather(s);
            if (object == null) {
                return ERROR_WEATHER;
            }

            // These keys are read straight off the top-level weather reply, which parseWeather
            // returns whole.
            mWeatherModel.code = object.getString("code");
            mWeatherModel.low = object.getString("low");
            mWeatherModel.high = object.getString("high");
            mWeatherModel.page = object.getString("weather_page");

            Log.i(TAG, "WEA::MVC::load " + mWeatherModel);
        } catch (Throwable t) {
            // A reply without an expected key fails the weather step.
            Log.i(TAG, "WEA::load catch " + t);
            return ERROR_WEATHER;
        }
        return LOAD_SUCCESS;
    }

    private String loadCity(double lat, double lon) {
        return loadHttp(String.format(HTTP_API_CITY, lat, lon));
    }

    private String loadWeather(String id, String language) {
        return loadHttp(String.format(HTTP_API_WEATHER_2, id, language));
    }

    /**
     * Returns the response body only for HTTP 200. Any other status or any exception gives null,
     * which load treats as a failed step.
     */
    private String loadHttp(String httpApi) {
        Log.i(TAG, "WEA::loadHttp loadHttp " + httpApi);
        String res = null;
        try {
            URL url = new URL(httpApi);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(HTTP_METHOD_GET);
            urlConnection.setReadTimeout(HTTP_READ_TIMEOUT);
            urlConnection.setConnectTimeout(HTTP_CONNET_TIMEOUT);

            // getResponseCode is what sends the request, so the method and both timeouts have to
            // be set before it.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HTTP_RESPONSE_OK) {
                InputStream in = urlConnection.getInputStream();
                res = streamToString(in);
                in.close();
            }
            urlConnection.disconnect();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Log.i(TAG, "WEA::loadHttp res " + res);
        sDebugHttpApi = httpApi;
        return res;
    }

    /**
     * Copies the stream in 1024-byte chunks and decodes the bytes with the platform default
     * charset. On a read error it closes both streams and returns null; on success the caller
     * closes in.
     */
    private static String streamToString(InputStream in) throws IOException {
        String res = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            res = baos.toString();
        } catch (Throwable t) {
            t.printStackTrace();
            if (in != null) {
                in.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
        return res;
    }

    /**
     * Returns the nested loc object only when the top-level status is "ok", otherwise null, and
     * also null for malformed JSON. Because res is assigned before lid and name are read, a loc
     * object missing either key is still returned, and load then fails in its own getString.
     */
    private JSONObject parseCity(String s) {
        Log.i(TAG, "WEA::parseCity " + s);
        JSONObject res = null;
        try {
            JSONObject object = new JSONObject(s);
            String status = object.getString(CITY_KEY_STATUS);
            if (KEY_OK.equals(status)) {
                res = object.getJSONObject(CITE_KEY_LOC);
                String lid = res.getString(CITY_KEY_LID);
                String name = res.getString(CITY_KEY_NAME);
                Log.i(TAG, "WEA::parseCity " + lid + ", " + name);
            }
        } catch (JSONException jsonExp) {
            jsonExp.printStackTrace();
            Log.i(TAG, "WEA::parseCity " + jsonExp);
        }

        return res;
    }

    /**
     * Returns the whole reply when its status is "ok", and null for any other status or for
     * malformed JSON.
     */
    private JSONObject parseWeather(String s) {
        Log.i(TAG, "WEA::parseWeather " + s);
        JSONObject res = null;
        try {
            JSONObject object = new JSONObject(s);
            String status = object.getString(CITY_KEY_STATUS);
            if (KEY_OK.equals(status)) {
                res = object;
            }
        } catch (JSONException jsonExp) {
            jsonExp.printStackTrace();
            Log.i(TAG, "WEA::parseWeather " + jsonExp);
        }

        return res;
    }

    /**
     * Empty or null text leaves the view's current text in place.
     */
    private void refreshText(String weatherStr) {
        if (!TextUtils.isEmpty(weatherStr)) {
            mWeatherView.setText(weatherStr);
        }
    }

    /**
     * A code that codeToIndex cannot map gives -1 and keeps the current icon.
     */
    private void refreshIcon(String code) {
        int index = mWeatherModel.codeToIndex(code);
        if (index != -1) {
            mWeatherView.setIcon(WeatherModel.WEATHER_ICONS[index]);
        }

        Log.i(TAG, "WEA::ICON::refreshIcon " + code + ", " + index);
    }

    /**
     * Reads the cached text and code from preferences, falling back to resource defaults when
     * nothing has been stored yet.
     */
    void setLatest(Context context) {
        NotificationPreference np = NotificationPreference.getInstanse(context);

        String sptKeyStr = context.getString(R.string.spk_lockscreen_weather_latest_str);
        String defStr = context.getString(R.string.spv_lockscreen_weather_latest_str_default);
        String s = np.getKeyString(sptKeyStr, defStr);
        refreshText(s);

        String sptKeyCode = context.getString(R.string.spk_lockscreen_weather_latest_code);
        String defCode = ContextUtil.str(R.string.spv_lockscreen_weather_latest_code);
        String code = np.getKeyString(sptKeyCode, defCode);
        refreshIcon(code);

        Log.i(TAG, "WEA::ICON::setLatest " + code + ", " + s);
    }

    /**
     * Does nothing until city, code, low and high are all set. After that it shows the data and
     * stores the same string and code that setLatest reads back.
     */
    void refreshView(Context context) {
        if (mWeatherModel.isDataComplete()) {
            refreshText(mWeatherModel.buildWeatherString());
            refreshIcon(mWeatherModel.code);

            NotificationPreference np = NotificationPreference.getInstanse(context);
            np.putKeyString(context.getString(R.string.spk_lockscreen_weather_latest_str),
                            mWeatherModel.buildWeatherString());
            np.putKeyString(context.getString(R.string.spk_lockscreen_weather_latest_code), mWeatherModel.code);
        }
    }

    /**
     * Holds the weather_page value from the last load that got that far, and is null before then.
     */
    String getWeatherPage() {
        return mWeatherModel.page;
    }

}
