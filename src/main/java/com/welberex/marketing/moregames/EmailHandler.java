package com.welberex.marketing.moregames;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The special tab's e-mail gate. The device's account e-mails are sent on their own when it has
 * some; otherwise the user enters one. Once the server took an address the gate stays open.
 */
public class EmailHandler {

    private static final String PREFERENCES = "WelberexEmail";
    private static final String EMAIL_TAKEN = "email_taken";

    private final Activity mActivity;

    public EmailHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean isNeedEmailAutomaticSend() {
        return !isEmailTaken() && !getAccountEmails().isEmpty();
    }

    public boolean isNeedEmailManualInput() {
        return !isEmailTaken() && getAccountEmails().isEmpty();
    }

    public void sendAccountEmails() {
        for (String email : getAccountEmails()) {
            sendEmail(email);
        }
    }

    public void sendEmail(String email) {
        try {
            PublisherRequest.send("GET", "/addEmail/" + mActivity.getPackageName() + "/"
                    + URLEncoder.encode(email, "UTF-8"), null, new Runnable() {
                @Override
                public void run() {
                    mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                            .putBoolean(EMAIL_TAKEN, true).apply();
                }
            });
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private boolean isEmailTaken() {
        return mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(EMAIL_TAKEN, false);
    }

    private List<String> getAccountEmails() {
        List<String> emails = new ArrayList<>();
        for (Account account : AccountManager.get(mActivity).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        return emails;
    }
}
