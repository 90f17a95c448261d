/*
 * Builds its own children in code: an EditText first and a voice ImageView after it, so the field
 * is child 0 and the button child 1. Open and closed are nothing but this view's own visibility,
 * switched by showSearch and closeSearch, which also move the keyboard and tell the
 * SearchViewListener. Typing reaches OnQueryTextListener through the TextWatcher callbacks, and
 * submitting reaches it through the editor action. Both listeners need to be set before the view
 * is used.
 */
package com.nortaro.music.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaro.music.R;

/**
 * A search field over the toolbar, hidden until the menu item given to setMenuItem is clicked.
 * The keyboard's search action submits the text; when the listener returns false the field
 * closes. The voice button, shown only after setVoiceSearch(true), starts the speech recognizer
 * for request REQUEST_VOICE, whose result the activity hands back through setQuery.
 */
public class MaterialSearchView extends LinearLayout implements MenuItem.OnMenuItemClickListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {
    /**
     * Request code of the recognizer launch, so the hosting activity can tell this result apart
     * from others it receives.
     */
    public static final int REQUEST_VOICE = 9999;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText searchField;
    private final ImageView voiceButton;
    private OnQueryTextListener onQueryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchField = new EditText(context);
        searchField.setSingleLine();
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);
        // A width of 0 with a weight of 1 lets the field take all the width that the voice button
        // leaves.
        addView(searchField, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        voiceButton = new ImageView(context);
        voiceButton.setImageResource(R.drawable.voice);
        voiceButton.setOnClickListener(this);
        voiceButton.setVisibility(GONE);
        addView(voiceButton);

        // The view starts closed, so isSearchOpen is false until the menu item is clicked.
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setMenuItem(MenuItem item) {
        item.setOnMenuItemClickListener(this);
    }

    public void setVoiceSearch(boolean voiceSearch) {
        voiceButton.setVisibility(voiceSearch ? VISIBLE : GONE);
    }

    public void setCursorDrawable(int drawable) {
        // setTextCursorDrawable exists only from API 29 (Q). On older systems the call is skipped
        // and the default cursor stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            searchField.setTextCursorDrawable(drawable);
        }
    }

    public boolean isSearchOpen() {
        return getVisibility() == VISIBLE;
    }

    private void showSearch() {
        setVisibility(VISIBLE);
        // Focus comes first because the input method shows only for the focused field.
        searchField.requestFocus();
        inputMethodManager().showSoftInput(searchField, 0);
        searchViewListener.onSearchViewShown();
    }

    /**
     * Unlike showSearch this is public, so callers outside can close the field. It does not clear
     * the text, so reopening shows the last query.
     */
    public void closeSearch() {
        inputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
        setVisibility(GONE);
        searchViewListener.onSearchViewClosed();
    }

    public void setQuery(CharSequence query, boolean submit) {
        // setText fires onTextChanged, so the change listener hears the query even when submit is
        // false.
        searchField.setText(query);
        if (submit) {
            submitQuery();
        }
    }

    private void submitQuery() {
        String query = searchField.getText().toString();
        // Empty text submits nothing and leaves the field open. Otherwise the listener's answer
        // decides, and true keeps the field up.
        if (query.length() > 0 && !onQueryTextListener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        showSearch();
        return true;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Any other editor action returns false so the field's default handling still runs; the
        // search action is consumed here.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        submitQuery();
        return true;
    }

    @Override
    public void onClick(View view) {
        // The cast below requires this view to sit in an Activity, since startActivityForResult
        // belongs to Activity. The free-form model is meant for open dictation rather than
        // commands.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ((Activity) getContext()).startActivityForResult(intent, REQUEST_VOICE);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Called for every change, whether typed or set by setQuery, and it passes the whole text,
        // not just the changed span.
        onQueryTextListener.onQueryTextChange(text.toString());
    }

    @Override
    public void afterTextChanged(Editable text) {
    }
}
