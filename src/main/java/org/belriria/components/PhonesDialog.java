/*
 * Shows a contact's numbers in a borderless list dialog and reports the one tapped. The
 * constructor does all the setup. The header takes the first item's name, and each row shows an
 * item's number. A tap stores the tapped item in _selectedItem before calling the listener, so the
 * listener should read _selectedItem from the dialog it is handed.
 */
package org.belriria.components;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.belriria.library.R;
import org.belriria.utils.ConfigurationUtils;

/**
 * Lets the user pick one of a contact's numbers. Each item is {name, number}; the picked one is left
 * in _selectedItem for the listener.
 */
public class PhonesDialog extends Dialog {
    public String[] _selectedItem;

    public PhonesDialog(Activity context, float fontSize, Typeface font, OnOkDialogListener onOkDialogListener, Vector<String[]> items) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The layout's filter field is hidden because this list is never filtered.
        findViewById(R.id.etFilter).setVisibility(View.GONE);
        TextView lblHead = findViewById(R.id.lblHead);
        // items must not be empty, since firstElement throws NoSuchElementException on an empty
        // Vector.
        lblHead.setText(items.firstElement()[0]);
        lblHead.setTypeface(font);
        lblHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        ListView listView = findViewById(R.id.lvContacts);
        listView.setAdapter(new ArrayAdapter<String[]>(context, R.layout.contacts_dialog_item, R.id.lblName, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewGroup view = (ViewGroup) super.getView(position, convertView, parent);
                TextView lblName = view.findViewById(R.id.lblName);
                // ArrayAdapter fills lblName with the String[]'s toString, so the number at index
                // 1 replaces that text.
                lblName.setText(getItem(position)[1]);
                // Fonts are reapplied on every call, so recycled rows get them as well.
                ConfigurationUtils.initTypefacesAndSize(view, font, fontSize);
                return view;
            }
        });
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // position indexes items directly because the adapter was built on this same Vector.
            _selectedItem = items.elementAt(position);
            onOkDialogListener.onOkClick(PhonesDialog.this);
        });
        ConfigurationUtils.setDimAmount(this);
    }
}
