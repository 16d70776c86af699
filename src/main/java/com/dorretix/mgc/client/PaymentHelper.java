/*
 * Runs the give-money flow: a number-only dialog asks for an amount, and a valid amount becomes a
 * MoneyTransaction that is stored under its id and sent to the service as a GIVE_MONEY object.
 * When the result arrives, its id is removed from the stored map and a success or error status
 * line is shown; results with unknown ids are dropped. Incoming payments and payment messages are
 * also shown as status lines. getState and loadState keep the pending map and any open dialog's
 * recipient and amount across a restart, and loadState reopens the dialog.
 */
package com.dorretix.mgc.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.dorretix.mgc.AvatarInfo;
import com.dorretix.mgc.IO.IOCommand;
import com.dorretix.mgc.R;
import com.dorretix.mgc.SLDO;
import com.dorretix.mgc.SLDOTransaction;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class PaymentHelper {
    private MainActivity activity = null;
    private AlertDialog dialog = null;
    // stuff to retain state if dialog exists
    private AvatarInfo currentRecipient = null;
    /**
     * Requests sent but not yet answered, keyed by transaction id; each result removes its entry.
     */
    private HashMap<UUID, MoneyTransaction> transactions = new HashMap<UUID, MoneyTransaction>();
    private EditText dialogInput = null;

    public PaymentHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void showGiveMoneyDialog(final AvatarInfo recipient) {
        showGiveMoneyDialog(recipient, "");
    }

    /**
     * Any earlier dialog is dismissed first; when none exists yet the exception from the null
     * dialog is caught and ignored.
     */
    private synchronized void showGiveMoneyDialog(final AvatarInfo recipient, String preFillAmount) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // never mind
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.moneyTransaction_giveMoneyDialogTitel);
        // "$1" in the message text is replaced with the recipient's display name.
        builder.setMessage(activity.getString(R.string.moneyTransaction_giveMoneyDialogMessage).replace("$1", recipient.getName()));

        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // No sign or decimal point, and at most 9 digits, so the largest amount, 999999999, still
        // fits in an int.
        input.setKeyListener(new DigitsKeyListener(false, false));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        input.setImeActionLabel(activity.getText(R.string.moneyTransaction_giveMoneyDialogPayButton), 999);
        input.setText(preFillAmount);
        builder.setView(input);

        builder.setPositiveButton(R.string.moneyTransaction_giveMoneyDialogPayButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int giveAmount = 0;
                try {
                    // An empty or unparsable field leaves giveAmount at 0, which the check below
                    // rejects with an error dialog.
                    giveAmount = Integer.parseInt(input.getText().toString());
                } catch (Exception e) {
                    // never mind
                }
                if (giveAmount <= 0) {
                    LinkifiedAlertDialog.show(activity, R.string.moneyTransaction_giveMoneyErrorTitel, R.string.moneyTransaction_giveMoneyErrorMessage);
                    return;
                }
                // The payment is sent with an empty description.
                PaymentHelper.this.giveMoney(new MoneyTransaction(recipient, giveAmount, ""));
            }
        });

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // prepare stuff to retain state if dialog gets disposed
        currentRecipient = recipient;
        // Kept so getState can save the recipient and the typed amount while the dialog is open.
        dialogInput = input;

        dialog = builder.show();
    }

    private void giveMoney(MoneyTransaction money) {
        // Stored before sending, so a result with the same id can be matched in
        // onTransactionResult.
        transactions.put(money.getTransactionId(), money);

        SLDOTransaction transaction = new SLDOTransaction();
        // transfer transactionId
        transaction.transactionUuid = money.getTransactionId();
        transaction.uuid = money.recipient.uuid;
        transaction.amount = money.amount;
        transaction.message = money.description;
        try {
            activity.service.sendDataObject(new SLDO(IOCommand.GIVE_MONEY, transaction));
        } catch (RemoteException e) {
            // ignore, just don't execute the transaction
        }
    }

    public void onTransactionResult(SLDOTransaction transaction) {
        MoneyTransaction fromHistory = null;

        synchronized (transactions) {
            // Removing the entry means each result is handled once; a repeated result for the same
            // id is ignored.
            fromHistory = transactions.remove(transaction.transactionUuid);
        }

        if (fromHistory == null) {
            // result for an unknown transaction, just ignore it
            return;
        }

        String rawMessage;
        // on result success
        if (transaction.result) {
            rawMessage = activity.getString(R.string.moneyTransaction_paymentSuccess);
        } else {
            rawMessage = activity.getString(R.string.moneyTransaction_paymentError);
        }

        // Grouped with US separators, e.g. 1500 becomes "1,500", then put in for "$2"; "$1" takes
        // the recipient's name.
        String formattedAmount = NumberFormat.getInstance(Locale.US).format(fromHistory.amount);
        rawMessage = rawMessage.replace("$1", fromHistory.recipient.getName());
        rawMessage = rawMessage.replace("$2", formattedAmount);
        // No sender id or name is given, and the same text is passed as both message arguments.
        activity.chatController.displayStatusMessage(null, null, rawMessage, rawMessage, transaction.timestamp);
    }

    public void onPaymentReceived(SLDOTransaction transaction) {
        // Incoming payments are shown only when this preference is on.
        if (ClientPreferencesHolder.moneyReceivedNotification) {
            String formattedAmount = NumberFormat.getInstance(Locale.US).format(transaction.amount);
            String chatlogMessage = activity.getString(R.string.moneyTransaction_receivedMoneyLog).replace("$1", formattedAmount);

            String toastMessage = activity.getString(R.string.moneyTransaction_receivedMoneyToast);
            AvatarInfo ai = new AvatarInfo(transaction.uuid, transaction.name);
            toastMessage = toastMessage.replace("$1", ai.getName());
            toastMessage = toastMessage.replace("$2", formattedAmount);

            // Unlike outgoing results, the sender's id and name are passed, with separate texts
            // for the log and the toast.
            activity.chatController.displayStatusMessage(ai.uuid, ai.getName(), chatlogMessage, toastMessage, transaction.timestamp);
        }
    }

    public void onPaymentMessageReceived(SLDOTransaction transaction) {
        String chatlogMessage = transaction.message;
        AvatarInfo ai = new AvatarInfo(transaction.uuid, transaction.name);
        activity.chatController.displayStatusMessage(ai.uuid, ai.getName(), chatlogMessage, chatlogMessage, transaction.timestamp);
    }

    public synchronized Bundle getState() {
        Bundle state = new Bundle();
        synchronized (transactions) {
            // The map is copied to an array under its own lock; loadState expects this key to be
            // present.
            state.putParcelableArray("transactions", transactions.values().toArray(new MoneyTransaction[transactions.size()]));
        }
        // Recipient and amount are saved only while the dialog is open.
        if (dialog != null && dialog.isShowing() && dialogInput != null && currentRecipient != null) {
            state.putParcelable("currentRecipient", currentRecipient);
            int amount = 0;
            try {
                // Text that doesn't parse is saved as 0.
                amount = Integer.parseInt(dialogInput.getText().toString());
            } catch (Exception e) {
                // never mind
            }
            state.putInt("currentValue", amount);
        }
        return state;
    }

    public synchronized void loadState(Bundle state) {
        // The class loader is needed to unparcel MoneyTransaction and the AvatarInfo inside it.
        state.setClassLoader(getClass().getClassLoader());
        synchronized (transactions) {
            transactions.clear();
            Parcelable[] parcelables = state.getParcelableArray("transactions");
            // Relies on the bundle having come from getState, which always writes "transactions".
            for (int i = 0; i < parcelables.length; ++i) {
                MoneyTransaction trans = (MoneyTransaction) parcelables[i];
                transactions.put(trans.getTransactionId(), trans);
            }
        }
        if (state.containsKey("currentRecipient")) {
            int value = state.getInt("currentValue");
            String preFillAmount = "";
            // A saved 0 reopens the dialog with an empty field instead of "0".
            if (value > 0) {
                preFillAmount = Integer.toString(value);
            }
            showGiveMoneyDialog((AvatarInfo) state.getParcelable("currentRecipient"), preFillAmount);
        }
    }

    public void onPause() {
        try {
            // On pause the dialog is closed; the saved recipient and input stay set, and the catch
            // covers the case of no dialog.
            dialog.dismiss();
        } catch (Exception e) {
            // never mind
        }
    }
}
