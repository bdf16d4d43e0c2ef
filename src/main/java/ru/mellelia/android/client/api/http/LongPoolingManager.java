package ru.mellelia.android.client.api.http;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mellelia.android.client.api.beans.Config;
import ru.mellelia.android.client.api.beans.LongPoolingRequest;
import ru.mellelia.android.client.api.exceptions.IllegalConfigException;
import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.api.receivers.LongPoolingReceiver;

/**
 * Runs one long-poll loop. Each successful response is handed to the receiver and immediately
 * triggers the next request.
 */
public class LongPoolingManager {
    private static final String TAG = LongPoolingManager.class.getSimpleName();

    /**
     * Таймаут для лонг пулинга в миллисекундах
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * Время задержки отправки нового запроса лонг пулинга после неудачной попытки
     */
    private static final int LP_FAILURE_DELAY_MILLIS = 5000;

    /**
     * Параметр JSON ответа содержащий время последнего сообщения в лонг пулинге
     */
    public static final String TIME_KEY = "time";

    /**
     * Количество попыток переподключения к HTTP серверу лонг-пулинга
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Контекcт (необходим для cookies)
     */
    private final Context context;

    /**
     * Http клиент для отправки post запроса в лонг-пулинг
     */
    private AsyncHttpManager httpClient;


    /**
     * Url лонг-пулинга (на основании данных сервиса серверов)
     */
    private String lpUrl;

    /**
     * Хэндлер ответа от HTTP сервера
     */
    private JsonHttpResponseHandler responseHandler;

    /**
     * Текущее состояние слушания
     */
    private static boolean listening;

    /**
     * Текующий экземпляр
     */
    private static volatile LongPoolingManager instance;


    private LongPoolingRequest request;

    /**
     * Получить текущий экземпляр
     *
     * @param context Базовый контекст приложения (для cookies)
     * @return Текущий объект
     */
    public static LongPoolingManager getInstance(Context context) {
        // Only the context from the first call is kept; later contexts are ignored.
        if (instance == null) {
            synchronized (LongPoolingManager.class) {
                if (instance == null) {
                    instance = new LongPoolingManager(context);
                }
            }
        }

        return instance;
    }


    private LongPoolingManager(Context context) {
        this.context = context;

        responseHandler = new MyJsonHttpResponseHandler();
        receiver = LongPoolingReceiver.getInstance(context);
    }


    /**
     * Подключиться к HTTP лонг-пулингу
     *
     * @throws IllegalConfigException если в конфигурацинном файле не представлена секция лонг-пулинга
     */
    public void connect() throws IllegalConfigException {
        DriverLogger.getInstance().debug(TAG, "Long pooling post start");

        Config config = ApiHelper.getInstance().getConfig();
        if (config == null || config.lp == null) {
            throw new IllegalConfigException("LP section don't present");
        }

        // Cancels the poll of an earlier connect, so that only one loop runs.
        disconnect();
        // Must be set before post(), which sends nothing while not listening.
        listening = true;
        initHttpConnection(config.lp);
        post();
    }

    /**
     * Отключиться от HTTP лонг-пулинга
     */
    public void disconnect() {
        if (listening) {
            DriverLogger.getInstance().debug(TAG, "Long pooling post stop");
            listening = false;
            // Cancels in-flight requests. A retry already scheduled by onFailure then sees
            // listening == false and sends nothing. Calling this before connect() is a no-op.
            httpClient.cancelRequests(context, true);
        }
    }

    /**
     * Установить HTTP соединение
     *
     * @param lp настройки лонг-пулинга
     */
    private void initHttpConnection(final Config.Lp lp) {
        ArrayList<ArrayList<String>> events = new ArrayList<>();
        // Only the order event list is subscribed.
        events.add(lp.order);

        // A fresh client is created on every connect.
        httpClient = new AsyncHttpManager(context);
        httpClient.setTimeout(DEFAULT_TIMEOUT);
        // Each attempt waits up to 60 s, with up to 2 retries before onFailure.
        httpClient.setMaxRetriesAndTimeout(MAX_RETRIES, DEFAULT_TIMEOUT);
        lpUrl = "https://" + lp.host + "/event";

        request = new LongPoolingRequest(events);
        // Every connect restarts the time cursor at "0". Responses then advance it.
        request.setTime("0");
    }

    private LongPoolingReceiver receiver;

    private void post() {
        if (listening) {
            String jsonRequest = getJsonStringRequest();
            DriverLogger.getInstance().debug(TAG, String.format("Long pooling post query: %s", jsonRequest));
            httpClient.postJson(lpUrl, jsonRequest, responseHandler);
        }
    }

    private String getJsonStringRequest() {
        return new Gson().toJson(request);
    }


    private class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            DriverLogger.getInstance().debug(TAG, String.format("Long pooling response: %s", response));

            // отправляем пришедшие данные в приемник
            receiver.onReceive(response);

            try {
                // The response time becomes the cursor for the next request. A response without it
                // resets the cursor to "0".
                request.setTime(response.getString(TIME_KEY));
            } catch (JSONException e) {
                request.setTime("0");
            }

            // Re-polls straight away; the loop continues only while listening.
            post();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Substitutes an empty object so the log line never prints a null body.
            if (errorResponse == null) {
                errorResponse = new JSONObject();
            }

            // Assumes throwable is not null.
            DriverLogger.getInstance().error(TAG, String.format("Failure long pooling response: %s\nError response: %s", throwable.getMessage(), errorResponse));
            // The Handler uses the looper of the thread running this callback, so that thread must
            // have one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Retries after 5 s. A disconnect during the delay stops the loop here.
                    post();
                }
            }, LP_FAILURE_DELAY_MILLIS);
        }

        /**
         * A body that is not JSON, such as an HTML error page, is retried the same way.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }
    }

    /**
     * Получить текущее состояние слушания
     *
     * @return истина - соединение установлено, иначе ложь
     */
    public boolean isListening() {
        return listening;
    }
}
