/*
 * Sends authenticated HTTP GET and POST requests through one static AsyncHttpClient, attaching a
 * bearer token obtained by logging in. Every get or post goes through getToken, which reuses Token
 * until TokenExpiration passes and otherwise calls login, parses the reply and stores the new
 * token and expiry. Calls made during a fetch wait in waitingCallbacks, and answer replies to them
 * together with the caller that started the fetch. IsGettingToken and tokenFetches keep one fetch
 * running at a time. The class also holds an active-network check, an MD5 hex helper and two data
 * holders.
 */
package com.raldanor.doe;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Communication extends Fragment {

    /**
     * One client is shared by every request, so headers added to it apply to the requests it sends
     * afterwards.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    static String baseUrl = "https://aqms.example/Service/";
    static boolean IsGettingToken;
    /**
     * The value is in milliseconds, so 40 s, and it is applied before each request is sent.
     */
    static int DEFAULT_TIMEOUT = 40*1000;
    static String Token = "";
    /**
     * Null until the first login answers, and the check in _getToken treats null as expired. After
     * a failed login it is set to the failure time, so the next call logs in again.
     */
    static Calendar TokenExpiration;
    /**
     * Callbacks of the calls made while a token fetch was under way. They hear its answer.
     */
    static List<OnTokenReceivedCallback> waitingCallbacks = new ArrayList<>();
    /**
     * Counts the fetches started, so each fetch can tell whether it is still the most recent one.
     */
    static int tokenFetches;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
    }


    /**
     * The request is sent only when getToken calls back. While another token fetch is under way,
     * getToken calls back when that fetch answers.
     */
    public static void get(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {

        getToken(new OnTokenReceivedCallback() {
            @Override
            public void onTokenReceived(boolean isTokenReceived) {


                // Runs after both success and failure; after a failed login Token is the empty
                // string.
                client.addHeader("Authorization", "Bearer " + Token);
                client.setTimeout(DEFAULT_TIMEOUT);
                client.get(getAbsoluteUrl(url), params, responseHandler);

            }
        });


    }

    /**
     * Uses the same token flow as get, but sends a POST.
     */
    public static void post(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {

        getToken(new OnTokenReceivedCallback() {
            @Override
            public void onTokenReceived(boolean isTokenReceived) {

                client.addHeader("Authorization", "Bearer " + Token);
                client.setTimeout(DEFAULT_TIMEOUT);
                client.post(getAbsoluteUrl(url), params, responseHandler);
            }
        });

    }

    /**
     * Posts the password-grant form to v1/login/ without going through getToken, so _getToken can
     * call it without waiting on itself. The handler receives the raw JSON reply.
     */
    public static void login(AsyncHttpResponseHandler handler) {


        RequestParams params = new RequestParams();
        params.put("username", "YOUR_USERNAME");
        params.put("password", "YOUR_PASSWORD");
        params.put("grant_type", "password");


        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.setTimeout(DEFAULT_TIMEOUT);
        client.post(getAbsoluteUrl("v1/login/"), params, handler);

    }

    /**
     * Plain concatenation: "v1/login/" becomes baseUrl followed by "v1/login/". Since baseUrl
     * already ends in a slash, relative paths should not start with one.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return baseUrl+relativeUrl;
    }

    public interface OnTokenReceivedCallback {
        void onTokenReceived(boolean isTokenReceived);
    }
    /**
     * Forwards the outcome of _getToken to the caller unchanged.
     */
    public static void getToken(final OnTokenReceivedCallback callback) {

        _getToken(new OnTokenReceivedCallback() {
            @Override
            public void onTokenReceived(boolean isTokenReceived) {

                callback.onTokenReceived(isTokenReceived);

            }
        });

    }


    private static void _getToken(final OnTokenReceivedCallback callback) {

        // Only one token fetch runs at a time, and a call made meanwhile waits for its answer. The
        // timer of the latest fetch clears the flag after 30 s even if login never answers.
        if (IsGettingToken) {
            waitingCallbacks.add(callback);
            return;
        }

        IsGettingToken = true;
        // Numbers this fetch; the timer below compares this number against the counter later.
        final int fetch = ++tokenFetches;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: fetch 1 sets the flag and takes number 1. If it finishes and fetch 2
                // starts within 30 s, tokenFetches is 2, so fetch 1's timer finds 1 != 2 and
                // leaves fetch 2's flag alone.
                if (fetch == tokenFetches)
                    IsGettingToken = false;
            }
        }, 30000);

        Calendar curCal = Calendar.getInstance();

        // The cached token is still valid, so only this caller is answered, at once and without a
        // login request.
        if (TokenExpiration != null && curCal.getTime().before(TokenExpiration.getTime())) {

            IsGettingToken = false;
            callback.onTokenReceived(true);
            return;
        }

        login(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                ViewModel_login item = new Gson().fromJson(responseString, ViewModel_login.class);
                TokenExpiration = Calendar.getInstance();

                // expires_in is in seconds and 10 is taken off, so the token counts as expired
                // slightly early: an expires_in of 3600 gives an expiry 3590 s from now.
                TokenExpiration.add(Calendar.SECOND, item.expires_in - 10);
                Token = item.access_token;

                // The flag is cleared before any callback runs, so a callback that starts another
                // request is not queued behind a fetch that has already finished.
                IsGettingToken = false;

                answer(callback, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                IsGettingToken = false;
                // Sets the expiry to now, so the next call logs in again instead of reusing the
                // cleared token.
                TokenExpiration = Calendar.getInstance();
                Token = "";

                answer(callback, false);
            }
        });
    }

    private static void answer(OnTokenReceivedCallback callback, boolean isTokenReceived) {
        // Copies and clears the list before calling anyone, so waiters queued while this loop runs
        // go to the live list for the next fetch and do not disturb this iteration. The caller is
        // answered first, then the waiters in the order they queued.
        List<OnTokenReceivedCallback> waiting = new ArrayList<>(waitingCallbacks);
        waitingCallbacks.clear();
        callback.onTokenReceived(isTokenReceived);
        for (OnTokenReceivedCallback waiter : waiting)
            waiter.onTokenReceived(isTokenReceived);
    }



    public boolean CheckInternetConnection(ConnectivityManager connMgr) {
        // بررسی اینکه شبکه متصل است یا خیر
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected; a network that is still connecting counts as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Returns the MD5 of the input's bytes in the platform default charset as 32 lowercase hex
     * characters, or an empty string if MD5 is unavailable.
     */
    private String CryptoMD5(String input) {
        String str = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(input.getBytes());
            byte messageDigest[] = digest
                    .digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masks the byte to 0–255 and ORs in 0x100 so the hex string always has three
                // digits, then drops the leading "1". For example, byte 0x0A gives 0x10A, then
                // "10a", then "0a".
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
            }
            str = hexString.toString();

        } catch (NoSuchAlgorithmException e) {

        }

        return str;
    }
    public class JsonClass_GottenPSI {
        public int no;
        public String na;
        public String reg;
        public String v;
        public String d;
        public int s, a, i, p1, p2, O3, c,aa;

    }

    public class JsonClass_GetStationInfo {
        public int Id;
        public String Name;
        public String Add;
        public double Lat;
        public double Lng;
        public String Reg;

    }
}
