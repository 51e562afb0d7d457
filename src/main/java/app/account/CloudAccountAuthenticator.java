/*
 * Android account authenticator for the account type "com.misarex.machapp", plus static helpers
 * that add, read and remove accounts of that type straight through AccountManager. storeAccount2
 * saves the username as the account name, the password as the account password, and the user id
 * and role as user data under "userId" and "role"; getAccount reads the same keys back.
 * getAuthToken hands out the stored password as the auth token. When no password is stored,
 * getAuthToken, like addAccount, returns a bundle with an Intent to CloudLoginActivity so the user
 * can log in.
 */
package app.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.misarex.app.ui.activity.user.CloudLoginActivity;

/**
 * Performs authentication for cloudaccounts
 *
 */
public class CloudAccountAuthenticator extends AbstractAccountAuthenticator {


    /**
     * Used to get the AccountManager and to build the Intents that open CloudLoginActivity.
     */
    private final Context context;

    private static final String TAG = CloudAccountAuthenticator.class.getSimpleName();

    public CloudAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Removes every account of type "com.misarex.machapp" directly through AccountManager.
     * Returns false only when there is no such account.
     */
    public static boolean removeAccounts(Activity activity) {
        final AccountManager accountManager = AccountManager.get(activity);
        // Only accounts of this type are touched; other apps' accounts are left alone.
        final Account[] accounts = accountManager.getAccountsByType("com.misarex.machapp");
        if (accounts.length == 0) {
            return false;
        }
        boolean success = true;
        // The && stops calling removeAccountExplicitly after the first removal that returns false.
        for (Account account : accounts) {
           success = success && accountManager.removeAccountExplicitly(account);
        }
        // When at least one account was found, the result is true whatever the removals returned.
        return true;
    }

    /**
     * Returns null when no account of the type exists. With several accounts, only the first one
     * in the returned array is read.
     */
    public static Credentials getAccount(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType("com.misarex.machapp");
        if (accounts.length == 0) {
            return null;
        }
        final Account account = accounts[0];
        final String password = accountManager.getPassword(account);
        // "role" and "userId" are the user-data keys that storeAccount2 writes, so both methods
        // must keep using the same strings.
        final String status = accountManager.getUserData(account, "role");
        final String userId = accountManager.getUserData(account, "userId");

        return new Credentials(
                account.name,
                password,
                status,
                userId
        );
    }

    /**
     * addAccountExplicitly returns false when an account with this name and type already exists.
     * That result is not checked, so calling this again for an existing username leaves the stored
     * password and user data as they were.
     */
    public static void storeAccount2(Context context, Credentials c) {
        Log.d(TAG, "storeAccount()");

        final AccountManager accountManager = AccountManager.get(context);
        // The username becomes the account name, which getAccount hands back as the first
        // Credentials argument.
        final Account account = new Account(c.getUsername(), "com.misarex.machapp");
        // Creating the account on the device with the user id and role as user data
        Bundle bundle = new Bundle();
        bundle.putString("userId", c.getUserId());
        bundle.putString("role", c.getRole());
        accountManager.addAccountExplicitly(account, c.getPassword(), bundle);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {

        // The literal keys "accountAuthenticatorResponse" and "intent" are the values of
        // AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE and KEY_INTENT, the keys the framework
        // reads when it starts the returned login activity.
        final Intent intent = new Intent(context, CloudLoginActivity.class);
        intent.putExtra("accountAuthenticatorResponse", response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {

        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {

        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {

        final Bundle bundle = new Bundle();

        // Removal is allowed for every account, with no checks.
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);

        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

        final AccountManager accountManager = AccountManager.get(context);
        // The stored password doubles as the auth token, so no token is requested from a server.
        final String password = accountManager.getPassword(account);

        if (password != null) {
            final Bundle bundle = new Bundle();

            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, password);

            return bundle;
        }

        // Without a stored password, the caller gets the login Intent instead of a token.
        final Intent intent = new Intent(context, CloudLoginActivity.class);
        intent.putExtra("accountAuthenticatorResponse", response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);

        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {

        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {

        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

        return null;
    }
}
