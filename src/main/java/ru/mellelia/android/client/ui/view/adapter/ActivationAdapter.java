/*
 * Binds a list of ActivationItem objects to RecyclerView rows with a title, count, optional
 * description and logo. The list is held by reference: getActivations returns it, and removeItem
 * changes it and announces the removal. In Select mode a tap on a logo flips the item's selected
 * flag and redraws that logo, so the selection lives in the items themselves.
 */
package ru.mellelia.android.client.ui.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.beans.ActivationItem;
import ru.mellelia.android.client.helper.DrawableHelper;

public class ActivationAdapter extends RecyclerView.Adapter<ActivationAdapter.ViewHolder> {

    /**
     * Chosen once per adapter; Select makes logos tappable and shows selection state.
     */
    public enum Mode {
        Select, List
    }

    private Context mContext;
    private ArrayList<ActivationItem> mActivations;
    private Mode mMode;

    public ActivationAdapter(Context context, ArrayList<ActivationItem> activations, Mode mode) {
        mContext = context;
        mActivations = activations;
        mMode = mode;
    }

    public ArrayList<ActivationItem> getActivations() {
        return mActivations;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * These lookups are field initializers, so they run after super(itemView) has set
         * itemView.
         */
        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView description = (TextView) itemView.findViewById(R.id.description);
        TextView count = (TextView) itemView.findViewById(R.id.count);
        ImageView logo = (ImageView) itemView.findViewById(R.id.activation_logo);

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_view_activation, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ActivationItem activation = mActivations.get(position);

        String description = activation.getDescription();

        // populate UI elements
        viewHolder.title.setText(activation.getTitle());
        // The act_count string is used as a format pattern for the item's count.
        viewHolder.count.setText(String.format(mContext.getString(R.string.act_count), activation.getCount()));
        viewHolder.logo.setImageDrawable(getItemLogo(activation));
        // The tag lets the click listener find whatever item is bound at click time, even after
        // the holder is reused.
        viewHolder.logo.setTag(activation);
        viewHolder.description.setText(description);

        // Only an exact empty string hides the description; a null one leaves it visible.
        if ("".equals(description)) {
            viewHolder.description.setVisibility(View.GONE);
        } else {
            viewHolder.description.setVisibility(View.VISIBLE);
        }

        // In List mode no listener is set; the mode never changes, so a reused holder never
        // carries one from Select mode.
        if (mMode == Mode.Select) {
            viewHolder.logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the item from the tag instead of the outer variable, so it stays
                    // correct after rebinding.
                    ActivationItem activation = (ActivationItem) v.getTag();
                    activation.setSelected(!activation.isSelected());
                    ((ImageView) v).setImageDrawable(getItemLogo(activation));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mActivations.size();
    }

    private Drawable getItemLogo(ActivationItem activation) {
        // In Select mode the third argument is the negated flag, while List mode always passes
        // false, the same as a selected item.
        return (mMode == Mode.Select) ?
                DrawableHelper.getDrawable(
                        mContext, activation.getLogoId(), !activation.isSelected()) :
                DrawableHelper.getDrawable(mContext, activation.getLogoId(), false);
    }

    public ActivationItem getItem(int position) {
        return mActivations.get(position);
    }

    public void removeItem(int position) {
        // Only in-range positions are removed from the list and announced.
        if (position >= 0 && position < mActivations.size()) {
            mActivations.remove(position);
            // Items after the removed one shift down one position, and this call updates the view
            // to match.
            notifyItemRemoved(position);
        }
    }

}
