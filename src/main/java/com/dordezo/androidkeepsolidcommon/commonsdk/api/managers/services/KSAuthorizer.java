package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Sign-in, registration and session calls. login and password must be non-null wherever they
 * appear; only the callback may be null. The blocking forms throw KSException, and the Async forms
 * return a Future instead. The Async partner of authorizeWithLogin is authorizeAsync, and that of
 * registerWithLogin is registerAsync. Both return the account info rather than a flag, so the
 * caller has the profile as soon as either succeeds. recoverPassword, signOut and
 * resendConfirmationEmailForLogin report success as true. A false return means the request did not
 * succeed even though no exception was raised. getUserTeams has no Async form.
 */
public interface KSAuthorizer {

    /**
     * Returns teams list user available
     * @return teams list
     * @throws KSException
     */
    List<Team> getUserTeams() throws KSException;

    /**
     * Authorize user.
     * @param login username
     * @param password password
     * @return a KSAccountUserInfo object
     * @throws KSException
     */
    KSAccountUserInfo authorizeWithLogin(@NonNull String login, @NonNull String password) throws KSException;

    /**
     * Authorize user asynchronously.
     * @param login username
     * @param password password
     * @param callback result callback
     * @return a Future containing the KSAccountUserInfo object
     */
    Future<KSAccountUserInfo> authorizeAsync(@NonNull String login, @NonNull String password,
                                     @Nullable ResultCallback<KSAccountUserInfo> callback);

    /**
     * Register new user.
     * @param login username
     * @param password password
     * @return a KSAccountUserInfo object
     * @throws KSException
     */
    KSAccountUserInfo registerWithLogin(@NonNull String login, @NonNull String password) throws KSException;

    /**
     * Register new user asynchronously.
     * @param login username
     * @param password password
     * @param callback result callback
     * @return a Future containing the KSAccountUserInfo object
     */
    Future<KSAccountUserInfo> registerAsync(@NonNull String login, @NonNull String password,
                                    @Nullable ResultCallback<KSAccountUserInfo> callback);

    /**
     * Recover password.
     * @param login username
     * @return true if successful
     * @throws KSException
     */
    boolean recoverPassword(@NonNull String login) throws KSException;

    /**
     * Recover account password asynchronously.
     * @param login username
     * @param callback result callback
     * @return a Future containing Boolean result object. True if successful.
     */
    Future<Boolean> recoverPasswordAsync(@NonNull String login, @Nullable ResultCallback<Boolean> callback);

    /**
     * Removes user session.
     * @return true when successful
     * @throws KSException
     */
    boolean signOut() throws KSException;

    /**
     * Removes user session asynchronously.
     * @param callback result callback
     * @return a Future containing Boolean result. True if successful.
     */
    Future<Boolean> signOutAsync(@Nullable ResultCallback<Boolean> callback);

    /**
     * Resend confirmation email.
     * @param login username
     * @return true when successful
     * @throws KSException
     */
    boolean resendConfirmationEmailForLogin(@NonNull String login) throws KSException;

    /**
     * Resend email confirmation asynchronously.
     * @param login username
     * @param callback result callback
     * @return a Future containing Boolean result. True if successful.
     */
    Future<Boolean> resendConfirmationEmailForLoginAsync(@NonNull String login, @Nullable ResultCallback<Boolean> callback);
}
