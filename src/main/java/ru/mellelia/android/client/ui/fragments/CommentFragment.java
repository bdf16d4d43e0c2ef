/*
 * One screen edits either the order comment or the rating comment, selected by a type passed as a
 * fragment argument. The field is prefilled from the matching order property. The next button
 * reads "back" while the trimmed text is empty and "activation" otherwise. nextStep stores the
 * trimmed text: a COMMENT continues through the normal step flow, and a RATING returns with
 * onBack.
 */
package ru.mellelia.android.client.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Order;
import ru.mellelia.android.client.api.log.DriverLogger;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.helper.OrderManager;
import ru.mellelia.android.client.text.SimpleTextWatcher;
import ru.mellelia.android.client.text.TextWatcherCallback;
import ru.mellelia.android.client.ui.fragments.base.StepFragment;

public class CommentFragment extends StepFragment {

    public enum Type {
        COMMENT,
        RATING
    }

    /**
     * Replaced in initView by the type read from the arguments.
     */
    private Type type = Type.COMMENT;
    private EditText comment;

    public static CommentFragment getInstance(Type type) {
        CommentFragment fragment = new CommentFragment();
        // A null type falls back to COMMENT. The type is passed as a fragment argument, so a
        // fragment recreated by the system keeps it.
        Bundle arguments = new Bundle();
        arguments.putSerializable("type", type == null ? Type.COMMENT : type);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_comment;
    }

    @Override
    protected void nextStep() {
        // Trimming means text made only of whitespace is stored as an empty comment.
        String comment = this.comment.getText().toString().trim();

        Order order = OrderManager.getInstance().getOrder();
        switch (type) {
            case COMMENT:
                order.setComment(comment);
                super.nextStep();
                break;

            case RATING:
                order.setRatingComment(comment);
                mListener.viewNextFragment(Events.onBack);
                break;

            default:
                DriverLogger.getInstance().error(TAG, "Bad comment type");
                break;
        }
    }

    @Override
    protected void initView(View view) {
        // Requires creation through getInstance; without arguments getArguments returns null.
        type = (Type) getArguments().getSerializable("type");
        comment = (EditText) view.findViewById(R.id.order_comment);

        switch (type) {
            case COMMENT:
                comment.setText(OrderManager.getInstance().getOrder().getComment());
                break;

            case RATING:
                comment.setText(OrderManager.getInstance().getOrder().getRatingComment());
                break;

            default:
                break;
        }

        // Re-evaluates the button after each edit, so its label and icon follow the field.
        comment.addTextChangedListener(new SimpleTextWatcher(new TextWatcherCallback() {
            @Override
            public void onTextChanged() {
                updateNextButton();
            }
        }));

        updateNextButton();
    }

    private void updateNextButton() {
        String comment = this.comment.getText().toString().trim();
        // Empty text shows the back label with a back arrow; any other text shows the activation
        // label with a white arrow.
        nextButton.setText("".equals(comment) ? R.string.back : R.string.activation_button);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                mContext.getResources().getDrawable("".equals(comment) ? R.drawable.ic_arrow_back : R.drawable.ic_arrow_white), null);
    }
}
