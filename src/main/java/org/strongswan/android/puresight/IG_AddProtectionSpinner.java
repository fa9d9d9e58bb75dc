/*
 * A horizontal layout that wraps a spinner, an arrow image and a hint label, and shows the hint in
 * place of the spinner until a real item is picked. When XML entries are given, an empty string is
 * appended to the array and the inner adapter hides it by reporting one less than its size, so
 * position getCount() means nothing is chosen. The inner item listener swaps spinner and hint
 * visibility and forwards only real picks to the listener set from outside. Taps on the arrow or
 * the layout open the dropdown, and getMinimumAge maps the selected position onto an integer
 * resource array.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.strongswan.android.R;

public final class IG_AddProtectionSpinner extends LinearLayout {
    private static final String TAG = "PS_AddProtectionSpinner";

    private final Spinner mSpinner;

    private final ImageView mArrow;
    private final TextView  mHint;
    private       boolean   mIsSpinnerEnabled;
    private AdapterView.OnItemSelectedListener mListener;
    private Adapter mAdapter;

    public IG_AddProtectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        inflate(context, R.layout.add_protection_spinner, this);
        mSpinner = (Spinner) findViewById(R.id.spinner);
        mArrow = (ImageView) findViewById(R.id.arrow);
        mHint = (TextView) findViewById(R.id.hint);

        // Init the spinner according to the attrs
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AddProtectionSpinner);

            // Set the spinner hint text
            String hintText = array.getString(R.styleable.AddProtectionSpinner_hint);
            // In the layout editor preview the hint text is left unset.
            if (hintText != null && !isInEditMode()) {
                mHint.setText(hintText);
            }

            int entries = array.getResourceId(R.styleable.AddProtectionSpinner_entries, -1);
            if (entries != -1 && !isInEditMode()) {
                // Example: three entries become a four-item array whose extra empty string sits at
                // index 3.
                ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(entries)));
                items.add(new String(""));

                mAdapter = new Adapter(context, R.layout.gender_spinner_item,
                        items.toArray(new String[]{}));
                mAdapter.setDropDownViewResource(R.layout.gender_spinner_dropdwon_item);
                mSpinner.setAdapter(mAdapter);
                // With three real entries getCount() is 3, so index 3, the hidden empty item, is
                // selected and stands for the hint.
                mSpinner.setSelection(mAdapter.getCount()); // select the last item -> the hint
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // This is the hidden empty slot: the spinner is hidden so the hint shows,
                        // and the outside listener is not called.
                        if (position == mAdapter.getCount()) {
                            mSpinner.setVisibility(View.INVISIBLE);
                            mHint.setVisibility(View.VISIBLE);
                        } else {
                            mSpinner.setVisibility(View.VISIBLE);
                            mHint.setVisibility(View.GONE);

                            if (mListener != null) {
                                mListener.onItemSelected(parent, view, position, id);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        if (mListener != null) {
                            mListener.onNothingSelected(parent);
                        }
                    }
                });

                // This flag is set only when entries exist; otherwise it stays false and no click
                // handlers are attached below.
                mIsSpinnerEnabled = array.getBoolean(R.styleable.AddProtectionSpinner_enabled, true);
            }

            array.recycle();
        }

        final OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                mSpinner.performClick();
            }
        };

        // Both the arrow and the whole layout call performClick so a tap beside the spinner still
        // opens its dropdown.
        if (mIsSpinnerEnabled) {
            mArrow.setOnClickListener(onClick);
            setOnClickListener(onClick);
        }
    }

    /**
     * Only visibility and text change; the spinner keeps its current selection.
     */
    public void setSpinnerHint(String hint) {
        mSpinner.setVisibility(View.INVISIBLE);
        mHint.setVisibility(View.VISIBLE);
        mHint.setText(hint);
    }

    /**
     * The inner listener reads this field on each callback, so it can be set or replaced at any
     * time; null stops forwarding.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }

    public boolean isAnythingSelected() {
        if (mAdapter == null)
            return false;

        // False only while the hidden slot past the visible items is selected.
        return mSpinner.getSelectedItemPosition() != mAdapter.getCount();
    }

    public void setUnselected() {
        // Needs the adapter built from entries in the constructor.
        mSpinner.setSelection(mAdapter.getCount());
    }

    public int getMinimumAge() {
        int result = 0;
        if (mAdapter != null) {
            int selected = mSpinner.getSelectedItemPosition();
            int[] ages = getContext()
                    .getApplicationContext().getResources().getIntArray(R.array.family_device_ages_minimum_age);
            try {
                // Example: position 1 returns ages[1]; the hint slot or any index past the array's
                // end is logged and leaves 0.
                result = ages[selected];
            } catch (Exception e) {
                PSUtils.logException(TAG, "getMinimumAge", e);
            }
        }
        return result;
    }

    public int getSelectedItemPosition() {
        return mSpinner.getSelectedItemPosition();
    }

    private final class Adapter extends ArrayAdapter<String> {
        public Adapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // Example: four stored items report 3, so the dropdown shows indices 0 to 2 and never
            // the empty one.
            return super.getCount() - 1; // Don't display the last item from the list (i.e. the hint)
        }
    }
}
