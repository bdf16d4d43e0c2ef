/*
 * A plain data holder for the server configuration: status, client id, minimum app version, the
 * long-polling host with its order list, and a set of named endpoint paths. All members are public
 * fields with no logic.
 */
package ru.mellelia.android.client.api.beans;

import java.util.ArrayList;

public class Config {

    public String status;
    public Integer cid;
    public Lp lp;
    public String min_version;
    public UrlList url;

    public class Lp {
        public String host;
        public ArrayList<String> order;
    }

    public class UrlList {
        public String code;
        public String activate;
        public String drop_activation;
        public String register;
        public String put_order;
        public String order_card;
        public String current_orders;
        public String cancel_order;
        public String close_order;
        public String options;
        public String put_options;
    }

}
