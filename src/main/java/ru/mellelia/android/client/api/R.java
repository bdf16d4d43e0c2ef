package ru.mellelia.android.client.api;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static final int app_name = 2131427370;

    public static final int config_lp_error = 2131427397;

    public static final int error = 2131427411;

    public static final int error_activation_exist = 2131427412;

    public static final int error_activation_internal = 2131427413;

    public static final int error_bad_request = 2131427414;

    public static final int error_broken_code = 2131427415;

    public static final int error_categories = 2131427416;

    public static final int error_disabled = 2131427417;

    public static final int error_geocoding = 2131427418;

    public static final int error_too_late = 2131427419;

    public static final int error_try_other_service = 2131427420;

    public static final int order_not_found = 2131427439;

    public static final int order_status_description_canceled = 2131427442;

    public static final int order_status_description_categories = 2131427444;

    public static final int order_status_description_complete = 2131427445;

    public static final int order_status_description_confirm = 2131427446;

    public static final int order_status_description_driving = 2131427447;

    public static final int order_status_description_error = 2131427448;

    public static final int order_status_description_failed = 2131427449;

    public static final int order_status_description_request = 2131427451;

    public static final int order_status_description_request_waiting = 2131427452;

    public static final int order_status_description_sended = 2131427453;

    public static final int order_status_description_timeout = 2131427454;

    public static final int order_status_description_transporting = 2131427455;

    public static final int order_status_description_waiting = 2131427456;

    public static final int order_status_nocars_near = 2131427457;

    public static final int order_status_title_canceled_user = 2131427458;

    public static final int order_status_title_compete = 2131427459;

    public static final int order_status_title_confirm = 2131427460;

    public static final int order_status_title_default = 2131427461;

    public static final int order_status_title_driving = 2131427462;

    public static final int order_status_title_failed = 2131427463;

    public static final int order_status_title_transporting = 2131427464;

    public static final int order_status_title_waiting = 2131427465;

    public static final int order_status_unknown = 2131427466;

    public static final int send_error = 2131427486;

    public static final int registration_pause = 2131427477;

    public static final int today = 2131427500;

    public static final int tomorrow = 2131427501;

    public static final int yesterday = 2131427505;

    public static final int after_tomorrow = 2131427365;

    public static final int before_yesterday = 2131427381;

    public static final int booking_time_format = 2131427383;

    public static final int order_status_description_geocoding = 2131427450;

    public static final int broken_booking_time = 2131427384;

    public static final int broken_categories = 2131427385;

    public static final int broken_client_name = 2131427386;

    public static final int broken_client_phone = 2131427387;

    public static final int broken_from_to = 2131427388;

    public static final int broken_requirements = 2131427389;

    public static final int broken_tariffs = 2131427390;

    public static final int order_status_description_assigned = 2131427441;

    public static final int order_status_description_canceled_user = 2131427443;

    public static final int order_exists = 2131427436;
  }
}
