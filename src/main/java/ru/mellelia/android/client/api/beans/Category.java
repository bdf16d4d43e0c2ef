/*
 * Lists the taxi categories. Each constant holds its lowercase wire value, which is also its Gson
 * name. create maps a raw string back to a constant, and toString gives the Russian display name.
 */
package ru.mellelia.android.client.api.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Category
 * Категория
 */
public enum Category {
    @SerializedName("standard")
    STANDARD("standard"),
    @SerializedName("comfort")
    COMFORT("comfort"),
    @SerializedName("business")
    BUSINESS("business"),
    @SerializedName("child")
    CHILD("child"),
    @SerializedName("wrecker")
    WRECKER("wrecker"),
    @SerializedName("minivan")
    MINIVAN("minivan");

    private String value;

    Category(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive, and anything unmatched falls back to COMFORT. Example:
     * create("Standard"), create("van") and create(null) all return COMFORT.
     */
    public static Category create(String value) {
        for (Category c : values()) {
            if (c.getValue().equals(value))
                return c;
        }
        return COMFORT;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Расшифровка категорий
     * @return расшифровка
     */
    public String toString() {
        String retVal;
        switch (this) {
            case STANDARD:
                retVal = "Стандарт";
                break;
            case COMFORT:
                retVal = "Комфорт";
                break;
            case BUSINESS:
                retVal = "Бизнес";
                break;
            case CHILD:
                retVal = "Дети";
                break;
            case WRECKER:
                retVal = "Эвакуатор";
                break;
            case MINIVAN:
                retVal = "Минивен";
                break;
            // Cannot be reached while every constant has a case; a constant added without a case
            // would show its raw value.
            default:
                retVal = this.value;
        }
        return retVal;
    }
}
