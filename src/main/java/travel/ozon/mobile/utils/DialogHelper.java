/*
 * Builds an alert dialog with a message and an optional spinner, plus optional positive and
 * negative buttons. Button clicks and the final dismissal are reported to a DialogActions object.
 * The shorter overloads pass null for the button texts they lack, and a null text leaves that
 * button out.
 */
package travel.ozon.mobile.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import travel.ozon.mobile.R;

public class DialogHelper {

    public static AlertDialog bildProgressDialog(Context context, String message, boolean hasProgress, boolean cancelable,
                                                 String positiveText, DialogActions actions) {
        return bildProgressDialog(context, message, hasProgress, cancelable, positiveText, null, actions);
    }

    public static AlertDialog bildProgressDialog(Context context, String message, boolean hasProgress,
                                                 boolean cancelable, DialogActions actions) {
        return bildProgressDialog(context, message, hasProgress, cancelable, null, null, actions);
    }

    public static AlertDialog bildProgressDialog(Context context, String message, boolean hasProgress,
                                                 boolean cancelable, String positiveText, String negativeText, final DialogActions actions) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        TextView msgTextView = (TextView) view.findViewById(R.id.message);
        msgTextView.setText(message);

        // GONE removes the spinner from the layout, so the message takes its space.
        progress.setVisibility(hasProgress ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setCancelable(cancelable);

        // A button is added only when its text is non-null, and its label is upper-cased, so "ok"
        // shows as "OK".
        if (positiveText != null) {
            builder.setPositiveButton(positiveText.toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actions.onPositiveAction(dialog, which);
                    // Dismissing after the callback also fires the dismiss listener, so a press
                    // runs onPositiveAction and then onDismissAction.
                    dialog.dismiss();
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText.toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    actions.onNegativeAction(dialog, id);
                    dialog.dismiss();
                }
            });
        }


        // This listener is set on every dialog, so actions must be non-null even with no buttons.
        // A cancelable dialog closed by back press or an outside tap also reaches it, because
        // cancelling dismisses.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                actions.onDismissAction(dialog);
            }
        });

        return builder.create();
    }

    /**
     * Every callback defaults to an empty body, so a caller overrides only the events it cares
     * about.
     */
    public static abstract class DialogActions {
        public void onNegativeAction(DialogInterface dialog, int id) {
        }

        public void onPositiveAction(DialogInterface dialog, int id) {
        }

        public void onDismissAction(DialogInterface dialog) {
        }
    }
}
