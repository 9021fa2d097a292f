/*
 * PrivacyManager reports dialog shows and consent choices through CMPListener.
 */
package com.melteno.privacy;

/**
 * The consent prompt's callbacks.
 */
public class DgCMP {
    public interface CMPListener {
        void onCMPShow(boolean isFirstCMP);

        void onCMPDismiss(boolean status);
    }
}
