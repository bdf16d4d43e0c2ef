package ru.mellelia.android.client.api.beans;

import java.io.Serializable;
import java.util.HashMap;

/**
 * OrderActivation
 */
public class OrderActivation implements Serializable {

    // нотабене, приписка к заказу
    public static String TYPE_SERVICE = "service";
    public static String TYPE_DRIVER = "driver";
    // дополнительный корпоративный код, который требуется сразу запрашивать
    // при выборе корпоративных клиентов
    public static String TYPE_CORP_NONCASH = "corp-noncash";
    // дополнительный корпоративный код, который нужно запрашивать только при оплате наличными
    public static String TYPE_CORP_CASH = "corp-cash";
    // фиксированная точка подачи машины
    public static String TYPE_FIXED_FROM = "fixed-from";

    //Аргументы для точки подачи
    public static String ARGS_LAT = "lat";
    public static String ARGS_LON = "lon";
    public static String ARGS_PORCH = "porch";

    private HashMap<String, String> args = null;
    private String auto;
    private String code;
    private String count;
    private String created;
    private String id;
    private int need_check = 0;
    private int removable = 0;
    private String title;
    private String type;

    public HashMap<String, String> getArgs() {
        return args;
    }

    public boolean isAuto(){
        return auto != null && auto.equals("1");
    }

    public String getCode() {
        return code;
    }

    public String getCount() {
        return count;
    }

    public String getCreated() {
        return created;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isNeed_check() {
        return need_check == 1;
    }

    public boolean isRemovable() {
        return removable == 1;
    }



}
