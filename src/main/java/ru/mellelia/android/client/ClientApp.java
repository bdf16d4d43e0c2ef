/*
 * Sets up process-wide singletons when the application process starts and controls the
 * long-polling background service. onCreate first stores the instance in a static field and puts
 * the build's base URL into Cfg, then creates the API helper, the order manager and metrics.
 * startApiService loads the config first, and only on success sends AppService the start action,
 * and only if long-polling is not already listening. stopLP stops the service only while
 * listening, so calling it when idle does nothing.
 */
package ru.mellelia.android.client;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;

import ru.mellelia.android.client.api.Cfg;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.http.AsyncHttpManager;
import ru.mellelia.android.client.api.http.LongPoolingManager;
import ru.mellelia.android.client.api.services.AppService;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.metrica.Metric;

/**
 * ClientApp
 * Обеспечивает доступ приложения к местным ресурсам
 */
public class ClientApp extends Application {

    /**
     * Assigned in onCreate, so it is null before the Application has been created and getInstance
     * must not be relied on earlier.
     */
    public static ClientApp appContext;

    /**
     * получение экземпляра
     */
    public static ClientApp getInstance() {
        return appContext;
    }

    /**
     * Создание приложения
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Runs before ApiHelper is created, so the base URL is already in Cfg by the time the
        // helper exists.
        initConfigUrl();
        ApiHelper.createInstance(new AsyncHttpManager(this));
        OrderManager.createInstance(this);
        Metric.init(this);
    }

    /**
     * Останавливаем LongPooling
     */
    public void stopLP() {
        if (LongPoolingManager.getInstance(this).isListening()) {
            Intent serviceIntent = new Intent(this, AppService.class);
            serviceIntent.setAction(AppService.ACTION_STOP_LP);
            stopService(serviceIntent);
        }
    }

    /**
     * запуск LongPooling
     * @param callback коллбэк
     */
    public void startApiService(final ApiCallback callback){

        ApiHelper.getInstance().loadConfig(this, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The guard keeps a second start action from being sent while a long-polling
                // session is already running.
                if (!LongPoolingManager.getInstance(appContext).isListening()) {
                    Intent serviceIntent = new Intent(appContext, AppService.class);
                    serviceIntent.setAction(AppService.ACTION_START_LP);
                    startService(serviceIntent);
                }
                // The caller's callback runs after the start check whether or not a start was
                // needed; on failure the error is passed through unchanged and no service is
                // started.
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Throwable e, String errorResponse) {
                callback.onFailure(statusCode,e,errorResponse);
            }
        });
    }

    /**
     * Инициализируем url для работы
     */
    private void initConfigUrl(){
        Cfg.setBaseUrl(BuildConfig.BASE_URL);
    }
}
