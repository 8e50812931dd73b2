/*
 * Builds and shows AlertDialogs from a plain context, without fragments. An instance wraps a
 * text-field dialog: the constructor sets up the title, an optional message, the buttons and the
 * field. OK passes the text to the confirm listener, while Cancel or Back pass it to an optional
 * cancel listener; show2 then displays the dialog with the keyboard requested. Static helpers show
 * an info box, a confirm box, and a box with a "don't show again" check box that stores a
 * preference.
 */
package com.teltaria.vvsorders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

public class TextInputDialog  {
	public AlertDialog.Builder builder;
	private EditText input;
	private StringCallback confirmListener;
	private StringCallback cancelListener = null;
	private Context context;
	private String initialValue;
	
	/**
	 * Call before show2; this replaces the plain text type the constructor sets.
	 */
	public void setInputType(int inputType) {
		input.setInputType(inputType);
	}

	public void setCancelListener(StringCallback listener){
		cancelListener = listener;
	}

	/**
	 * A messageId of 0 means no message. The field starts with the whole value selected, so typing
	 * replaces it.
	 */
	protected TextInputDialog(Context ctx, String value, int titleId, int messageId, int okId, int cancelId, StringCallback confirmListener) {
		initialValue = value;
		context = ctx;
		builder = new AlertDialog.Builder(ctx);
		this.confirmListener = confirmListener;
		builder.setTitle(titleId);
		if (messageId != 0)
			builder.setMessage(messageId);
		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		input.setText(value);
		input.selectAll();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			input.setBackgroundColor( Color.WHITE);
			input.setTextColor( Color.BLACK);
		}
		builder.setView(input);

		builder.setPositiveButton(okId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString();
				// confirmListener is called without a null check, so it must be set.
				confirmListener.onValue(value);
			}
		});
		
		builder.setNegativeButton(cancelId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (cancelListener != null) {
					String value = input.getText().toString();
					cancelListener.onValue(value);
				}
				return;
			}
		});
		
		// Back is handled here so that it reports to cancelListener just like the Cancel button.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (cancelListener != null) {
						String value = input.getText().toString();
						cancelListener.onValue(value);
					}
		    	    dialog.dismiss();
		    	    return true;
		    	}
		    	else {
		    	    return false;
		    	}
			}
		});
	}
	
	/**
	 * Creates a new dialog from builder on each call and asks for the soft keyboard to be shown
	 * with it.
	 */
	public void show2() {
		final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
	}
	
    public static void showInfo(Context context, String aTitle, String aMsg) {
    	showInfoWithListener(context, aTitle, aMsg, null);
    }

	/**
	 * With a null callback, OK just closes the box. Otherwise the callback runs on OK and also on
	 * cancel, where it receives a null dialog and 0.
	 */
	public static void showInfoWithListener(Context context, String aTitle, String aMsg, final DialogInterface.OnClickListener callback) {
		if (callback == null) {
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			};
		}
		new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher).setTitle(aTitle).setMessage(aMsg)
				.setPositiveButton(R.string.Ok, callback)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (callback != null) {
								callback.onClick(null, 0);
							}
					  return;
					}})
							.show();
	}

    /**
     * When the box is checked, each button stores true under prefKey. Then OK calls okListener and
     * Cancel calls activateListener, each with a null dialog and 0.
     */
    public static void showWithDontShowAgain(
    		final Context context,
			int titleRes,
			int messageRes,
			int iconResId,
			final String prefKey,
			int okRes,
			final DialogInterface.OnClickListener okListener,
			final DialogInterface.OnClickListener activateListener) {
		AlertDialog.Builder dialogInfo = new AlertDialog.Builder(context);
		dialogInfo.setTitle(titleRes);
		dialogInfo.setMessage(messageRes);
		// An iconResId of 0 or less shows no icon.
		if (iconResId > 0) {
			dialogInfo.setIcon(iconResId);
		}
		final CheckBox dontShowAgain = new CheckBox(context);
		dontShowAgain.setText(R.string.subscription_dont_show_again);
		dialogInfo.setView(dontShowAgain);
		dialogInfo.setPositiveButton(okRes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if (dontShowAgain.isChecked()) {
					DateAndRoundingUtils.setDefaultBoolean(context, prefKey, true);
		    	}
				if (okListener != null) {
					okListener.onClick(null, 0);
				}
		    }
		});

		dialogInfo.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if (dontShowAgain.isChecked()) {
					DateAndRoundingUtils.setDefaultBoolean(context, prefKey, true);
		    	}
				if (activateListener != null) {
					activateListener.onClick(null, 0);
				}
		    }

		});
		dialogInfo.create().show();
    }
		
	/**
	 * OK runs the callback, or only closes the box when the callback is null; Cancel only closes
	 * it.
	 */
	public static void showConfirm(Context context, String aTitle, String aMsg, DialogInterface.OnClickListener callback) {
		if (callback == null) {
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
		        	return;
				}};
		}
		new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher).setTitle(aTitle).setMessage(aMsg)
					       .setPositiveButton(R.string.Ok, callback)
					       .setNegativeButton(R.string.Cancel, null).show();
	}


}
