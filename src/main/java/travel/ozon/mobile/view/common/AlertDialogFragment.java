package travel.ozon.mobile.view.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Generic диалоговое окошко. Использование:
 * {@link #show(BaseActivity, String, int, int, int, int, int, int, boolean)} и выше, и
 * {@link #dismiss(BaseActivity, String)} для его закрытия.
 * <p/>
 * Ссылка на объект диалога нигде не используется, шоу и дисмисс осуществляется по статичным данным,
 * переданным в show.
 * <p/>
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Этот слушатель обязательно нужно имплементить в вашем контроллере, иначе нажатия на кнопки не обработаются.
     */
    public interface AlertDialogListener {
        /**
         * which is Dialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; a cancel is also
         * reported as BUTTON_NEUTRAL.
         */
        void onButtonClick(@SuppressWarnings("UnusedParameters") DialogFragment fragment, int which);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_ICON = "icon";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_STRING = "messageString";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_OBJECT = "object";
    private static final String ARG_TAG = "tag";

    public static final String TAG = "AlertDialogFragment";

    /**
     * Закидывает диалог в очередь диалогов BaseActivity и показывает его, если очередь была пуста.
     *
     * @param activity       В контексте какого окна показывать диалог.
     * @param icon           Иконка. Передавать 0, чтоб не было иконки.
     * @param title          Заголовок. Передавать 0, чтоб не было заголовка.
     * @param message        Текст сообщения.
     * @param positiveButton Заголовок кнопки "Позитив". Передавать 0, чтоб не было.
     * @param negativeButton Заголовок кнопки "Негатив". Передавать 0, чтоб не было.
     * @param neutralButton  Заголовок кнопки "Нейтрал". Передавать 0, чтоб не было.
     * @param cancelable     Будет ли диалоговое окно отменяемо.
     */
    public static void show(BaseActivity activity, String tag, @DrawableRes int icon, @StringRes int title, @StringRes int message,
                            @StringRes int positiveButton, @StringRes int negativeButton, @StringRes int neutralButton, boolean cancelable) {
        show(activity, getBundle(tag, icon, title, message, null, positiveButton, negativeButton, neutralButton, cancelable, null));
    }

    public static void show(BaseActivity activity, String tag, @DrawableRes int icon, @StringRes int title, String message,
                            @StringRes int positiveButton, @StringRes int negativeButton, @StringRes int neutralButton, boolean cancelable) {
        show(activity, getBundle(tag, icon, title, 0, message, positiveButton, negativeButton, neutralButton, cancelable, null));
    }

    public static void show(BaseActivity activity, String tag, @DrawableRes int icon, @StringRes int title, @StringRes int message,
                            @StringRes int positiveButton, @StringRes int negativeButton, @StringRes int neutralButton, boolean cancelable, Serializable object) {
        show(activity, getBundle(tag, icon, title, message, null, positiveButton, negativeButton, neutralButton, cancelable, object));
    }

    public static void show(BaseActivity activity, String tag, @DrawableRes int icon, @StringRes int title, String message,
                            @StringRes int positiveButton, @StringRes int negativeButton, @StringRes int neutralButton, boolean cancelable, Serializable object) {
        show(activity, getBundle(tag, icon, title, 0, message, positiveButton, negativeButton, neutralButton, cancelable, object));
    }

    /**
     * The head of the queue is the dialog on screen. A new dialog is shown only when the queue is
     * empty, and it is appended either way, so it becomes the head or waits behind the others.
     */
    private static void show(BaseActivity activity, Bundle args) {
        List<Bundle> dialogQueue = activity.getDialogQueue();
        if (dialogQueue.isEmpty()) {
            String tag = args.getString(ARG_TAG);
            activity.onFragmentShow(tag);
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
        dialogQueue.add(args);
    }

    /**
     * Закрывает диалоговое окно (если оно уже показывается) и удаляет его (если оно не показалось, а лежит
     * в очереди).
     *
     * @param activity Контекст, в котором необходимо убрать диалог.
     * @param tag      Тэг. По тэгу находится фрагмент.
     */
    public static void dismiss(BaseActivity activity, String tag) {
        // Assumes any fragment under this tag is an AlertDialogFragment.
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
        List<Bundle> dialogQueue = activity.getDialogQueue();
        // Only the first queued bundle with a matching tag is removed. Removing index 0 means the
        // visible dialog went away, so the next one is shown.
        for (int i = 0; i < dialogQueue.size(); i++) {
            // Every queued bundle must carry a non-null tag, since it is the receiver of equals.
            if (dialogQueue.get(i).getString(ARG_TAG).equals(tag)) {
                dialogQueue.remove(i);
                if (i == 0) {
                    showFirstDialogFromQueueIfNotEmpty(activity);
                }
                break;
            }
        }
    }

    /**
     * A zero int marks an absent icon, title, message or button; 0 is never a valid resource id.
     */
    private static Bundle getBundle(String tag, @DrawableRes int icon, @StringRes int title, @StringRes int message, String messageString,
                                    @StringRes int positiveButton, @StringRes int negativeButton, @StringRes int neutralButton, boolean cancelable, Serializable object) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ICON, icon);
        bundle.putInt(ARG_TITLE, title);
        bundle.putInt(ARG_MESSAGE, message);
        bundle.putString(ARG_MESSAGE_STRING, messageString);
        bundle.putInt(ARG_POSITIVE, positiveButton);
        bundle.putInt(ARG_NEGATIVE, negativeButton);
        bundle.putInt(ARG_NEUTRAL, neutralButton);
        bundle.putBoolean(ARG_CANCELABLE, cancelable);
        bundle.putSerializable(ARG_OBJECT, object);
        bundle.putString(ARG_TAG, tag);
        return bundle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int icon = getArguments().getInt(ARG_ICON);
        final int title = getArguments().getInt(ARG_TITLE);
        final int message = getArguments().getInt(ARG_MESSAGE);
        final String messageString = getArguments().getString(ARG_MESSAGE_STRING);
        final int positive = getArguments().getInt(ARG_POSITIVE);
        final int negative = getArguments().getInt(ARG_NEGATIVE);
        final int neutral = getArguments().getInt(ARG_NEUTRAL);
        final boolean cancelable = getArguments().getBoolean(ARG_CANCELABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The resource message wins. messageString is used only when message is 0, which the
        // String overloads always pass.
        if (message == 0) {
            builder.setMessage(messageString);
        } else {
            builder.setMessage(message);
        }
        if (icon != 0) {
            builder.setIcon(icon);
        }
        if (title != 0) {
            builder.setTitle(title);
        }
        if (positive != 0) {
            builder.setPositiveButton(positive, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // dismiss() and the queue advance run only when the host activity implements
                    // AlertDialogListener.
                    if (getActivity() != null && getActivity() instanceof AlertDialogListener) {
                        dismiss();
                        onButtonClick(Dialog.BUTTON_POSITIVE);
                    }
                }
            });
        }
        if (negative != 0) {
            builder.setNegativeButton(negative, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (getActivity() != null && getActivity() instanceof AlertDialogListener) {
                        dismiss();
                        onButtonClick(Dialog.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        if (neutral != 0) {
            builder.setNeutralButton(neutral, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (getActivity() != null && getActivity() instanceof AlertDialogListener) {
                        dismiss();
                        onButtonClick(Dialog.BUTTON_NEUTRAL);
                    }
                }
            });
        }
        // Set on the DialogFragment rather than the builder, because the fragment controls
        // cancelling of its dialog.
        setCancelable(cancelable);

        return builder.create();
    }

    public Serializable getArgument() {
        return getArguments().getSerializable(ARG_OBJECT);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or a touch outside is reported to the listener as the neutral button.
        onButtonClick(Dialog.BUTTON_NEUTRAL);
    }

    /**
     * The listener is called first, while this dialog is still the queue head; only then is the
     * head removed and the next dialog shown.
     */
    private void onButtonClick(int which) {
        // Обрабатываем нажатие на кнопку и сразу удаляем диалог из очереди
        if (getActivity() != null && getActivity() instanceof AlertDialogListener) {
            ((AlertDialogListener) getActivity()).onButtonClick(this, which);
        }
        // Assumes the host is a BaseActivity; the queue lives there, not in the fragment.
        LinkedList<Bundle> dialogQueue = ((BaseActivity) getActivity()).getDialogQueue();
        if (!dialogQueue.isEmpty()) {
            dialogQueue.remove();
        }
        showFirstDialogFromQueueIfNotEmpty(((BaseActivity) getActivity()));
    }

    /**
     * Показывает самый первый диалог в очереди, если она не пустая.
     *
     * @param activity В каком контексте показывать диалог.
     */
    private static void showFirstDialogFromQueueIfNotEmpty(BaseActivity activity) {
        LinkedList<Bundle> dialogQueue = activity.getDialogQueue();
        if (!dialogQueue.isEmpty()) {
            // Peeks without removing: the bundle stays at the head until its dialog is answered,
            // cancelled or dismissed by tag.
            Bundle args = dialogQueue.getFirst();
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), args.getString(ARG_TAG));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).onFragmentDetached(getTag());
    }
}
