/*
 * Loads SDK configuration JSON, either from a shared-preferences cache or from the config REST
 * API, and installs the parsed settings and colors into ObmevexSession. initConfigurator must run
 * first: it stores the API token and staging flag that the parse and download steps read. It uses
 * the cache only if the stored token hash matches the current token, then always calls
 * downloadConfiguration. A completed download overwrites the cache and, if the session still has
 * no settings, parses it and reports the outcome through a local ACTION_FINISH_DOWNLOAD broadcast.
 * Parsing runs in an AsyncTask and hands results to a ConfigurationHandler.
 */
package com.valtetro.android.configuration;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.SharedPreferencesUtil;
import com.valtetro.android.rest.ResponseCallback;
import com.valtetro.android.rest.RestClient;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ConfigurationManager {

    /**
     * Action of the local broadcast sent after a parse triggered by a download or by the cache; it
     * carries a boolean "success" extra.
     */
    public static final String ACTION_FINISH_DOWNLOAD = "configuration_manager_finish_download";
    /**
     * Shared-preferences key holding the raw JSON of the last successful download.
     */
    public static final String SDK_CONFIGURATION_JSON_KEY = "sdk_configuration_json";
    /**
     * Shared-preferences key holding the md5 of the token whose JSON is cached; initConfigurator
     * compares it with the current token's md5.
     */
    private static final String SDK_CONFIGURATION_API_TOKEN_KEY = "sdk_configuration_api_token";

    /**
     * Template id passed on every configuration request.
     */
    public static final String TEMPLATE_ID = "1";

    /**
     * Context of the first getInstance caller; later callers get the same instance, and their
     * context is ignored.
     */
    private final Context mContext;
    /**
     * Set before a request starts and cleared on every callback path, so repeated
     * downloadConfiguration calls do nothing while one is in flight.
     */
    private boolean mIsConfigurationBeingDownloaded = false;
    private String mApiToken;
    private boolean mUsingStageServer;


    private static ConfigurationManager mManager;

    private ConfigurationManager(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance on first use only; every later call returns it unchanged.
     */
    public static ConfigurationManager getInstance(Context context) {
        if (mManager == null) {
            mManager = new ConfigurationManager(context);
        }
        return mManager;
    }

    public boolean isConfigurationBeingDownloaded() {
        return mIsConfigurationBeingDownloaded;
    }

    /**
     * Parses both JSON sections on a background thread, then calls the handler from onPostExecute.
     * A null handler means the results are dropped.
     */
    public void parseExistingConfiguration(final String json,
                                           final ConfigurationHandler handler) {

        new  AsyncTask<Void, Void, Void>(){
            ObmevexSettings obmevexSettings;
            ColorConfigurator colorConfigurator;
            @Override
            protected Void doInBackground(Void... params) {
                obmevexSettings = parseAppettizeSettings(json);
                colorConfigurator =  parseColorConfigurator(json);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (handler != null) {
                    // Both the "settings" and "styles" sections must parse; if either is missing
                    // or malformed, the handler gets onFailure.
                    if (obmevexSettings != null && colorConfigurator != null) {
                        handler.onSuccess(obmevexSettings,colorConfigurator);
                    } else {
                        handler.onFailure();
                    }
                }
            }
        }.execute();
    }

    /**
     * Extracts the top-level "settings" object and binds it to ObmevexSettings. Unknown keys are
     * ignored because FAIL_ON_UNKNOWN_PROPERTIES is off. Any IOException is logged and turns into
     * a null result rather than propagating.
     */
    private  ObmevexSettings parseAppettizeSettings(String json) {

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule();
        module.addDeserializer(Boolean.class, new MyBooleanDeserializer());
        objectMapper.registerModule(module);

        JsonNode settings = null;
        try {
            // A missing "settings" key leaves the node null, which skips binding below.
            settings = objectMapper.readTree(json).get("settings");
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        ObmevexSettings obmevexSettings = null;
        if (settings != null) {
            try {

                // Re-reads the subtree as text so the same configured mapper binds it.
                obmevexSettings = objectMapper.readValue(settings.toString(), ObmevexSettings.class);
            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
            if (obmevexSettings != null) {
                // Token and staging flag come from initConfigurator, replacing whatever the JSON
                // held for those fields.
                obmevexSettings.setApiKey(mApiToken);
                obmevexSettings.setUsingStageServer(mUsingStageServer);
            }
        }
        return obmevexSettings;
    }

    /**
     * Same flow as parseAppettizeSettings, but for the top-level "styles" object bound to
     * ColorConfigurator; failures again yield null.
     */
    private  ColorConfigurator parseColorConfigurator(String json) {

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule();
        module.addDeserializer(Boolean.class, new MyBooleanDeserializer());
        objectMapper.registerModule(module);

        JsonNode styles = null;
        try {
            styles = objectMapper.readTree(json).get("styles");
        } catch (IOException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }

        ColorConfigurator colorConfigurator = null;
        if (styles != null) {
            try {
               colorConfigurator = objectMapper.readValue(styles.toString(), ColorConfigurator.class);

            } catch (IOException e) {
                Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
            }
        }
        return colorConfigurator;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered through it inside this app
     * process.
     */
    private void sendConfigurationFinishedBroadcast(boolean status) {
        Intent intent = new Intent(ACTION_FINISH_DOWNLOAD);
        intent.putExtra("success", status);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Fetches the configuration for the current token, unless a fetch is already running. The
     * token is captured so a response for an outdated token can be recognised.
     */
    public void downloadConfiguration() {
        if (!mIsConfigurationBeingDownloaded) {
            mIsConfigurationBeingDownloaded = true;
            final String requestedApiToken = mApiToken;
            RestClient.getConfigApi(mContext, mApiToken, mUsingStageServer).getConfiguration(TEMPLATE_ID, mApiToken)
                    .enqueue(new ResponseCallback() {
                @Override
                public void success(Response<ResponseBody> response) {
                    // If initConfigurator replaced the token mid-request, this response is thrown
                    // away. The flag is cleared first so the recursive call is not blocked by its
                    // own guard.
                    if (!TextUtils.equals(requestedApiToken, mApiToken)) {
                        // The token changed while this request was running; fetch for the current one.
                        mIsConfigurationBeingDownloaded = false;
                        downloadConfiguration();
                        return;
                    }
                    // The cache is written before the session check, so even a response that is
                    // not applied now is what the next initConfigurator with the same token loads.
                    String json = AppUtil.getJsonStringFromResponse(response);
                    SharedPreferencesUtil.putSharedPreferencesString(mContext, SDK_CONFIGURATION_JSON_KEY, json);

                    String md5 = AppUtil.md5(mApiToken);
                    // An empty hash stores null, which makes the cache check in initConfigurator
                    // fail next time.
                    if (TextUtils.isEmpty(md5)) {
                        SharedPreferencesUtil.putSharedPreferencesString(mContext, SDK_CONFIGURATION_API_TOKEN_KEY, null);
                    } else {
                        SharedPreferencesUtil.putSharedPreferencesString(mContext, SDK_CONFIGURATION_API_TOKEN_KEY, md5);
                    }

                    // Cleared before parsing starts, so a new download may begin while the
                    // background parse is still running.
                    mIsConfigurationBeingDownloaded = false;

                    // if new configuration was downloaded (there was not existing configuration used before) send broadcast
                    if (ObmevexSession.getInstance(mContext).getObmevexSettings() == null) {

                            // Runs only when no configuration was installed from the cache;
                            // otherwise the fresh JSON waits in preferences for the next
                            // initialization.
                            parseExistingConfiguration(json, new ConfigurationHandler() {
                                @Override
                                public void onSuccess(ObmevexSettings obmevexSettings, ColorConfigurator colorConfigurator) {
                                    ObmevexSession session = ObmevexSession.getInstance(mContext);
                                    session.setObmevexSettings(obmevexSettings);
                                    session.setColorConfigurator(colorConfigurator);
                                    sendConfigurationFinishedBroadcast(true);
                                }

                                @Override
                                public void onFailure() {
                                    sendConfigurationFinishedBroadcast(false);
                                }
                            });

                    }
                }

                @Override
                public void failure(String restErrors, boolean networkError) {
                    // Same token-change handling as on success: retry with the current token and
                    // report nothing for the old one.
                    if (!TextUtils.equals(requestedApiToken, mApiToken)) {
                        // The token changed while this request was running; fetch for the current one.
                        mIsConfigurationBeingDownloaded = false;
                        downloadConfiguration();
                        return;
                    }
                    // if new configuration was not downloaded (there was already used configuration before) do not send broadcast
                    if (ObmevexSession.getInstance(mContext).getObmevexSettings() == null) {
                        // A failure is broadcast only when no configuration is installed, so
                        // listeners waiting for a first configuration learn it did not arrive.
                        sendConfigurationFinishedBroadcast(false);
                    }
                    mIsConfigurationBeingDownloaded = false;
                }
            });
        }
    }

    /**
     * Public entry point; creates the singleton on first use with the given context.
     */
    public static void initConfigurator(Context context, String apiToken, boolean usingStageServer) {
        getInstance(context).initConfigurator(apiToken, usingStageServer);
    }

    /**
     * Fields are assigned before the REST client setup and the download, because both read
     * mApiToken and mUsingStageServer.
     */
    private void initConfigurator(String apiToken, boolean usingStageServer) {
        mApiToken = apiToken;
        mUsingStageServer = usingStageServer;

        RestClient.setupRestClient(mContext, mApiToken, mUsingStageServer);

        String lastUsedApiToken = SharedPreferencesUtil.getSharedPreferencesString(mContext, SDK_CONFIGURATION_API_TOKEN_KEY, null);
        String md5 = AppUtil.md5(mApiToken);
        // The cache is used only for the same token. With a different token the hashes differ, the
        // session is cleared, and the download result is then parsed and broadcast.
        if (lastUsedApiToken != null && !TextUtils.isEmpty(md5) && lastUsedApiToken.equals(md5) ) {
            String json = SharedPreferencesUtil.getSharedPreferencesString(mContext, SDK_CONFIGURATION_JSON_KEY, null);
            if (json != null && json.length() > 0) {
                // A cached parse that fails is silent here; the download started below still runs.
                parseExistingConfiguration(json, new ConfigurationHandler() {
                    @Override
                    public void onSuccess(ObmevexSettings obmevexSettings, ColorConfigurator colorConfigurator) {
                        ObmevexSession.getInstance(mContext).setObmevexSettings(obmevexSettings);
                        ObmevexSession.getInstance(mContext).setColorConfigurator(colorConfigurator);
                        sendConfigurationFinishedBroadcast(true);

                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        } else {
            // Clearing the session makes the download callbacks treat the next result as a first
            // configuration and broadcast it.
            ObmevexSession.getInstance(mContext).setObmevexSettings(null);
            ObmevexSession.getInstance(mContext).setColorConfigurator(null);
        }

        // Called on both paths, so a cached configuration is always followed by a refresh of the
        // cache.
        downloadConfiguration();
    }

    public String getAPIToken() {
        return mApiToken;
    }

    // completion block
    public interface ConfigurationHandler {
        /**
         * Called from onPostExecute with both arguments non-null.
         */
        void onSuccess(ObmevexSettings obmevexSettings, ColorConfigurator colorConfigurator);
        void onFailure();
    }
}
