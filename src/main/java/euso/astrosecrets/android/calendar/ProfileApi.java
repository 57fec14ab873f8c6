package euso.astrosecrets.android.calendar;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import euso.astrosecrets.android.AppSettings;
import euso.astrosecrets.android.date.DateHelper;
import euso.astrosecrets.android.date.HttpException;
import euso.astrosecrets.android.date.HttpHelper;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileApi {

    private static final String TAG = ProfileApi.class.getName();

    private static final String PROFILE_SERVICE_URL = "https://profile.example:9080/ws/service/profile_v2/";

    /**
     * Search cities by name
     *
     * @param name city name
     * @return cities map, null on failure
     */
    public static Map<Integer, String> searchCities(String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("nameStartsWith", name);
        params.put("maxRows", "30");
        String url = HttpHelper.buildUrl(PROFILE_SERVICE_URL + "citymap", params);
        try {
            String responseText = HttpHelper.doGet(url);
            Gson gson = new Gson();
            Type collectionType = new TypeToken<LinkedHashMap<Integer, String>>() {
            }.getType();
            LinkedHashMap<Integer, String> cities = gson.fromJson(responseText, collectionType);
            Log.d(TAG, "cityMap: " + cities.toString());
            return cities;
        } catch (Throwable e) {
            Log.e(TAG, "Query failed: " + url, e);
        }
        return null;
    }

    /**
     * Resolves city by name
     *
     * @param name city name
     * @return city object
     */
    public static City resolveCity(String name) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        String url = HttpHelper.buildUrl(PROFILE_SERVICE_URL + "city", params);
        try {
            String responseText = HttpHelper.doGet(url);
            Log.d(TAG, "resolveCity: " + responseText);
            Gson gson = new Gson();
            City city = gson.fromJson(responseText, City.class);
            Log.d(TAG, "resolveCity: " + city);
            return city;
        } catch (Throwable e) {
            Log.e(TAG, "Query failed: " + url, e);
        }
        return null;
    }

    /**
     * Returns auth token
     *
     * @param context       application context
     * @param forceRefresh  whether to force token refresh
     * @return token
     */
    private static String getAuthToken(Context context, boolean forceRefresh) {
        String token = AppSettings.getAuthToken(context);
        if (token == null || forceRefresh) {
            token = requestAuthToken(context);
            AppSettings.setAuthToken(context, token);
        }
        return token;
    }

    /**
     * Requests auth token
     *
     * @param context   application context
     * @return token
     */
    private static String requestAuthToken(Context context) {
        String name = DateHelper.truncate("euso.astrosecrets.android", 64);
        String password = DateHelper.truncate(AppSettings.getUserKey(context), 64);
        String url = PROFILE_SERVICE_URL + "token/" + name + "/" + password;
        try {
            String token = HttpHelper.doGet(url);
            Log.d(TAG, "getAuthToken: " + (token != null));
            return token;
        } catch (Throwable e) {
            Log.e(TAG, "Query failed: " + PROFILE_SERVICE_URL + "token/", e);
        }
        return null;
    }

    /**
     * Returns user profile
     *
     * @param context   application context
     * @return profile, null on failure
     */
    public static Profile getProfile(Context context) {
        String token = getAuthToken(context, false);
        if (token != null) {
            String url = PROFILE_SERVICE_URL + "get/" + token;
            try {
                String responseText = HttpHelper.doGet(url);
                Log.d(TAG, "getProfile: " + responseText);
                Gson gson = new Gson();
                return gson.fromJson(responseText, Profile.class);
            } catch (Throwable e) {
                Log.e(TAG, "Query failed: " + PROFILE_SERVICE_URL + "get/", e);
            }
        }
        return null;
    }

    /**
     * Saves user profile
     *
     * @param context   application context
     * @param profile   profile to save
     * @return true in case of success
     */
    public static boolean saveProfile(Context context, Profile profile) {
        String token = getAuthToken(context, false);
        if (token != null) {
            String url = PROFILE_SERVICE_URL + "save/" + token;
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("birthDate", profile.birthDate);
                params.put("birthTime", profile.birthTime);
                if (!profile.birthTimeSpecified) {
                    params.put("birthTimeUnknown", "true");
                }
                if (profile.birthCity != null) {
                    params.put("birthCityId", String.valueOf(profile.birthCity.cityId));
                }
                if (profile.currentCity != null) {
                    params.put("currentCityId", String.valueOf(profile.currentCity.cityId));
                }
                Log.d(TAG, "saveProfile: " + params);
                String responseText = HttpHelper.doPost(url, params);
                Log.d(TAG, "saveProfile: " + responseText);
                if ("OK".equals(responseText)) {
                    clearServiceCache(context);
                    return true;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Query failed: " + PROFILE_SERVICE_URL + "save/", e);
            }
        }
        return false;
    }

    /**
     * Backups calendar to the server
     *
     * @param context   application context
     * @param events    list of events
     * @return true in case of success
     */
    public static boolean backupCalendar(Context context, List<CalendarEvent> events) {
        String token = getAuthToken(context, false);
        if (token != null) {
            String url = PROFILE_SERVICE_URL + "backup/" + token;
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("calendarData", new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                        .create().toJson(events));
                Log.d(TAG, "backup: " + params);
                String responseText = HttpHelper.doPost(url, params);
                Log.d(TAG, "backup: " + responseText);
                if ("OK".equals(responseText)) {
                    return true;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Query failed: " + PROFILE_SERVICE_URL + "backup/", e);
            }
        }
        return false;
    }

    /**
     * Clears service records from calendar database
     *
     * @param context   application context
     */
    public static void clearServiceCache(Context context) {
        CalendarDatabase calendarDb = null;
        try {
            calendarDb = new CalendarDatabase(context);
            calendarDb.deleteService(1);
            calendarDb.deleteService(2);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            CalendarDatabase.closeHelper(calendarDb);
        }
    }

    /**
     * Calculates cycle
     *
     * @param context       application context
     * @param dateRange     requested date range
     * @param favPeriods    favorable periods
     * @param forceServer   true to query the server when data is not cached
     * @param calendarDb    database helper
     * @return              list of days, null in case of error
     * @throws ProfileException on invalid response or failure
     */
    public static List<DayInfo> calculateCycles(Context context, DateRange dateRange,
                                                List<DateRange> favPeriods, boolean forceServer,
                                                CalendarDatabase calendarDb) throws ProfileException {
        try {
            Gson gson = new Gson();

            if (favPeriods.isEmpty()) {
                favPeriods.add(null);
            }

            List<DayInfo> days = new ArrayList<DayInfo>();
            String token = null;
            for(DateRange favDateRange : favPeriods) {
                String startDate = dateRange.formatStart();
                String endDate = dateRange.formatEnd();
                String startFavDate = favDateRange != null ? favDateRange.formatStart() : null;
                String endFavDate = favDateRange != null ? favDateRange.formatEnd() : null;
                String keyDate = startDate + "_" + endDate + "-" + startFavDate + "_" + endFavDate;
                Log.d(TAG, "calculateCycle: " + keyDate);
                String responseText = calendarDb.getServiceValue(1, keyDate);
                if (responseText == null && forceServer) {
                    if (token == null) {
                        token = getAuthToken(context, false);
                        if (token == null) {
                            return null;
                        }
                    }
                    responseText = requestCycle(context, token, startDate, endDate, startFavDate, endFavDate, true);
                    if (responseText != null) {
                        calendarDb.saveService(1, keyDate, responseText);
                    }
                }
                if (responseText != null) {
                    Log.d(TAG, "calculateCycle: " + keyDate + ": " + responseText);
                    CalendarResponse calendarResponse = gson.fromJson(responseText, CalendarResponse.class);
                    if (!"2.0".equals(calendarResponse.version)) {
                        throw new ProfileException("Invalid version: " + calendarResponse.version, 1);
                    }

                    if (calendarResponse.days != null) {
                        days.addAll(calendarResponse.days);
                    }
                } else {
                    // requested data not yet available
                    return null;
                }
            }

            return days;
        } catch (ProfileException e) {
            throw e;
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            throw new ProfileException(e.getMessage(), 0);
        }
    }

    /**
     * Requests calculated cycle data from server
     *
     * @param context   application context
     * @param token     authentication token
     * @param startDate date range start
     * @param endDate   date range end
     * @param retry     whether a rejected token is refreshed and the request sent once more
     * @return          returns calculated data
     */
    private static String requestCycle(Context context, String token, String startDate, String endDate,
                                       String favStartDate, String favEndDate, boolean retry) {
        String url = PROFILE_SERVICE_URL + "calculateCycle/" + token;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("startDate", startDate + " 00:00:00");
            params.put("endDate", endDate + " 23:59:59");
            if (favStartDate != null && favEndDate != null) {
                params.put("fertilityStartDate", favStartDate + " 00:00:00");
                params.put("fertilityEndDate", favEndDate + " 23:59:59");
            }
            Log.d(TAG, "calculateCycle: " + params);
            String responseText = HttpHelper.doPost(url, params);
            Log.d(TAG, "calculateCycle: " + responseText);
            return responseText;
        } catch (HttpException e) {
            Log.d(TAG, "ServiceError: " + e.getBody());
            ServiceError serviceError = parseServiceError(e);
            // token rejected: refresh it and retry once
            if (retry && serviceError != null
                    && (serviceError.reason == 1001 || serviceError.reason == 1002)) {
                token = getAuthToken(context, true);
                return requestCycle(context, token, startDate, endDate, favStartDate, favEndDate, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Query failed: " + PROFILE_SERVICE_URL + "calculateCycle/", e);
        }
        return null;
    }

    /**
     * Calculates period
     *
     * @param context       application context
     * @param dateRange     requested date range
     * @param forceServer   true to query the server when data is not cached
     * @param calendarDb    database helper
     * @return              list of days, null in case of error
     * @throws ProfileException on invalid response or failure
     */
    public static List<DayInfo> calculatePeriods(Context context, DateRange dateRange,
                                                 boolean forceServer,
                                                 CalendarDatabase calendarDb) throws ProfileException {
        try {
            Gson gson = new Gson();
            String startDate = dateRange.formatStart();
            String endDate = dateRange.formatEnd();
            String keyDate = startDate + "_" + endDate;
            Log.d(TAG, "calculatePeriod: " + keyDate);
            String responseText = calendarDb.getServiceValue(2, keyDate);
            if (responseText == null && forceServer) {
                String token = getAuthToken(context, false);
                if (token == null) {
                    return null;
                }
                responseText = requestPeriod(context, token, startDate, endDate, true);
                if (responseText != null) {
                    calendarDb.saveService(2, keyDate, responseText);
                }
            }
            if (responseText != null) {
                Log.d(TAG, "calculatePeriod: " + keyDate + ": " + responseText);
                CalendarResponse calendarResponse = gson.fromJson(responseText, CalendarResponse.class);
                if (!"2.0".equals(calendarResponse.version)) {
                    throw new ProfileException("Invalid version: " + calendarResponse.version, 1);
                }

                return calendarResponse.days;
            } else {
                // requested data not yet available
                return null;
            }
        } catch (ProfileException e) {
            throw e;
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            throw new ProfileException(e.getMessage(), 0);
        }
    }

    /**
     * Requests calculated period data from server
     *
     * @param context   application context
     * @param token     authentication token
     * @param startDate date range start
     * @param endDate   date range end
     * @param retry     whether a rejected token is refreshed and the request sent once more
     * @return          returns calculated data
     */
    private static String requestPeriod(Context context, String token, String startDate, String endDate,
                                        boolean retry) {
        String url = PROFILE_SERVICE_URL + "calculateFavorablePeriod/" + token;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("startDate", startDate + " 00:00:00");
            params.put("endDate", endDate + " 23:59:59");
            Log.d(TAG, "calculatePeriod: " + params);
            String responseText = HttpHelper.doPost(url, params);
            Log.d(TAG, "calculatePeriod: " + responseText);
            return responseText;
        } catch (HttpException e) {
            Log.d(TAG, "ServiceError: " + e.getBody());
            ServiceError serviceError = parseServiceError(e);
            // token rejected: refresh it and retry once
            if (retry && serviceError != null
                    && (serviceError.reason == 1001 || serviceError.reason == 1002)) {
                token = getAuthToken(context, true);
                return requestPeriod(context, token, startDate, endDate, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Query failed: " + PROFILE_SERVICE_URL + "calculateFavorablePeriod/", e);
        }
        return null;
    }

    /**
     * Reads error data from exception
     *
     * @param e exception
     * @return  service error
     */
    private static ServiceError parseServiceError(HttpException e) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(e.getBody(), ServiceError.class);
        } catch (Exception ex) {
            Log.e(TAG, "readError failed: " + ex.getMessage(), ex);
        }
        return null;
    }
}
