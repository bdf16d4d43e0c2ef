/*
 * Wraps an OrderActivation for a selectable list. It adds a selected flag and turns the
 * activation's type into a localized title and a drawable id. Strings come from
 * ClientApp.getInstance(), so the application object must exist before getTitle is called.
 */
package ru.mellelia.android.client.beans;

import android.support.annotation.NonNull;

import ru.mellelia.android.client.ClientApp;
import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.OrderActivation;

public class ActivationItem {
    private OrderActivation activation;
    /**
     * Starts false, and only setSelected changes it.
     */
    private boolean isSelected;

    public ActivationItem(OrderActivation act) {
        activation = act;
    }

    public OrderActivation getActivation() {
        return activation;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getTitle() {
        // Each of the five known types maps to its own string resource. Any other type gives the
        // unknown-type label, a space and the raw type string.
        return activation.getType().equals(OrderActivation.TYPE_DRIVER) ? ClientApp.getInstance().getString(R.string.act_type_driver) :
                (activation.getType().equals(OrderActivation.TYPE_SERVICE) ? ClientApp.getInstance().getString(R.string.act_type_service) :
                        (activation.getType().equals(OrderActivation.TYPE_CORP_NONCASH) ? ClientApp.getInstance().getString(R.string.act_type_corp_noncash) :
                                (activation.getType().equals(OrderActivation.TYPE_CORP_CASH) ? ClientApp.getInstance().getString(R.string.act_type_corp_cash) :
                                        (activation.getType().equals(OrderActivation.TYPE_FIXED_FROM) ? ClientApp.getInstance().getString(R.string.act_type_fixed_from) :
                                                String.format("%s %s", ClientApp.getInstance().getString(R.string.act_type_unknown), activation.getType())))));
    }

    @NonNull
    public String getDescription() {
        String title = activation.getTitle();
        // Never returns null: a missing title becomes an empty string, and any other title has its
        // surrounding whitespace trimmed.
        return title != null ? title.trim() : "";
    }

    public String getCount() {
        String count = activation.getCount();
        // A null count is shown as the fixed word "Безлимит"; any other count is passed through
        // unchanged.
        return count != null ? count : "Безлимит";
    }

    public int getLogoId() {
        // Uses the same type checks as getTitle, but an unknown type falls back to the driver icon
        // rather than a separate one.
        return activation.getType().equals(OrderActivation.TYPE_DRIVER) ? R.drawable.ic_act_driver :
                (activation.getType().equals(OrderActivation.TYPE_SERVICE) ? R.drawable.ic_act_service :
                        (activation.getType().equals(OrderActivation.TYPE_CORP_CASH) ? R.drawable.ic_act_corp_cash :
                                (activation.getType().equals(OrderActivation.TYPE_CORP_NONCASH) ? R.drawable.ic_act_corp_noncash :
                                        (activation.getType().equals(OrderActivation.TYPE_FIXED_FROM) ? R.drawable.ic_act_fixed_from : R.drawable.ic_act_driver))));
    }
}
