/*
 * Names the ride requirements a client can ask for. Each constant's serialized name and its stored
 * value are the same string, so toString yields the wire form, while getDescription gives a
 * Russian label for display.
 */
package ru.mellelia.android.client.api.beans;

import com.google.gson.annotations.SerializedName;

public enum Requirements {
    @SerializedName("no_smoking") NO_SMOKING("no_smoking"),
    @SerializedName("has_conditioner") HAS_CONDITIONER("has_conditioner"),
    @SerializedName("child_chair") CHILD_CHAIR("child_chair"),
    @SerializedName("animal_transport") ANIMAL_TRANSPORT("animal_transport"),
    @SerializedName("universal") UNIVERSAL("universal"),
    @SerializedName("wifi") WIFI("wifi"),
    @SerializedName("card") CARD("card"),
    @SerializedName("check") CHECK("check"),
    @SerializedName("noncash") NON_CASH("noncash"),
    @SerializedName("special_number") SPECIAL_NUMBER("special_number"),
    @SerializedName("no_brand") NO_BRAND("no_brand");

    /**
     * Set once by the constructor; it is the same string Gson uses as the serialized name.
     */
    private String value;

    Requirements(String val) {
        value = val;
    }

    /**
     * Returns the wire string; for example, NON_CASH gives "noncash" rather than its constant
     * name.
     */
    public String toString() {
        return value;
    }

    /**
     * Picks the label with a switch. Every current constant has a case, so the default branch,
     * which returns the wire string, is not reached.
     */
    public String getDescription() {
        String desc;
        switch (this) {
            case NO_SMOKING:
                desc = "Для некурящих";
                break;
            case HAS_CONDITIONER:
                desc = "Кондиционер";
                break;
            case CHILD_CHAIR:
                desc = "Детское кресло";
                break;
            case ANIMAL_TRANSPORT:
                desc = "Животные";
                break;
            case UNIVERSAL:
                desc = "Универсал";
                break;
            case WIFI:
                desc = "Wi-Fi";
                break;
            case CARD:
                desc = "Оплата картой";
                break;
            case CHECK:
                desc = "Чек";
                break;
            case NON_CASH:
                desc = "Безнал";
                break;
            case SPECIAL_NUMBER:
                desc = "Спецномера";
                break;
            case NO_BRAND:
                desc = "Без знака \"Такси\"";
                break;
            default:
                desc = value;
        }
        return desc;
    }
}
