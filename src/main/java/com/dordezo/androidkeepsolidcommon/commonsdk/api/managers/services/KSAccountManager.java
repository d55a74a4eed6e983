package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDevice;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountDeviceStatistic;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountStatus;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.ResultCallback;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Account queries for the signed-in user. Each read has a blocking form that throws KSException
 * and an Async form that returns a Future and takes a callback that may be null. The Async forms
 * declare no checked exception. getStatisticsForDevice needs a device and rejects null by
 * contract. changeUserName has no Async form and puts no nullness contract on either name, so a
 * caller that wants it in the background must schedule it itself.
 */
public interface KSAccountManager {

    /**
     * Obtain information about user.
     * @return a KSAccountUserInfo object
     * @throws KSException
     */
    KSAccountUserInfo getUserInfo() throws KSException;

    /**
     * Obtain information about user asynchronously.
     * @param callback result callback
     * @return a Future containing the KSAccountUserInfo object
     */
    Future<KSAccountUserInfo> getUserInfoAsync(@Nullable ResultCallback<KSAccountUserInfo> callback);

    /**
     * Obtain account status.
     * @return a KSAccountStatus object
     * @throws KSException
     */
    KSAccountStatus getStatus() throws KSException;

    /**
     * Obtain account status asynchronously.
     * @param callback result callback
     * @return a Future containing the KSAccountStatus object
     */
    Future<KSAccountStatus> getStatusAsync(@Nullable ResultCallback<KSAccountStatus> callback);

    /**
     * Obtain list of devices for user.
     * @return a List of KSAccountDevice objects
     * @throws KSException
     */
    List<KSAccountDevice> getDevices() throws KSException;

    /**
     * Obtain list of devices for user asynchronously.
     * @param callback result callback
     * @return a Future containing the List of KSAccountDevice objects
     */
    Future<List<KSAccountDevice>> getDevicesAsync(@Nullable ResultCallback<List<KSAccountDevice>> callback);

    /**
     * Obtain list of statistic objects for specific device.
     * @param device a KSAccountDevice object
     * @return a List of KSAccountDeviceStatistic objects
     * @throws KSException throws in case of invalid request.
     */
    List<KSAccountDeviceStatistic> getStatisticsForDevice(@NonNull KSAccountDevice device) throws KSException;

    /**
     * Obtain list of statistic objects for specific device asynchronously.
     * @param device a KSAccountDevice object
     * @param callback result callback
     * @return a Future containing the List of KSAccountDeviceStatistic objects
     */
    Future<List<KSAccountDeviceStatistic>> getStatisticsForDeviceAsync(@NonNull KSAccountDevice device,
                @Nullable ResultCallback<List<KSAccountDeviceStatistic>> callback);

    /**
     * Set user's first and last name.
     * @param firstName first name to set
     * @param lastName last name to set
     * @return true if successful
     * @throws KSException
     */
    boolean changeUserName(String firstName, String lastName) throws KSException;
}
