// Stand-in for the support library's AlertDialog under its shrunken name "c" (no registry serves
// the shrunken build). It is a real appcompat AlertDialog; c.a is its builder, handing each call on
// to the AlertDialog's own setters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    /**
     * Builder: b(CharSequence) sets the message, a(View) the view, a(OnClickListener) the positive
     * button, b(OnClickListener) the negative button, a(OnCancelListener) the cancel listener,
     * a() makes the dialog cancelable, b() creates it.
     */
    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positive, negative;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        public a a() {
            cancelable = true;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            }
            dialog.setCancelable(cancelable || cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
