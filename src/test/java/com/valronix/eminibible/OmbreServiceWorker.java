package com.valronix.eminibible;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Ombre de test : tient lieu du ServiceWorkerController que fournit la WebView de l'appareil
// (Robolectric n'a pas de fournisseur WebView et lève UnsupportedOperationException).
@Implements(ServiceWorkerController.class)
public class OmbreServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
