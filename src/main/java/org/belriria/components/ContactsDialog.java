/*
 * A searchable picker over device contacts that have phone numbers. getContactList reads the phone
 * rows, keeps names containing the filter text and merges rows that share a display name into one
 * entry with comma-joined numbers. The list adapter draws from those collections. Editing the
 * filter or pressing search rebuilds them and refreshes the list. A tapped entry goes straight to
 * the listener, or through a PhonesDialog when it holds several numbers; the chosen pair is left
 * in _selectedItem.
 */
package org.belriria.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.belriria.library.R;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.StringUtils;

public class ContactsDialog extends Dialog implements AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * A {name, number} pair: the row's entry when it has one number, otherwise the pair picked in
     * PhonesDialog.
     */
    public String[] _selectedItem;
    /**
     * Display names in first-seen order; this gives the list its row order, since the hashtable
     * has none.
     */
    private Vector<String> _keys;
    /**
     * Maps a display name to {name, comma-joined numbers}; rebuilt from scratch on every query.
     */
    private Hashtable<String, String[]> _items;
    private ListView _listView;
    private ListAdapter _adapter;
    private EditText etFilter;
    private TextView lblhead;
    private final OnOkDialogListener _onOkDialogListener;
    private final Typeface _font;
    private Activity _context;
    private boolean _dismissing = false;
    private final float _fontSize;

    public ContactsDialog(Activity context, float fontSize, Typeface labelFont, OnOkDialogListener onOkDialogListener) {
        super(context);
        _onOkDialogListener = onOkDialogListener;
        _context = context;
        _font = labelFont;
        _fontSize = fontSize;
        init(context, fontSize, labelFont);
    }

    private void init(Context context, float fontSize, Typeface labelFont) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_dialog);
        etFilter = this.findViewById(R.id.etFilter);
        etFilter.addTextChangedListener(this);
        etFilter.setOnEditorActionListener(this);
        etFilter.setTypeface(labelFont);
        etFilter.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        _listView = this.findViewById(R.id.lvContacts);
        // The list takes 90% of screen width and height, e.g. 648 by 1152 pixels on a 720 by 1280
        // screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (ConfigurationUtils.getScreenWidth(_context) * 0.9), (int) (ConfigurationUtils.getScreenHeight(_context) * 0.9));
        _listView.setLayoutParams(layoutParams);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        lblhead = this.findViewById(R.id.lblHead);
        if (labelFont != null) {
            lblhead.setTypeface(labelFont);
        } else {
            lblhead.setTypeface(ConfigurationUtils.getLabelFont(context));
        }

        lblhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        setCanceledOnTouchOutside(false);
        ConfigurationUtils.setDimAmount(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContactList();
        _listView.setOnItemClickListener(this);
        _adapter = new ListAdapter();
        _listView.setAdapter(_adapter);
        _adapter.notifyDataSetChanged();
    }

    private void getContactList() {
        // The filter is lower-cased with a fixed locale and matched as a substring, so "an"
        // matches both "Ann" and "Joanna".
        String query = etFilter.getText().toString().toLowerCase(Locale.US);
        boolean hasFilter = query.length() > 0;
        ContentResolver cr = _context.getContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Only rows with a phone number come back, sorted by display name, which fixes the order
        // in which keys are first seen.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0", null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        _keys = new Vector<>();
        _items = new Hashtable<>();
        // A null cursor counts as zero rows, leaving both collections empty.
        int cnt = cursor != null ? cursor.getCount() : 0;
        if (cnt > 0) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                if (hasFilter && !name.toLowerCase(Locale.US).contains(query)) {
                    continue;
                }
                // A name seen before reuses its entry, so contacts sharing a display name merge
                // into one row.
                String[] item = _items.get(name);
                if (item == null) {
                    _keys.addElement(name);
                    item = new String[]{name, ""};
                }
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Numbers are joined with commas: rows ("Ann","111") and ("Ann","222") give
                // {"Ann","111,222"}, the first number appended to the empty string.
                if (item[1] != null && item[1].length() > 0) {
                    item[1] += ("," + phone);
                } else {
                    item[1] += phone;
                }
                _items.put(name, item);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void dismiss() {
        _dismissing = true;
        super.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tag is the entry array that getView stored on the row view.
        _selectedItem = (String[]) view.getTag();
        // A comma means several numbers. Each becomes its own {name, number} pair in PhonesDialog,
        // whose callback closes both dialogs, copies the pick, then notifies the listener with
        // this dialog.
        if (_selectedItem[1].contains(",")) {
            String[] numbers = StringUtils.Split(_selectedItem[1], ",");
            Vector<String[]> numbersVector = new Vector<>();
            for (int j = 0; j < numbers.length; j++) {
                numbersVector.addElement(new String[]{_selectedItem[0], numbers[j]});
            }
            PhonesDialog phonesDialog = new PhonesDialog(_context, _fontSize, _font, new OnOkDialogListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                    dialog.dismiss();
                    ContactsDialog.this.dismiss();
                    _selectedItem = ((PhonesDialog) dialog)._selectedItem;
                    _onOkDialogListener.onOkClick(ContactsDialog.this);
                }
            }, numbersVector);
            phonesDialog.show();
        } else {
            // With a single number the entry is returned as is, after dismissing.
            this.dismiss();
            _onOkDialogListener.onOkClick(ContactsDialog.this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit re-queries the contacts provider, replaces both collections and refreshes the
        // list.
        getContactList();
        _adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
        // The search action or the Enter key re-runs the same query. Returning true consumes the
        // event; anything else is left to default handling.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            getContactList();
            _adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Ignores ArrayAdapter's own item list. Count and rows come from _keys and _items, read on
     * each call, so replaced collections show after notifyDataSetChanged.
     */
    private class ListAdapter extends ArrayAdapter {
        public ListAdapter() {
            super(ContactsDialog.this._context, android.R.layout.simple_list_item_1);
        }

        @Override
        public int getCount() {
            return _items == null ? 0 : _items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup view;
            if (convertView != null) {
                view = (ViewGroup) convertView;
            } else {
                view = (ViewGroup) _context.getLayoutInflater().inflate(R.layout.contacts_dialog_item, null);
            }
            // The position maps through _keys to its entry. The phone label is cleared, so rows
            // show only the name.
            String[] item = _items.get(_keys.elementAt(position));
            TextView lblPhone = view.findViewById(R.id.lblPhone);
            lblPhone.setTag(item);
            lblPhone.setTypeface(_font);
            lblPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.8f * _fontSize);
            lblPhone.setText("");
            TextView lblName = view.findViewById(R.id.lblName);
            lblName.setTag(item);
            lblName.setTypeface(_font);
            lblName.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fontSize);
            lblName.setText(item[0]);
            // The row carries the entry so onItemClick can read it from the clicked view.
            view.setTag(item);

            return view;
        }
    }
}
