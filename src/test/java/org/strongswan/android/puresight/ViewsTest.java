package org.strongswan.android.puresight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.R;

/**
 * The custom views built with XML attributes as a layout inflates them, and the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Typeface mFont = IG_TypefaceCache.get(mContext.getAssets(), "ps/fonts/DejaVuSans.ttf");

    private static AttributeSet attrs(Object... pairs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return builder.build();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void styleableIndicesAreTheAttributesTheCodeReads() {
        assertArrayEquals(new int[] {R.attr.autoResize, R.attr.customFonts}, R.styleable.CustomTextView);
        assertArrayEquals(new int[] {R.attr.spacing}, R.styleable.Kerning);
        assertArrayEquals(new int[] {R.attr.enabled, R.attr.entries, R.attr.hint}, R.styleable.AddProtectionSpinner);
        assertArrayEquals(new int[] {R.attr.majorWeight, R.attr.minorWeight}, R.styleable.WeightedLinearLayout);
        assertEquals(android.R.attr.textSize, R.styleable.TextAppearance[0]);
    }

    @Test
    public void fontAppliesOnlyWhenEnabled() {
        IG_CustomTextView off = new IG_CustomTextView(mContext, attrs(R.attr.fontFile, "DejaVuSans.ttf"));
        IG_CustomTextView on = new IG_CustomTextView(mContext,
                attrs(R.attr.customFonts, "true", R.attr.fontFile, "DejaVuSans.ttf"));

        assertNotSame(mFont, off.getTypeface());
        assertSame(mFont, on.getTypeface());
    }

    @Test
    public void autoResizeShrinksToMinimumThenEndsWithEllipsis() {
        IG_CustomTextView view = new IG_CustomTextView(mContext, attrs(R.attr.autoResize, "true"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        String text = "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\nnine\nten\neleven\ntwelve";
        view.setText(text);
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
        view.measure(exactly(100), exactly(80));
        view.layout(0, 0, 100, 80);

        String shown = view.getText().toString();
        assertEquals(10f, view.getTextSize(), 0f);
        assertTrue(shown, shown.endsWith("...") && shown.length() < text.length());
        assertTrue(text.startsWith(shown.substring(0, shown.length() - 3)));

        // a new text starts again from the size the view was given
        view.setText("Hi");
        view.layout(0, 0, 100, 80);
        assertEquals(40f, view.getTextSize(), 0f);
    }

    @Test
    public void kerningSpacesTheTextWhileGetTextGivesTheOriginal() {
        IG_KerningTextView view = new IG_KerningTextView(mContext,
                attrs(R.attr.spacing, "4", android.R.attr.text, "abc"));
        view.measure(exactly(300), exactly(100));

        Spanned shown = (Spanned) view.getLayout().getText();
        assertEquals("a\u00A0b\u00A0c", shown.toString());
        assertEquals(0.5f, shown.getSpans(1, 2, ScaleXSpan.class)[0].getScaleX(), 0f);
        assertEquals("abc", view.getText().toString());
    }

    @Test
    public void weightedLayoutWidensAnAtMostWidthToItsWeightOfTheScreen() {
        WeightedLinearLayout layout = new WeightedLinearLayout(mContext,
                attrs(R.attr.majorWeight, "0.5", R.attr.minorWeight, "0.9"));
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        layout.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // the default screen is portrait: the minor weight applies
        assertTrue(metrics.widthPixels < metrics.heightPixels);
        assertEquals((int) (metrics.widthPixels * 0.9f), layout.getMeasuredWidth());
    }

    /** Robolectric's legacy graphics measure no text, so no line is ever cut: here every line is. */
    @Implements(BoringLayout.class)
    public static class ShadowCutLayout {
        @Implementation
        protected int getEllipsisCount(int line) {
            return 1;
        }
    }

    @Test
    @Config(shadows = ShadowCutLayout.class)
    public void dialogTitleTakesTwoSmallerLinesWhenItsOneLineIsCut() {
        DialogTitle title = new DialogTitle(mContext,
                attrs(android.R.attr.singleLine, "true", android.R.attr.ellipsize, "end"));
        title.setText("A dialog title that is much too long for one line");
        title.measure(exactly(150), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(2, title.getMaxLines());
        // the size of android:TextAppearance.Medium, 18sp
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                mContext.getResources().getDisplayMetrics()), title.getTextSize(), 0f);
    }

    @Test
    public void dialogCreatorShowsTitleMessageAndOkRunsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] clicked = {false};
        IG_DialogCreator.showNotificationDialogOnClick(activity, "Title", "Message", "Got it", v -> clicked[0] = true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView ok = dialog.findViewById(R.id.error_dialog_ok);
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.error_dialog_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.error_dialog_message)).getText().toString());
        assertEquals("Got it", ok.getText().toString());
        assertSame(mFont, ok.getTypeface());

        ok.performClick();
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void globalListenerDialogWithoutActivityDoesNothing() {
        IG_DialogCreator.showNotificationDialogGlobalListener(null, "Title", "Message", "OK", null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void customDialogShowsItsMessagesAndOkOpensItsUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IG_CustomDialog dialog = new IG_CustomDialog(activity);
        dialog.setMessage1("First");
        dialog.setMessage2("Second");
        dialog.setButtonText("Open", true, "https://vendor.example/");
        dialog.show();

        assertEquals("First", ((TextView) dialog.findViewById(R.id.dialogMessage1)).getText().toString());
        assertEquals("Second", ((TextView) dialog.findViewById(R.id.dialogMessage2)).getText().toString());
        TextView ok = dialog.findViewById(R.id.OkButton);
        assertEquals("Open", ok.getText().toString());
        ok.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vendor.example/", opened.getDataString());
        assertFalse(dialog.isShowing());
    }
}
