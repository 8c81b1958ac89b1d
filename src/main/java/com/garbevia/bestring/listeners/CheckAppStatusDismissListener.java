/*
 * Implementers handle two outcomes: the app carries on unchanged, or an update's install prompt
 * has appeared.
 */
package com.garbevia.bestring.listeners;

/**
 * Told by DownloadUtils.checkAppStatus when its dialogs are dismissed with the app left as it is,
 * or when the install prompt of a downloaded update has been shown.
 */
public interface CheckAppStatusDismissListener
{
    void onCheckAppStatusDismiss();

    void onAppInstallShown();
}
