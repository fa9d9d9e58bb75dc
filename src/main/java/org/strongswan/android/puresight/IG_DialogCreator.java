/*
 * Builds and shows modal dialogs from the dialog_error layouts. Each method creates a Dialog
 * without a title bar that ignores outside touches, fills its text views, wires the buttons to
 * dismiss it, and shows it only while the activity is not finishing. A null activity makes every
 * method do nothing. Where a listener is passed, it runs before the dismiss. No dialog reference
 * is kept, so only its buttons or the back key close it.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import org.strongswan.android.R;

public class IG_DialogCreator
{
    /**
     * Delegates with layout 1, no sub-title or extra data, a visible cancel button labelled by
     * mobile_dialog_cancel, and addOkToCancel true. So OK and cancel both call the listener, which
     * can tell them apart by the view it receives.
     */
    public static void showNotificationDialogGlobalListener(final Activity activity,final String title,
                                                            final String message, final String okBtnText,
                                                            final View.OnClickListener listener)
    {
        if (activity != null)
            showNotificationDialogOnClick(activity, title, "", message, okBtnText, listener,
                activity.getApplicationContext().getResources().getString(R.string.mobile_dialog_cancel), true, "", 1, true);
    }

    /**
     * layoutType 2 selects dialog_error_2, which has sub-title and extra-data lines. Any other
     * value, such as the 1 passed above, uses dialog_error and ignores sub_title and extraData.
     */
    public static void showNotificationDialogOnClick(final Activity activity,
                                                            final String title, final String sub_title,
                                                            final String message, final String okBtnText,
                                                            final View.OnClickListener listener,
                                                            final String cancelBtnTxt, final boolean cancelVisible,
                                                            final String extraData, final int layoutType,
                                                            final boolean addOkToCancel)
    {
        if (activity != null)
        {
            final Dialog dialog = new Dialog(activity);
            // The no-title feature must be requested before setContentView, so this step cannot
            // move below it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);

            if (layoutType == 2){
                dialog.setContentView(R.layout.dialog_error_2);
                IG_FontedTextView tempTxtView = (IG_FontedTextView) dialog.findViewById(R.id.error_dialog_sub_title);
                tempTxtView.setText(sub_title);

                tempTxtView = (IG_FontedTextView) dialog.findViewById(R.id.error_dialog_extra_data);
                // An empty extraData hides the view rather than leaving a blank line.
                if (!extraData.isEmpty())
                    tempTxtView.setText(extraData);
                else
                    tempTxtView.setVisibility(View.GONE);
            }
            else
                dialog.setContentView(R.layout.dialog_error);


            IG_FontedTextView cancelButton = (IG_FontedTextView) dialog.findViewById(R.id.error_dialog_cancel);

            // With addOkToCancel false, cancel only dismisses. With it true, cancel runs the
            // listener with the cancel view as argument and then dismisses, just like OK.
            if (!addOkToCancel)
            {
                cancelButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                            listener.onClick(v);
                        dialog.dismiss();
                    }
                });
            }

            // Visibility is only ever raised here; with cancelVisible false the button keeps
            // whatever visibility the layout declares.
            if (cancelVisible)
                cancelButton.setVisibility(View.VISIBLE);

            // An empty label keeps the layout's cancel text; a null okBtnText below likewise keeps
            // the OK text.
            if (!"".equals(cancelBtnTxt))
                cancelButton.setText(cancelBtnTxt);

            ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_title)).setText(title);
            ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_message)).setText(message);

            IG_FontedTextView okButton = ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_ok));

            okButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The listener runs first, so if it throws, the dialog stays open.
                    if (listener != null)
                        listener.onClick(v);
                    dialog.dismiss();
                }
            });

            if (okBtnText != null)
                okButton.setText(okBtnText);

            // A dialog cannot be shown on a window that is being torn down, so for a finishing
            // activity the built dialog is dropped unshown.
            if (!activity.isFinishing())
                dialog.show();
        }
    }

    /**
     * Only the OK button is wired here; the cancel view keeps whatever visibility the layout gives
     * it.
     */
    public static void showNotificationDialogOnClick(final Activity activity,final String title,final String message,
                                                     final String okBtnText, final View.OnClickListener listener)
    {
        if (activity != null)
        {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_error);

            ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_title)).setText(title);
            ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_message)).setText(message);

            dialog.findViewById(R.id.error_dialog_ok).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                        listener.onClick(v);
                    dialog.dismiss();
                }
            });

            if (okBtnText != null)
                ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_ok)).setText(okBtnText);

            if (!activity.isFinishing())
                dialog.show();
        }
    }

    /**
     * The title view keeps the layout's text, and OK just dismisses with no callback.
     */
    public static void showErrorDialog(final Activity activity,final String message)
    {
        if (activity != null)
        {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_error);

            ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_message)).setText(message);

            dialog.findViewById(R.id.error_dialog_ok).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            if (!activity.isFinishing())
                dialog.show();
        }
    }

    /**
     * Like showErrorDialog plus a title; the message comes before the title in the parameter list.
     */
    public static void showMessageDialog(final Activity activity, final String message,final String title)
    {
        if (activity != null)
        {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_error);

            ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_title)).setText(title);
            ((IG_FontedTextView) dialog.findViewById(R.id.error_dialog_message)).setText(message);

            dialog.findViewById(R.id.error_dialog_ok).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            if (!activity.isFinishing())
                dialog.show();
        }
    }
}
