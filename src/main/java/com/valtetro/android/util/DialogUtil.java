/*
 * Builds and shows the app's dialogs from static helpers. Most helpers are an AlertDialog.Builder
 * chain whose buttons either call listeners passed in by the caller or just close the dialog.
 * Wording and colors come from the ObmevexSession singleton's settings and color configuration.
 * Text-entry dialogs go through TextInputDialog. The edit-box and change-password dialogs inflate
 * their own layouts, and TextWatchers there enable or disable the save button. Results return
 * through the small callback interfaces declared here, and the phone-number flow can hand control
 * to the caller to request a permission before it continues.
 */
package com.valtetro.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetro.android.AppUtil;
import com.valtetro.android.ObmevexSession;
import com.valtetro.android.R;
import com.valtetro.android.data.CartInfo;
import com.valtetro.android.data.Counter;
import com.valtetro.android.data.ItemCart;
import com.valtetro.android.data.SeatInfo;
import com.valtetro.android.data.Success;
import com.valtetro.android.data.User;
import com.valtetro.android.rest.RestCallback;
import com.valtetro.android.rest.RestClient;
import com.valtetro.android.widget.ProgressDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class DialogUtil {

    public final static String CUSTOMER_PHONE_NUMBER_KEY = "CustomerPhoneNumber";

    public final static String PREFS_NAME = "ObmevexPrefs";

    /**
     * The message text comes from the session settings, not from a string resource. OK runs the
     * caller's listener. Cancel calls cancel(), which closes the dialog without notifying the
     * caller.
     */
    public static void showAlcoholRestrictionDialog(Context c, OnClickListener okClickListner) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.warning)
                .setMessage(ObmevexSession.getInstance(c).getObmevexSettings().getAlcoholRestrictionsDialogText())
                .setPositiveButton(R.string.okay, okClickListner)
                .setNegativeButton(R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Passes the cart's items on with countTempItems false, so temporary items are left out of the
     * alcohol count.
     */
    public static void showDrinkLimitDialog(Context context, Counter counter, CartInfo cartInfo) {
        showDrinkLimitDialog(context, counter, cartInfo.getCartItems(), false);
    }
    
    
    /**
     * Same as the cart overload, but takes the item list directly. Temporary items are again not
     * counted.
     */
    public static void showDrinkLimitDialog(Context context, Counter counter, ArrayList<ItemCart> ar) {
    	showDrinkLimitDialog(context, counter, ar, false);
    }

    /**
	 * show a dialog which showed after drinkLimitReached.
	 * 
	 * @param context
	 * @param counter
	 * @param ar
	 * @param countTempItems
	 */
	public static void showDrinkLimitDialog(final Context context,
			final Counter counter, final ArrayList<ItemCart> ar,
			boolean countTempItems) {
		AlertDialog.Builder drinkLimitAlerDialogBuilder = new AlertDialog.Builder(
				context);
		final String definedTextLimit;
		// The count of alcoholic items in the list feeds both limit checks below. The flag decides
		// whether temporary items are included.
		int alcoholCount = AppUtil.getAlcoholCount(ar, countTempItems);
		boolean isDrinkLimitPerEvent = false;
		boolean isDrinkLimitPerOrder = false;
		// When the counter has no alcohol settings, both flags stay false and no limit text is
		// set.
		if (counter.getAlcohol() != null) {
			// The enabled flags are ints, and only the value 1 turns a check on.
			if (counter.getAlcohol().isAlcoholLimitPerEventEnabled() == 1) {
				isDrinkLimitPerEvent = AppUtil
						.isPerEventDrinkLimitReached(
								context,
								counter.getAlcohol().getAlcoholLimitPerEvent(),
								alcoholCount);
			}
			if (counter.getAlcohol().isAlcoholLimitPerOrderEnabled() == 1) {
				isDrinkLimitPerOrder = AppUtil
						.isAlcoholLimitPerOrderReached(counter.getAlcohol()
								.getAlcoholLimitPerOrder(), alcoholCount);
			}
		}
		// Per-order is checked before per-event, so when both limits are reached the per-order
		// title and text are shown.
		if (isDrinkLimitPerOrder) {
			// The settings text marks the limit with "%@". Turning that into "%d" lets
			// String.format insert the int limit. For example, "Max %@ drinks" with a limit of 3
			// becomes "Max 3 drinks".
			definedTextLimit = ObmevexSession.getInstance(context)
					.getObmevexSettings()
					.getAlcoholPerOrderLimitReachedDialogText()
					.replace("%@", "%d");
			// The title is formatted with the same limit. A per-order limit of 4 gives "4 Drink
			// Limit Hit".
			drinkLimitAlerDialogBuilder.setTitle(String.format(
					"%d Drink Limit Hit",
					counter.getAlcohol().getAlcoholLimitPerOrder()));
			drinkLimitAlerDialogBuilder.setMessage(String.format(
					definedTextLimit, counter.getAlcohol()
							.getAlcoholLimitPerOrder()));
		}
		else if (isDrinkLimitPerEvent) {
			definedTextLimit = ObmevexSession.getInstance(context)
					.getObmevexSettings()
					.getAlcoholPerEventLimitReachedDialogText()
					.replace("%@", "%d");
			drinkLimitAlerDialogBuilder.setTitle(String.format(
					"%d Drink Limit Hit",
					counter.getAlcohol().getAlcoholLimitPerEvent()));
			drinkLimitAlerDialogBuilder.setMessage(String.format(
					definedTextLimit, counter.getAlcohol()
							.getAlcoholLimitPerEvent()));
		}

		drinkLimitAlerDialogBuilder.setPositiveButton(R.string.okay,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});

		// When neither limit is reached, the dialog still shows, with no title or message and only
		// the OK button.
		drinkLimitAlerDialogBuilder.show();
	}

    private String getMessage(String jsonStr) {
        String res = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (null != jsonObj) {
                boolean success = jsonObj.getBoolean("success");
                if (success) {
                    res = jsonObj.getString("message");
                } else {
                    res = jsonObj.getString("error");
                }
            }
        } catch (JSONException e) {
            Log.w("ERR", "Exception occured: " + e.getClass().getSimpleName(), e);
        }
        return res;
    }

    /**
     * Yes and No hand control to the caller's listeners. Back or an outside tap only dismisses the
     * dialog and calls neither listener.
     */
    public static void showSeatConfirmationDialog(Context context, SeatInfo seatInfo,
                                                  DialogInterface.OnClickListener onConfirmationListener,
                                                  DialogInterface.OnClickListener onCancelListener) {
        new AlertDialog.Builder(context)
                .setPositiveButton(R.string.yes, onConfirmationListener)
                .setNegativeButton(R.string.no, onCancelListener)
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.dialog_correct_seat_title)
                .setMessage(seatInfo.getLevelName() + " " + seatInfo.getSectionName() + "/" + seatInfo.getRowName() + "/" + seatInfo.getSeatName())
                .show();
    }

    /**
     * Continue and Cancel go to the caller. Because the dialog is cancelable, Back closes it
     * without calling either listener.
     */
    public static void showChangeCounterDialog(Context context, OnClickListener onConfirmListener,
                                               OnClickListener onNegativelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.btn_continue, onConfirmListener)
                .setNegativeButton(R.string.cancel, onNegativelListener)
                .setMessage("Your cart will be cleared when you change the vendor.")
                .setCancelable(true);

        builder.show();
    }

    /**
     * The text field is prefilled with the logged-in user's email. When user is null, the email
     * stored in the session is used instead.
     */
    public static void showSendEmailDialog(final Context context, final String orderId, User user) {
        // Runs when the user confirms the entered address. It starts the send request, then closes
        // the input dialog.
        TextInputDialog.OnClickListenerWithStringValue listener = new TextInputDialog.OnClickListenerWithStringValue() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, final String email) {
                // The progress dialog stays up until the request reports back. Both callbacks
                // dismiss it if it is still showing.
                final Dialog pg = ProgressDialog.show(context, context.getString(R.string.please_wait));
                // The request is queued asynchronously with the session's API token. Because
                // enqueue returns at once, the input dialog is dismissed while the request is
                // still running.
                RestClient.getUserApi(context).sendEmail(orderId, email , ObmevexSession.getInstance(context).getObmevexSettings().getAPIToken()).enqueue(new RestCallback<Success>() {
                    @Override
                    public void failure(String restErrors, boolean networkError) {
                        if(pg != null && pg.isShowing()) {
                            pg.dismiss();
                        }
                        DialogUtil.showErrorDialog(context, restErrors);
                    }

                    @Override
                    public void success(Success success, Response response) {
                        if(pg != null && pg.isShowing()) {
                            pg.dismiss();
                        }
                        // A response can arrive fine and still carry success false. In that case
                        // the server's error text is shown in an error dialog instead of a toast.
                        if (success.isSuccess()) {
                            String message = success.getMessage();
                            ObmevexSession.getInstance(context).setUserInfoStoringType(context, ObmevexSession.UserInfoStoringTypes.UserEmailStoringType, email);
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        } else {
                            String message = success.getError();
                            DialogUtil.showErrorDialog(context, message);
                        }
                    }


                });
                dialogInterface.dismiss();
            }
        };

        // A logged-in user's email takes priority. With no user, the address last saved in the
        // session is used and may be null.
        String userEmail = user != null ? user.getEmail() :  ObmevexSession.getInstance(context).getUserInfoStoringType(context, ObmevexSession.UserInfoStoringTypes.UserEmailStoringType);
        // No cancel listener is passed, so backing out of the input dialog sends nothing.
        TextInputDialog.showDialog(context, context.getString(R.string.enter_email_text), listener, null, userEmail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    }

    /**
     * A titled dialog with a single OK button that only dismisses. Both the mixer and garnish
     * helpers reuse it.
     */
    public static void showErrorDialogWithTitle(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss();} })
                .show();
    }

    public static void showNoMixerDialog(Context context) {
        showErrorDialogWithTitle(context,
                context.getResources().getString(R.string.mixer_error_title),
                context.getResources().getString(R.string.mixer_error_message));
    }

    public static void showNoGarnishDialog(Context context) {
        showErrorDialogWithTitle(context,
                context.getResources().getString(R.string.garnish_error_title),
                context.getResources().getString(R.string.garnish_error_message));
    }

    /**
     * Supplies a Cancel button that calls cancel(). Because cancel() fires the dialog's
     * OnCancelListener, tapping Cancel runs cancelListener just as Back or an outside tap does.
     */
    public static void showErrorDialog(Context context, String msg,
                                       OnClickListener retryClickListener,
                                       OnCancelListener cancelListener) {
        showErrorDialog(context, msg, retryClickListener, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }, cancelListener);
    }

    /**
     * Retry and Cancel go to the given click listeners. onOutsideClickListener is registered as
     * the cancel listener, so it runs whenever the dialog is cancelled rather than dismissed.
     */
    public static void showErrorDialog(Context context, String msg,
                                       OnClickListener retryClickListener,
                                       OnClickListener cancelListener,
                                       OnCancelListener onOutsideClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.retry, retryClickListener);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        builder.setOnCancelListener(onOutsideClickListener);

        builder.show();
    }

    /**
     * Single-button error dialog. Closing it is left to okListener.
     */
    public static void showErrorDialog(Context context, String msg, OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);

        builder.setPositiveButton(R.string.okay, okListener);

        builder.show();
    }

    /**
     * The default OK handler cancels the dialog, and no cancel listener is attached.
     */
    public static void showErrorDialog(Context context, String msg) {
        showErrorDialog(context, msg, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
    }


    /**
     * The number is looked up in order. A non-empty stored number is used first. Next comes the
     * device line number, if READ_PHONE_STATE is granted. Otherwise the caller is asked to request
     * the permission.
     */
    public static void showPhoneNumberStoringDialog(final Activity activity, final CustomerPhoneNumberDialogHandler handler, OnRequestPermissionListener onRequestPermissionListener) {

        String phoneString = ObmevexSession.getInstance(activity).getUserInfoStoringType(activity, ObmevexSession.UserInfoStoringTypes.UserMobileStoringType);
        if (null != phoneString && phoneString.length() != 0) {
            showPhoneDialog(activity, handler, phoneString);
        } else {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
                // The device may not report a number, in which case the dialog opens with whatever
                // getLine1Number returned.
                phoneString = tMgr.getLine1Number();
                showPhoneDialog(activity, handler, phoneString);
            } else {
                // With no permission listener and no stored number, no dialog is shown and the
                // handler is never called.
                if (onRequestPermissionListener != null) {
                    // The caller gets a listener to invoke after its permission request finishes.
                    // Calling it with a number resumes the flow and opens the dialog.
                    onRequestPermissionListener.onRequestPermission(new OnRequestPhoneNumberPermissionResultListener() {
                        @Override
                        public void onRequestPhoneNumber(String phoneNumber) {
                            showPhoneDialog(activity, handler, phoneNumber);
                        }
                    });
                }
            }
        }
    }

    /**
     * Both closing paths report to the handler. Confirming passes the typed text, and cancelling
     * passes an empty string.
     */
    private static void showPhoneDialog(final Activity activity, final CustomerPhoneNumberDialogHandler handler, String phoneString) {
        TextInputDialog.OnClickListenerWithStringValue listener = new TextInputDialog.OnClickListenerWithStringValue() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, String string) {
                handler.onDialogClosed(string);
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                handler.onDialogClosed("");
            }
        };

        // The phone input type brings up the numeric phone keyboard. phoneString prefills the
        // field.
        TextInputDialog.showDialog(activity, activity.getResources().getString(R.string.customer_phone_number_at_checkout_ask), listener, cancelListener, phoneString, InputType.TYPE_CLASS_PHONE);
    }

    /**
     * The card string is substituted into the use_saved_card resource text. Back or an outside tap
     * closes the dialog without calling onYes or onNo.
     */
    public static void showSavedCreditCardDialog(Context context, String creditCard, final SavedCreditCardDialogHandler handler) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.use_saved_title)
                .setMessage(context.getString(R.string.use_saved_card, creditCard)).setPositiveButton(R.string.yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.onYes();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.onNo();
            }
        }).show();
    }

    /**
     * Save never closes the dialog. The handler receives the Dialog and must dismiss it itself.
     */
    public static void showEditBoxDialog(Context context, String title, String hintText, String buttonText, int inputType, String text, final EditBoxDialogHandler dialogHandler) {

        final Dialog dialog = new Dialog(context, R.style.DialogAnimTheme);
        // The layout must be set before any findViewById call, or the lookups below find nothing.
        dialog.setContentView(R.layout.edit_dialog);

        ((TextView)dialog.findViewById(R.id.title)).setText(title);
        ((EditText)dialog.findViewById(R.id.edit_value)).setText(text);
        ((EditText)dialog.findViewById(R.id.edit_value)).setHint(hintText);
        ((EditText)dialog.findViewById(R.id.edit_value)).setInputType(inputType);
        ((EditText)dialog.findViewById(R.id.edit_value)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only while the field holds at least one character. The initial
                // text is set before this watcher is attached, so the button's starting state
                // comes from the layout, not from this check.
                String text = null;
                if(null != s){
                    text = s.toString();
                }
                if(null != text && text.length() > 0){
                    ((Button)dialog.findViewById(R.id.btn_save)).setEnabled(true);
                }else{
                    ((Button)dialog.findViewById(R.id.btn_save)).setEnabled(false);
                }
            }
        });


        ((Button)dialog.findViewById(R.id.btn_save)).setText(buttonText);
        // The background is styled first, then the text color is taken from the session's color
        // configuration.
        AppUtil.setBtnBackgroundProgramatically(((Button)dialog.findViewById((R.id.btn_save))), context);
        ((Button)dialog.findViewById(R.id.btn_save)).setTextColor(ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor());
        dialog.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when Save is tapped, so it reflects any edits made after the
                // dialog opened.
                String newText = ((EditText)dialog.findViewById(R.id.edit_value)).getText().toString();
                dialogHandler.onSave(dialog, newText);
            }
        });

        dialog.show();

    }

    /**
     * Asks for a password in an AlertDialog with an inflated EditText. OK hands the raw text to
     * the handler, and Cancel just dismisses.
     */
    public static void askPasswordDialog(final Context context, final DialogUtil.AskPasswordDialogHandler handler) {

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.password)
                .setView(R.layout.simple_dialog_edit_text)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The EditText comes from the layout given to setView, so it is found
                        // through the dialog using the android.R.id.text1 id.
                        String password = ((EditText)((Dialog) dialog).findViewById(android.R.id.text1)).getText().toString();
                        handler.onPassword(password);

                    }
                })
                .setNegativeButton(R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();

        //mask the password input
        EditText passwordText =  (EditText)alertDialog.findViewById(android.R.id.text1);
        // Masking happens after show(), because the view from setView only exists once the dialog
        // has been shown.
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


    }

    public static final int REQUEST_READ_PHONE_PERMISSION = 43;

    /**
     * Implemented by the caller to request the phone permission. The caller later calls the given
     * listener to continue.
     */
    public interface OnRequestPermissionListener {
        void onRequestPermission(OnRequestPhoneNumberPermissionResultListener listener);
    }

    /**
     * Called with the number obtained after the permission request. That number prefills the phone
     * dialog.
     */
    public interface OnRequestPhoneNumberPermissionResultListener {
        void onRequestPhoneNumber(String phoneNumber);
    }

    /**
     * Receives the confirmed number, or an empty string when the phone dialog is cancelled.
     */
    public interface CustomerPhoneNumberDialogHandler {
        void onDialogClosed(String val);
    }

    /**
     * Gets the dialog along with the value, so it can validate and decide when to close.
     */
    public interface EditBoxDialogHandler {
        void onSave(Dialog d, String value);
    }


    /**
     * Receives the password exactly as typed, even if empty.
     */
    public interface AskPasswordDialogHandler{
        void onPassword(String password);
    }

    /**
     * onYes and onNo map to the Yes and No buttons of the saved-card dialog.
     */
    public static interface SavedCreditCardDialogHandler {
        void onYes();
        void onNo();
    }


    /**
     * Change Password dialog
     * @param context
     * @param dialogHandler
     */
    public static void showChangePasswordDialog(final Context context, final ChangePasswordDialogHandler dialogHandler)   {

        // Like the edit-box dialog, this one is never closed here. The handler receives it and
        // must dismiss it.
        final Dialog dialog = new Dialog(context, R.style.DialogAnimTheme);
        dialog.setContentView(R.layout.dialog_change_password);
        final EditText oldPasswordEditText = (EditText) dialog.findViewById(R.id.edit_old_password);
        final EditText newPasswordEditText = (EditText)dialog.findViewById(R.id.edit_new_password);
        // The minimum length of 8 is inserted into the hint text. The watchers below enforce the
        // same number.
        newPasswordEditText.setHint(String.format(context.getResources().getString(R.string.msg_new_password), 8));

        // Both watchers apply the same rule, so typing in either field order works. Save is
        // enabled only when the new password has at least 8 characters and the old one is
        // non-empty.
        newPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The other field is read on every change. With old "abc" and a 7-character new
                // password, Save stays disabled, and typing an eighth character enables it.
                String oldText = oldPasswordEditText.getText().toString();
                //check minimum password length
                if(null != s && s.toString().length() >= 8 &&
                        oldText != null && oldText.length() > 0){
                    ((Button)dialog.findViewById(R.id.btn_save)).setEnabled(true);
                }else{
                    ((Button)dialog.findViewById(R.id.btn_save)).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        oldPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The mirror of the new-password check. Clearing the old field disables Save, even
                // when the new password is long enough.
                String newText = newPasswordEditText.getText().toString();
                //check minimum password length
                if(null != newText && newText.length() >= 8 &&
                        s.toString().length() > 0){
                    ((Button)dialog.findViewById(R.id.btn_save)).setEnabled(true);
                }else{
                    ((Button)dialog.findViewById(R.id.btn_save)).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button saveButton = ( (Button)dialog.findViewById(R.id.btn_save));

        AppUtil.setBtnBackgroundProgramatically(saveButton, context);
        // Passes the basic button text color three times and the disabled basic text color last,
        // so a disabled Save shows in the disabled color.
        AppUtil.setBtnTextColorDrawable(saveButton,
                ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor(),
                ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor(),
                ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getBasicButtonTextColor(),
                ObmevexSession.getInstance(context).getColorConfigurator().getGeneral().getDisabledBasicButtonTextColor()
        );

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are read fresh when Save is tapped and passed unchanged. Any further
                // validation is up to the handler.
                String oldPasswd = ((EditText)dialog.findViewById(R.id.edit_old_password)).getText().toString();
                String newPasswd = ((EditText)dialog.findViewById(R.id.edit_new_password)).getText().toString();
                dialogHandler.onChangePassword(dialog, oldPasswd, newPasswd);
            }
        });

        dialog.show();
    }



    /**
     * The dialog is passed along so the handler can keep it open on failure or dismiss it on
     * success.
     */
    public interface ChangePasswordDialogHandler{
        void onChangePassword(final Dialog dialog, final String oldPassword, final String newPassword);
    }
}
