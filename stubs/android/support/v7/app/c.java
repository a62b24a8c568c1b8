package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, known here only by its shrunk names (c, its
 * builder c.a and the builder's parameters a), which no published support library holds. It
 * builds a platform AlertDialog: title, message or view, an OK button, a second button and a
 * cancel listener.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder; its field a holds what the dialog is made of. */
    public static class a {
        public final Params a;

        public a(Context context) {
            this.a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.k != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }

    /** The dialog's parts: a context, f title, k and l the second button's text and listener. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            this.a = context;
        }
    }
}
