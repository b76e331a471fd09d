/*
 * Keeps the private "settings" preferences and translates UI text through a JSON table that maps
 * each language symbol to English texts and their translations. translate reads the table for the
 * stored "lang" value. translateViews applies it across a view tree and remembers each view's
 * source text in a static weak map, so the screen can switch languages repeatedly.
 * showLanguageDialog lists "lang_list" in a bottom sheet; a pick stores the symbol and
 * re-translates the screen.
 */
package com.xd.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.split.vpn.free.R;
import com.squareup.picasso.Picasso;

import java.util.WeakHashMap;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

    // Per TextView: {English key, text last shown}. Static, as several AppSettings exist at once.
    private static final WeakHashMap<TextView, String[]> keys = new WeakHashMap<>();

    public final SharedPreferences prefs;
    public final SharedPreferences.Editor editor;
    public final Secrets secrets;
    private final Context context;
    private JSONObject languageContent;//{"<lang>": {"<English text>": "<text>", ...}}

    public AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
        secrets = new Secrets();
    }

    public void setLanguageContent(JSONObject content) {
        languageContent = content;
    }

    public String translate(String key) {
        // No content set, or no table for the stored language, leaves texts null.
        JSONObject texts = languageContent == null ? null : languageContent.optJSONObject(prefs.getString("lang", "en"));
        // A key missing from the table comes back unchanged. With {"fa":{"connected":"C-fa"}} and
        // lang fa, "connected" gives "C-fa" and "Menu" gives "Menu".
        return texts == null ? key : texts.optString(key, key);
    }

    /**
     * A text changed by code since the last call becomes the view's new key.
     */
    public void translateViews(View root) {
        // Groups recurse into every child, and EditText is left out so typed input is never
        // replaced.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                translateViews(group.getChildAt(i));
            }
        } else if (root instanceof TextView && !(root instanceof EditText)) {
            TextView view = (TextView) root;
            String text = view.getText().toString();
            String[] entry = keys.get(view);
            // A new view, or one whose text changed since the last pass, takes its current text as
            // the key, so text set by code is translated from itself.
            if (entry == null || !text.equals(entry[1])) {
                entry = new String[]{text, text};
                keys.put(view, entry);
            }
            // Translating always from the stored key lets the language switch back: fa gives
            // "C-fa", then de gives "connected", then fa gives "C-fa" again.
            entry[1] = translate(entry[0]);
            if (!entry[1].equals(text)) {
                view.setText(entry[1]);
            }
        }
    }

    public void showLanguageDialog() {
        // context must be an Activity here, or the cast throws.
        final Activity activity = (Activity) context;
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.SheetDialog);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad, pad, pad);
        try {
            JSONArray langs = new JSONArray(prefs.getString("lang_list", "[]"));
            for (int i = 0; i < langs.length(); i++) {
                JSONObject lang = langs.getJSONObject(i);
                TextView item = new TextView(activity);
                item.setText(lang.getString("name"));
                item.setTextSize(18);
                item.setPadding(pad, pad, pad, pad);
                item.setClickable(true);
                item.setOnClickListener(view -> onLanguagePicked(activity, dialog, lang));
                list.addView(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.setContentView(list);
        dialog.show();
    }

    private void onLanguagePicked(Activity activity, BottomSheetDialog dialog, JSONObject lang) {
        // apply updates the in-memory preferences at once, so translateViews below sees the new
        // language; a missing symbol stores "en".
        editor.putString("lang", lang.optString("symbol", "en")).apply();
        dialog.dismiss();
        translateViews(activity.findViewById(R.id.parent));
        Picasso.get().load(lang.optString("img", "null")).resize(100, 100).into((ImageView) activity.findViewById(R.id.IMG_Language));
    }
}
