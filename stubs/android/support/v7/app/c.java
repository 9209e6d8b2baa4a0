package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its shrunk name c (not served by Maven
 * Central). Its builder c.a keeps the names the app calls: a.a context, a.f title, a.l and a.n the
 * negative button's text and listener; a(View) content, a(OnClickListener) positive button,
 * a(OnCancelListener), b(CharSequence) message and a() create. The dialog is the framework's.
 */
public class c
{
	/** The builder's parameters, as the shrunk names expose them. */
	public static class P
	{
		public final Context a;
		public CharSequence f;
		public CharSequence l;
		public DialogInterface.OnClickListener n;

		P(Context context)
		{
			a = context;
		}
	}

	public static class a
	{
		public final P a;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context)
		{
			a = new P(context);
		}

		public a a(View view)
		{
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener)
		{
			positiveListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			cancelListener = listener;
			return this;
		}

		public a b(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public AlertDialog a()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
					.setTitle(a.f)
					.setMessage(message)
					.setView(view)
					.setPositiveButton(android.R.string.ok, positiveListener)
					.setOnCancelListener(cancelListener);
			if(a.l != null)
				builder.setNegativeButton(a.l, a.n);
			return builder.create();
		}
	}
}
