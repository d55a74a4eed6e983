/*
 * Single entry point that wires the SDK together: prepare sets up the shared singletons from an
 * Android Context, builds the request builder from the app credentials, configures the
 * ProtocolTransport singleton with it, and then creates the authorizer, account, purchase and
 * image services on that transport. Until prepare has run, every getter returns null.
 * setResponsesContainer later swaps the localized response provider on both this facade and the
 * transport.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.api;

import android.content.Context;

import com.dordezo.androidkeepsolidcommon.commonsdk.account.AccountService;
import com.dordezo.androidkeepsolidcommon.commonsdk.account.Authorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.account.ImageLoaderImpl;
import com.dordezo.androidkeepsolidcommon.commonsdk.account.PurchaseManagerImpl;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAccountManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSAuthorizer;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSImageLoader;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services.KSPurchaseManager;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSDefaultLocalizedResponseProvider;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSRequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.KSTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.transport.LocalizedResponseProvider;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.ProtocolTransport;
import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.RequestBuilder;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.jni.UrlRotator;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.DeviceInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.utils.SdkPreferences;

public class KSFacade {

    /**
     * Starts as the default localized provider set in prepare and is replaced by
     * setResponsesContainer, which keeps the transport pointing at the same object.
     */
    private LocalizedResponseProvider responsesContainer;
    private KSRequestBuilder requestBuilder;
    private KSTransport requestTransport;
    private KSAuthorizer authorizer;
    private KSAccountManager accountManager;
    private KSPurchaseManager purchaseManager;
    private KSImageLoader imageLoader;

    public KSAccountManager getAccountManager() {
        return accountManager;
    }

    public KSAuthorizer getAuthorizer() {
        return authorizer;
    }

    public KSImageLoader getImageLoader() {
        return imageLoader;
    }

    public KSPurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public KSRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    public KSTransport getRequestTransport() {
        return requestTransport;
    }

    public LocalizedResponseProvider getResponsesContainer() {
        return responsesContainer;
    }

    public void prepare(Context context, String applicationId, String appSecret, String appVersion) {
        SdkPreferences.getInstance().initialize(context);
        DeviceInfo.getInstance().setContext(context);
        UrlRotator.initialize(context);
        // The default provider is initialized with the context here, before it is stored and
        // handed to the transport below.
        KSDefaultLocalizedResponseProvider.getInstance().init(context);

        responsesContainer = KSDefaultLocalizedResponseProvider.getInstance();
        requestBuilder = new RequestBuilder(applicationId, appSecret, appVersion);

        final ProtocolTransport protocolTransport = ProtocolTransport.getInstance();
        protocolTransport.init(context);
        protocolTransport.setLocalizedResponseProvider(responsesContainer);
        // The transport must have its builder before the services are created, because the image
        // and purchase services read it once in their constructors through getRequestBuilder.
        protocolTransport.setRequestBuilder(requestBuilder);

        // Each call to prepare reconfigures the same ProtocolTransport singleton and builds a
        // fresh set of services around it.
        requestTransport = protocolTransport;

        authorizer = new Authorizer(requestTransport);
        accountManager = new AccountService(requestTransport);
        purchaseManager = new PurchaseManagerImpl(requestTransport);
        imageLoader = new ImageLoaderImpl(requestTransport);
    }

    /**
     * Needs prepare to have run first, since requestTransport is only assigned there.
     */
    public void setResponsesContainer(LocalizedResponseProvider responseProvider) {
        responsesContainer = responseProvider;
        requestTransport.setLocalizedResponseProvider(responseProvider);
    }
}
