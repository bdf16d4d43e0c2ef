/*
 * Dialog builder that asks for a configuration URL and offers a list of recent entries plus
 * built-in defaults to pick from. The history is one comma-joined string in private preferences;
 * getSavedUrlsList reads it, and getHistoryItems appends any missing defaults for the list. On OK,
 * the typed value is lowercased, moved to the front of the history and then handed to the
 * subclass's onOkClicked. Any other button goes to onCancelClicked.
 */
package ru.mellelia.android.client.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class PromptDialog extends AlertDialog.Builder
        implements DialogInterface.OnClickListener {

    private static final String PREFERENCE_NAME = "config_urls";
    private static final String LIST = "list";
    private final EditText input;
    private final SharedPreferences preferences;
    public abstract void onOkClicked(String input);

    public PromptDialog(Context context, String title, String message, String defaultValue) {
        super(context);
        if (title != null) setTitle(title);
        if (message != null) setMessage(message);
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        LinearLayout layout=new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        input = new EditText(context);
        if (defaultValue != null) {
            input.setText(defaultValue);
        }
        layout.addView(input);

        ListView list = new ListView(context);
        // The history is read only once, here, so entries saved later appear only in a newly built
        // dialog.
        list.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, getHistoryItems()));
        list.setBackgroundColor(Color.WHITE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry only fills the field; OK must still be pressed.
                String value = (String) parent.getItemAtPosition(position);
                input.setText(value);
            }
        });
        layout.addView(list);

        setView(layout);
        setPositiveButton(android.R.string.ok, this);
        setNegativeButton(android.R.string.cancel, this);
    }

    private void addDefaultUrls (ArrayList<String> result) {
        String[] default_urls = new String[]{
                "http://debug.config.example/debug/mobile/config.js",
                "http://debug.config.example/driver/config",
                "http://main.config.example/driver/config"
        };

        for (String url : default_urls) {
            // Saved entries are lowercased, so a default already in the history isn't listed
            // twice.
            if (!result.contains(url)) {
                result.add(url);
            }
        }
    }

    private ArrayList<String> getHistoryItems() {
        ArrayList<String> result = getSavedUrlsList();
        addDefaultUrls(result);

        return result;
    }

    private void addHistoryItem(String item) {
        ArrayList<String> list = getSavedUrlsList();
        // Moves an existing entry to the front instead of adding a second copy.
        if (list.contains(item.toLowerCase())) {
            list.remove(item.toLowerCase());
        }
        list.add(0, item.toLowerCase());

        SharedPreferences.Editor editor = preferences.edit();
        // Up to eight entries can be written here, but reads keep only seven. With seven saved, a
        // new URL is written in front of them and the oldest is dropped on the next read.
        editor.putString(LIST, TextUtils.join(",", list));
        editor.commit();
    }

    private ArrayList<String> getSavedUrlsList() {
        String value = preferences.getString(LIST, "");
        ArrayList<String> result = new ArrayList<String>();
        for (String url : value.split(",")) {
            // Empty pieces and case-insensitive duplicates are skipped, so "A,b,a,,c" reads as [a,
            // b, c].
            if ("".equals(url) || result.contains(url.toLowerCase())) {
                continue;
            }
            result.add(url.toLowerCase());
            if (result.size() == 7) {
                break;
            }
        }
        return result;
    }

    /**
     * Subclasses may override this to react to cancel; the default only dismisses the dialog.
     */
    public void onCancelClicked(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == AlertDialog.BUTTON_POSITIVE) {
            Editable inputValue = input.getText();
            if (inputValue != null) {
                String value = inputValue.toString();
                addHistoryItem(value);
                // onOkClicked gets the text as typed, while the history keeps it lowercased.
                onOkClicked(value);
                dialog.dismiss();
            }
        }
        else {
            onCancelClicked(dialog);
        }
    }
}
