/*
 * Drives a home-screen widget along two paths. onUpdate records every widget id it is given in the
 * static ids list, redraws all of them with a random three-digit number, and wires a tap on the
 * time text to broadcast an update for that one widget back to the provider. UpdateWidgetService,
 * started with a widget id, builds fresh views, arms a tap that restarts the service with the
 * refresh action, and schedules WidgetCommunicationClass on the main thread. That class chains
 * asynchronous HTTP calls (login, then the region list when it is empty, then the AQI list),
 * sharing one bearer token and one RemoteViews object, and pushes the first aqi value to the
 * widget.
 */
package com.raldanor.doe;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

/**
 * Implementation of App Widget functionality.
 */
public class _WidgetProvider_old1 extends AppWidgetProvider {

    public static int count = 0;
    public static String action = "FROM WIDGET PROVIDER";
    public static int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public static String province_name ;
    public static String region_name ;
    /**
     * The service compares the intent action with this value to schedule a second network chain;
     * any other non-null action gets only the first.
     */
    public static String ACTION_WIDGET_CLICK_REFRESH = "Action_refreshBtn" ;
    public static String ACTION_WIDGET_CHANGE_REGION_PROVINCE_NAME = "CHANGE REGION NAME OR PROVINCE NAME" ;

    /**
     * Static, so it lasts only as long as the process; this class only adds to it, so an id stays
     * even after its widget is removed.
     */
    public static ArrayList<Integer> ids = new ArrayList<>();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i=0 ; i<appWidgetIds.length ; i++){
            if (ids.contains(appWidgetIds[i]) == false){
                ids.add(appWidgetIds[i]) ;
            }
        }
        // Loops over every remembered id, not just appWidgetIds, so an update for one widget gives
        // all of them new numbers.
        for (int id : ids){
            int [] array = {id} ;

            int max = 999;
            int min = 100;
            Random rand = new Random();
            // nextInt(900) yields 0 to 899 and adding 100 gives 100 to 999, for example 42 becomes
            // 142; the result always has three digits, so %03d never pads.
            String Info = String.format("%03d", rand.nextInt((max - min) + 1) + min);

            RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget);
            views.setTextViewText(R.id.aqi_text,Info);
            Intent intent = new Intent(context, _WidgetProvider_old1.class) ;
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, array);

            // The id as request code keeps each widget's PendingIntent apart; intents that differ
            // only in extras count as equal, so a shared code would give every widget the ids
            // array of the first one created.
            PendingIntent pendingIntent =PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.time_text, pendingIntent) ;
            appWidgetManager.updateAppWidget(id,views);
        }
    }

    /**
     * Handles queued intents one at a time on a worker thread; each needs EXTRA_APPWIDGET_ID and
     * an action.
     */
    public static class UpdateWidgetService extends IntentService {
        // Must create a default constructor
        public UpdateWidgetService() {
            // Used to name the worker thread, important only for debugging.
            super("UpdateWidgetService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without the
            // extra is dropped.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            if (appWidgetId != 0) {
                // A NullPointerException inside updateAppWidget, such as a null action reaching
                // equals, ends the intent quietly; by then refresh is already scheduled, but the
                // views are not pushed.
                try{
                    updateAppWidget(appWidgetManager, appWidgetId, intent.getAction());
                }
                catch (NullPointerException e){

                }
            }
        }

        String TAG = "WidgetProvider" ;
        /**
         * Replaced on every updateAppWidget call, and the delayed runnable reads this field when
         * it runs; if one service instance handles widgets A and B within 1000 ms, both pending
         * runnables call post_login on B's object.
         */
        WidgetCommunicationClass communication ;
        /**
         * Hands the same RemoteViews object to WidgetCommunicationClass, so the later AQI push
         * carries the click intent set below; the views are also pushed at once, before any reply,
         * so until then the widget shows the layout's own aqi text.
         */
        public void updateAppWidget(AppWidgetManager appWidgetManager, int appWidgetId, String intentAction) {
            String packageName= this.getPackageName();
            android.util.Log.v("String package name",packageName);
            RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget) ;
            // The province id sent to the server is the one stored for this widget, or 2.
            communication = new WidgetCommunicationClass(this, PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("selected_province_id" + appWidgetId, 2), views) ;
            // Set before refresh runs because the AQI handler pushes remoteViews to this id.
            communication.appWidgetId = appWidgetId;
            refresh();

            btnRefreshClick(views, appWidgetId);

            // For a tap this is the second call, so two chains start, each about 1000 ms after its
            // call, both on the current communication object.
            if(intentAction.equals(ACTION_WIDGET_CLICK_REFRESH)) {
                refresh();
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

        private void btnRefreshClick(RemoteViews views, int appWidgetId) {
            // this.getClass() is UpdateWidgetService, so the tap starts this service again instead
            // of broadcasting to the provider.
            Intent active = new Intent(this, this.getClass());
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            active.setAction(ACTION_WIDGET_CLICK_REFRESH);
            // The widget id as request code keeps one PendingIntent, with its own extras, per widget.
            PendingIntent actionPendingIntent = PendingIntent.getService(this,
                    appWidgetId, active, PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.time_text, actionPendingIntent);
        }

        public void refresh(){
            // The main looper outlives this service, whose worker looper quits once the intent is
            // handled. Runs the login chain after 1000 ms. When no network is reported it does nothing.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        if(communication.CheckInternetConnection() == false){
                        }else{
                            communication.post_login();
                        }

                    }catch (Exception e){
                        // Only exceptions thrown synchronously by the connectivity check or by
                        // post_login land here; failures in the HTTP callbacks happen later,
                        // outside this try.
                        if(e.getMessage() != null)
                            android.util.Log.d(TAG,e.getMessage()) ;
                    }
                }
            }, 1000);
        }

        /**
         * Shows the aqi of the first entry only, and nothing new when data is null or empty. A null
         * aqi is shown as the text "null".
         */
        public static void setData(WidgetCommunicationClass.JsonClass_GetPSIByStateId [] data , RemoteViews views){
            if (data == null || data.length == 0)
                return;
            String aqi = String.valueOf(data[0].aqi);
            views.setTextViewText(R.id.aqi_text, aqi);
        }
    }

    /**
     * Runs login, then the region list if MainActivity.regionInfo is empty, then the AQI request
     * for province_id. The result is written into remoteViews and pushed to widget appWidgetId.
     */
    public static class WidgetCommunicationClass {

        /**
         * context serves both system services and HTTP calls, province_id is the StateId for both
         * GET requests, and remoteViews is the object setData fills and the final push sends.
         */
        public WidgetCommunicationClass(Context context, int province_id, RemoteViews remoteViews) {
            this.context = context;
            this.province_id = province_id;
            this.remoteViews = remoteViews ;
        }

        public void setProvinceID(int province_id) {
            this.province_id = province_id;
        }

        Context context ;
        int province_id ;
        RemoteViews remoteViews ;
        int appWidgetId ;
        public boolean CheckInternetConnection() {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // False when there is no active network or it is neither connected nor connecting; a
            // network still connecting counts as available.
            if (netInfo == null || !netInfo.isConnectedOrConnecting())
                return false;
            else
                return true;
        }

        /**
         * Fields are boxed, so Gson leaves a key missing from the reply as null rather than 0.
         */
        public class JsonClass_GetPSIByStateId {
            public Integer id;
            public String date;
            public Integer stationId;
            public Integer pM10;
            public Integer pM2_5;
            public Integer nO2;
            public Integer co;
            public Integer o3;
            public Integer sO2;
            public Integer aqI11;
            public Integer aqI11_Last;
            public Integer aqi;
            public Integer regionId;
        }

        String baseUrl = "https://api.backend.example/";
        /**
         * Bearer token shared by the region and AQI requests; the login reply sets it and a 401
         * clears it before logging in again.
         */
        String Token = "";
        /**
         * Sends the password-grant login as a form post; success continues through
         * OnMessageReceived_post_login, while the empty onFailure ends the chain with the widget
         * as last pushed.
         */
        public void post_login() {
            final AsyncHttpClient client = new AsyncHttpClient();
            final String Url = baseUrl+"v1/login/";
            RequestParams params = new RequestParams();
            params.put("username", "USERNAME_PLACEHOLDER");
            params.put("password", "PASSWORD_PLACEHOLDER");
            params.put("grant_type", "password");
            client.addHeader("Accept", "application/json");
            client.addHeader("Content-Type" , "application/x-www-form-urlencoded");
            client.post(context, Url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    OnMessageReceived_post_login(responseBody);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {


                }
            });
        }
        private void OnMessageReceived_post_login(byte[] responseBody) {

            // The body is decoded with the platform default charset and given an XML declaration
            // and opening string element before XMLparser.parse; its result is read by Gson as
            // JSON.
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + new String( responseBody);
            XMLparser parser = new XMLparser();
            String json = parser.parse(xml);

            Gson gson = new Gson();
            JsonClass_PostLogin data = gson.fromJson(json, JsonClass_PostLogin.class);

            Token = data.access_token;
            // MainActivity.regionInfo is process-wide; once any caller has filled it, chains skip
            // the region request and go straight to the AQI one.
            if((MainActivity.regionInfo == null) || (MainActivity.regionInfo.size() == 0)){
                GetRegionByStateId();
            }
            else {
                GetPSIByStateId();
            }
        }

        /**
         * GETs regions with StateId as a query parameter; success rebuilds the shared list, a 401
         * clears the token and restarts from login, and any other failure ends the chain.
         */
        public void GetRegionByStateId() {
            final AsyncHttpClient client = new AsyncHttpClient();
            final String Url = baseUrl+"api/v1/Region/Get/";
            RequestParams params = new RequestParams();
            params.put("StateId", String.valueOf(province_id));

            client.addHeader("Authorization", "Bearer " + Token);
            client.get(context, Url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    OnMessageReceived_GetRegionByStateId(responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    if(statusCode == 401){
                        Token = "";
                        post_login();
                    }

                }
            });
        }
        private void OnMessageReceived_GetRegionByStateId(byte[] responseBody) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + new String( responseBody);
            XMLparser parser = new XMLparser();
            String json = parser.parse(xml);

            Gson gson = new Gson();
            JsonClass_GetRegionsByStateId [] data = gson.fromJson(json, JsonClass_GetRegionsByStateId[].class);
            // A new list replaces the old one, so code still holding the previous reference keeps
            // its old contents; only regionId and regionName_Fa are kept from each entry.
            MainActivity.regionInfo = new ArrayList<Model_region_info_class>();
            for(int i = 0; i<data.length; i++){
                Model_region_info_class modelRegionInfoClass = new Model_region_info_class();
                modelRegionInfoClass.region_id = data[i].regionId;
                modelRegionInfoClass.name = data[i].regionName_Fa;
                MainActivity.regionInfo.add(modelRegionInfoClass);
            }
            Collections.sort(MainActivity.regionInfo, new CustomComparator());
            GetPSIByStateId();
        }
        /**
         * Orders by getName() with a fa-IR Collator at PRIMARY strength, so names differing only
         * in accents or case compare equal, and Collections.sort, being stable, keeps such entries
         * in reply order; a new Collator is made for every comparison.
         */
        public class CustomComparator implements Comparator<Model_region_info_class> {
            public int compare(Model_region_info_class record1, Model_region_info_class record2) {
                Collator c = Collator.getInstance(new Locale("fa","IR"));

                c.setStrength(Collator.PRIMARY);
                return c.compare(record1.getName(), record2.getName()) ;
            }
        }

        public class JsonClass_PostLogin {
            public String access_token;
            public String token_type;
            public String expires_in;
        }

        public class JsonClass_GetRegionsByStateId {
            public int stateId;
            public int regionId;
            public String regionName_En;
            public String regionName_Fa;
        }

        /**
         * Same token and StateId as the region request but on the v2 AQI path; a 401 again clears
         * the token and restarts from login, which can lead back here.
         */
        public void GetPSIByStateId() {
            final AsyncHttpClient client = new AsyncHttpClient();
            final String Url = baseUrl + "api/v2/AQI/Get/";
            RequestParams params = new RequestParams();
            params.put("StateId", String.valueOf(province_id));
            client.addHeader("Authorization", "Bearer " + Token);
            client.get(context, Url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    OnMessageReceived_post_GetPSIByStateId(responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                      Throwable error) {
                    if(statusCode == 401){
                        Token = "";
                        post_login();
                    }

                }
            });
        }
        /**
         * Parses the AQI array, lets setData write the first aqi into remoteViews, and pushes the
         * whole views object to appWidgetId, replacing what the widget showed.
         */
        private void OnMessageReceived_post_GetPSIByStateId(byte[] responseBody) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + new String( responseBody);
            XMLparser parser = new XMLparser();
            String json = parser.parse(xml);
            Gson gson = new Gson();
            JsonClass_GetPSIByStateId [] data = gson.fromJson(json, JsonClass_GetPSIByStateId[].class);

            // A null or empty array leaves aqi_text as it was, yet the views are still pushed on
            // the next line.
            UpdateWidgetService.setData(data, remoteViews);
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
        }

        public class JsonClass_GetStationsByStateId {
            public int stateId;
            public int stationId;
            public String stationName_En;
            public String stationName_Fa;
            public double latitude;
            public double longitude;
        }

        public class JsonClass_GottenPSI {
            public int O3;
            public int a;
            public int aa;
            public int c;
            public String d;
            public int i;
            public String na;
            public int no;
            public int p1;
            public int p2;
            public String reg;
            public int s;
            public String v;

        }

        public class JsonClass_GetStationInfo {
            public int Id;
            public double Lng;
            public double Lat;
            public String Add;
            public String Name;
            public String Reg;
        }


    }
}
